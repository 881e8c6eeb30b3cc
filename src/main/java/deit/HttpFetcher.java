/*
 * Downloads a URL body through the HttpRequest callbacks: fetch stores the per-request options,
 * onConnected turns them into GET headers, and onStream reads the body, records Last-Modified and
 * inflates it when gzip was asked for and the response says gzip.
 */
package deit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

final public class HttpFetcher extends HttpRequest {
    private HttpConnection httpConnection = null;
    private byte[] body=null;
    private boolean gzip=false;
    private String lastModified=null;
    private String ifModifiedSince=null;
    public long length=0;

    public final String getLastModified() {
	return lastModified;
    }

    /**
     * Synchronized because options and body live in fields; body is cleared first, so a call in
     * which onStream does not run returns null.
     */
    public synchronized final byte[] fetch(final String url, final Event abortEvent, boolean usegzip, String ifmodifiedsince) throws Exception {
	gzip=usegzip;
	ifModifiedSince=ifmodifiedsince;
	body=null;
	execute(url,abortEvent);
	return body;
    }

    protected final void onConnected(final HttpConnection c) throws IOException {
        this.httpConnection=c;
	c.setRequestMethod("GET");
	if (gzip) c.setRequestProperty("Accept-Encoding","gzip"); 
	if (ifModifiedSince!=null) c.setRequestProperty("If-Modified-Since",ifModifiedSince);
    }

    protected final void onStream(final InputStream in) throws Exception {
      int totalSize=0;

       String contentLength=httpConnection.getHeaderField("Content-Length");
	if (contentLength!=null) {
	  try {
	    totalSize=Integer.parseInt(contentLength);
	    Log.info("Content-Length: "+totalSize);
	  } catch (NumberFormatException e) {}
	}
  	// Content-Length only presizes the buffer; when absent or not a number it stays 0.
  	final ByteArrayOutputStream bytes = new ByteArrayOutputStream(totalSize);
	final byte[] buffer = new byte[5*1024];
	int total=0;
	int n;
	// The abort flag is checked before each read; an aborted read keeps the bytes gathered so far
	// as body.
	while ((!aborted) && ((n = in.read(buffer)) != -1)) {
	total+=n;
	    bytes.write(buffer, 0, n);
	}
	Log.info("readed "+total+" bytes");
	if (aborted) Log.info("read abort");
	bytes.close();
	body=bytes.toByteArray();
	// length is the size as received, before any gzip decoding.
	length=body.length;
	lastModified=httpConnection.getHeaderField("Last-Modified");

	if (gzip) {
	    String encoding=httpConnection.getHeaderField("Content-Encoding");
	    Log.info("encoding "+encoding);
	    if (encoding!=null && encoding.equals("gzip")) {
		try {
		    body=GzipInflater.gunzip(body);
		} catch (Throwable e){
		    Log.info("unzip...Error "+e.getMessage());
		    throw new DecodeException("GZip "+e.getMessage());
		}
	    }
	}
	httpConnection=null;
    }
}
