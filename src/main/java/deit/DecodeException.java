package deit;

/**
 * A decoding operation failed.
 */

public final class DecodeException extends Exception
{
    /**
     * HttpFetcher throws this, carrying the cause's message, when gzip unpacking fails.
     */
    public DecodeException() { super(); }
    public DecodeException(String msg) { super(msg); }
}
