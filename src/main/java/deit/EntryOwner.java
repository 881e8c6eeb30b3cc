package deit;

/** Owner of a queue of {@link KeyedEntry} requests. */
public interface EntryOwner {
}
