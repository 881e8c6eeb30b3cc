package deit;

final class KeyedEntry {
    boolean locked=false;
    Store target;
    String name;

    KeyedEntry(final EntryOwner owner, final String name, final Store target, final boolean locked) {

	this.name=name;
	this.target=target;
	this.locked=locked;
    }

    public final boolean sameAs(KeyedEntry x){
	return (target==x.target && name.equals(x.name));
    }

}
