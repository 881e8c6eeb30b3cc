/*
 * Opens an HTTP GET, records the Content-Length header and hands back the response body stream;
 * close releases the stream and the connection. open uses the url passed to it, not the one given
 * to the constructor.
 */
package deit;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class StreamLoader
{
    public String url = null;
    public boolean opened = false;

    private HttpConnection httpConnection = null;
    public InputStream stream = null;
    private FileConnection fc = null;

    public long contentLength = 0;

    public StreamLoader( String url )
    {
        this.url = url;
    }

    /**
     * A non-200 response closes the connection and throws IOException. The returned stream is not
     * stored in stream, and opened is not set here.
     */
    public InputStream open( String url ) throws IOException
    {
        httpConnection = ( HttpConnection ) Connector.open( url );
        // инициализация подключения
        httpConnection.setRequestMethod( HttpConnection.GET );
        int rcode = httpConnection.getResponseCode();

        if ( rcode != HttpConnection.HTTP_OK )
        {
            httpConnection.close();
            throw new IOException( "HTTP reaponce code is " + rcode );
        }
        String contentLengthString = httpConnection.getHeaderField( "Content-Length" );
        // Stays 0 when the header is missing or is not a valid int, for example a value above
        // Integer.MAX_VALUE.
        contentLength = 0;

        if ( contentLengthString != null )
        {
            try
            {
                contentLength = Integer.parseInt( contentLengthString );
            }
            catch ( NumberFormatException nfe )
            {
            }
        }
        return httpConnection.openInputStream();
    }

    /**
     * Throws IllegalStateException unless opened is true. A close that fails is ignored and leaves
     * its field non-null.
     */
    public final void close()
    {
        if ( !opened )
        {
            throw new IllegalStateException( "Before need open input stream" );
        }
        if ( stream != null )
        {
            try
            {
                stream.close();
                stream = null;
            }
            catch ( IOException ioe )
            {
            }
        }

        if ( httpConnection != null )
        {
            try
            {
                httpConnection.close();
                httpConnection = null;
            }
            catch ( Exception e )
            {
            }
        }
    }
}
