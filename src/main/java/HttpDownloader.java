/*
 * Fetches a URL with an HTTP GET through the MIDP Connector and returns the whole response body as
 * a byte array. It returns null when the status is not 200, or when any exception occurs, after
 * printing the URL and the stack trace.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader {
	
	public static byte[] download(String url) {
		
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream bytesStream = null; 
		try {
			httpConnection = (HttpConnection) Connector.open(url);
			httpConnection.setRequestMethod("GET");
			if(httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
				return null;
			inputStream = httpConnection.openInputStream();
			byte[] buffer;
			bytesStream = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int read;
			// Copies the body in 1024-byte chunks until read returns -1 at the end of the stream.
			while((read = inputStream.read(chunk)) != -1) {
				bytesStream.write(chunk, 0, read);
			}
			buffer = bytesStream.toByteArray();

			if(inputStream != null) inputStream.close();
			if(bytesStream != null) bytesStream.close();
			if(httpConnection != null) httpConnection.close();
			return buffer;
		} catch (Exception e) {
			System.err.println("The url is:" + url);
			e.printStackTrace();
			return null;
		}
	}
	
}
