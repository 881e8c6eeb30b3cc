/*
 * Holds a URL, target Store and gzip flag for one request.
 */
package deit;

final class KeyedEntry {
    boolean gzip=false;
    Store target;
    String url;

    KeyedEntry(final EntryOwner owner, final String url, final Store target, final boolean gzip) {

	this.url=url;
	this.target=target;
	this.gzip=gzip;
    }

    /**
     * Store is compared by identity, URL by equals.
     */
    public final boolean sameAs(KeyedEntry other){
	return (target==other.target && url.equals(other.url));
    }

}
