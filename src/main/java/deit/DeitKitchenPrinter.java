package deit;

/** The output a {@link Queue} is made for. */
final class DeitKitchenPrinter {
}
