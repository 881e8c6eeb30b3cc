package deit;

/** The type of the argument of Queue's constructor; nothing makes one. */
final class DeitKitchenPrinter {
}
