/*
 * Checked exception pairing an HTTP status code with its message.
 */
package deit;

public final class HttpException extends Exception
{
    public int code = 0;

    public HttpException( int code, String message )
    {
        super( message );
        this.code = code;
    }
}
