package deit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

final public class HttpFetcher extends HttpRequest {
    private HttpConnection c = null;
    private byte[] body=null;
    private boolean gzip=false;
    private String lastm=null;
    private String ifmod=null;
    public long length=0;

    public final String releaseWait() {
	return lastm;
    }

    public synchronized final byte[] fetch(final String url, final Event m, boolean usegzip, String ifmodifiedsince) throws Exception {
	gzip=usegzip;
	ifmod=ifmodifiedsince;
	body=null;
	execute(url,m);
	return body;
    }

    protected final void onConnected(final HttpConnection c) throws IOException {
        this.c=c;
	c.setRequestMethod("GET");
	if (gzip) c.setRequestProperty("Accept-Encoding","gzip"); 
	if (ifmod!=null) c.setRequestProperty("If-Modified-Since",ifmod);
    }

    protected final void onStream(final InputStream in) throws Exception {
      int totalSize=0;

       String length1=null;
	length1=c.getHeaderField("Content-Length");
	if (length1!=null) {
	  try {
	    totalSize=Integer.parseInt(length1);
	    Log.info("Content-Length: "+totalSize);
	  } catch (NumberFormatException e) {}
	}
  	final ByteArrayOutputStream o = new ByteArrayOutputStream(totalSize);
	final byte[] buffer = new byte[5*1024];
	int total=0;
	int n;
	while ((!aborted) && ((n = in.read(buffer)) != -1)) {
	total+=n;
	    o.write(buffer, 0, n);
	}
	Log.info("readed "+total+" bytes");
	if (aborted) Log.info("read abort");
	o.close();
	body=o.toByteArray();
	length=body.length;
	lastm=c.getHeaderField("Last-Modified");

	if (gzip) {
	    String encoding=c.getHeaderField("Content-Encoding");
	    Log.info("encoding "+encoding);
	    if (encoding!=null && encoding.equals("gzip")) {
		try {
		    body=GzipInflater.gunzip((byte[]) body);
		} catch (Throwable e){
		    Log.info("unzip...Error "+e.getMessage());
		    throw new DecodeException("GZip "+e.getMessage());
		}
	    }
	}
	c=null;
    }
}
