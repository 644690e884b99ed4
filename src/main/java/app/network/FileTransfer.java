/*
 * Moves files between local storage and HTTP servers: two download methods stream a response body
 * into a local file, and one upload method streams a local file out as a PUT request body. Each
 * transfer opens its connection through HttpDnsHelper, applies the connect and read timeouts, and
 * copies data in 4096-byte chunks. The static cancelled flag is shared by all calls and threads.
 * Each transfer checks it before connecting and before every chunk, and it stays set until
 * clearCancel is called. Each method returns a boolean and records the reason for a failure
 * through ErrorMessages as a message and a numeric code.
 */
package app.network;

import android.util.Base64;
import android.util.Log;

import com.bradedex.player.tool.HttpDnsHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class FileTransfer {

	/**
	 * Both timeouts are set on every connection. A connect or read that runs past its limit throws
	 * a SocketTimeoutException, which is an IOException, and the catch blocks report it with code
	 * 23.
	 */
	public static final int CONNECT_TIMEOUT_MS = 2000;
	public static final int READ_TIMEOUT_MS = 5000;
	public static final int MAX_RETRIES = 6;
	/**
	 * Alias of the connect timeout, so it is also 2000 ms.
	 */
	public static final int DEFAULT_TIMEOUT_MS = CONNECT_TIMEOUT_MS;

	/**
	 * Volatile so that a cancel() from one thread is seen by a transfer loop running on another.
	 * Being static, it stops every transfer in progress and every later one until clearCancel
	 * runs.
	 */
	protected static volatile boolean cancelled;

	public static void cancel() {
		cancelled = true;
	}

	public static boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Must be called before starting a new transfer after a cancel; otherwise each method returns
	 * false with code 84 at once.
	 */
	public static void clearCancel() {
		cancelled = false;
	}

	/**
	 * Encodes the UTF-8 bytes of the text, and NO_WRAP keeps the result on one line with no
	 * trailing newline, so "ab" becomes "YWI=". Returns the empty string if getBytes throws; a
	 * null argument throws NullPointerException to the caller.
	 */
	public static String encodeBase64( final String srcString ) {
		String base64Encoded = "";
		try {
			base64Encoded = Base64.encodeToString( srcString.getBytes( "UTF-8" ), Base64.NO_WRAP );
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		return base64Encoded;
	}

	public static boolean downloadFile( String srcString, String destFileName ) {
		// Checked before any network work, so a pending cancel never opens a connection.
		if ( cancelled ) {
			ErrorMessages.setError( "", 84 );
			return false;
		}

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;

		try {
			// Parsing first makes a malformed address throw URISyntaxException or
			// MalformedURLException before any connection is opened; the catch turns that into
			// code 23.
			URI uri = new URI( srcString );
			URL url = new URL( uri.toASCIIString() );
			urlConnection = HttpDnsHelper.openHttpConnection( srcString );

			urlConnection.setConnectTimeout( CONNECT_TIMEOUT_MS );
			urlConnection.setReadTimeout( READ_TIMEOUT_MS );
			urlConnection.connect();

			int responseCode = urlConnection.getResponseCode();
			// Any status other than 200 is a failure, including other 2xx codes such as 206. A 404
			// is recorded with code 404 and every other status with code 23.
			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				// server returned error
				String errorMessage = "Server returned HTTP "
						+ urlConnection.getResponseCode() + " "
						+ urlConnection.getResponseMessage();
				ErrorMessages.setResponseMessage( urlConnection.getResponseMessage() );
				if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND ) {
					ErrorMessages.setError( errorMessage, 404 );
				} else {
					ErrorMessages.setError( errorMessage, 23 );
				}
				return false;
			}

			// getContentLength returns -1 when the server sends no length, and that value turns
			// off the short-body check below.
			int contentLength = urlConnection.getContentLength();
			in = urlConnection.getInputStream();

			out = new FileOutputStream( destFileName );
			byte[] buffer = new byte[4096];
			int bytesReaded = 0;
			int receivedBytes = 0;

			while ( ( bytesReaded = in.read( buffer ) ) != -1 ) {
				// An early return here still runs the finally block, which closes both streams and
				// disconnects.
				if( cancelled ) {
					ErrorMessages.setError( "", 84 );
					return false;
				}
				out.write( buffer, 0, bytesReaded );
				receivedBytes +=bytesReaded;
			}
			out.flush();
			out.close();
			in.close();

			// A body shorter than the announced length counts as truncated: a header of 10000 with
			// 6000 bytes received gives code 85. The check is skipped for a GZIPInputStream
			// because the header then counts compressed bytes, not the bytes read.
			if ( !( in instanceof GZIPInputStream ) && ( contentLength > 0 && receivedBytes < contentLength ) ) {
				ErrorMessages.setError( "", 85 );
				return false;
			}

			return true;
		} catch ( Exception ex ) {
			ex.printStackTrace();
			if( ex.getMessage() != null ) {
				ErrorMessages.setResponseMessage( ex.getLocalizedMessage() );
			} else {
				ErrorMessages.setResponseMessage( ex.toString() );
			}
			ErrorMessages.setError( "Internet Error", 23 );
			return false;
		} finally {
			// Closing a stream that is already closed has no effect. A close failure is ignored so
			// that disconnect still runs.
			try {
				if( out != null ) out.close();
				if( in != null ) in.close();
			} catch ( IOException e ) {
				// do nothing
			}
			if( urlConnection != null ) urlConnection.disconnect();
		}
	}

	/**
	 * Same flow as downloadFile, except that the address is only parsed as a URI and every non-200
	 * status, 404 included, is reported as code 23.
	 */
	public static boolean downloadFileSimple( String srcString, String destFileName ) {
		if ( cancelled ) {
			ErrorMessages.setError( "", 84 );
			return false;
		}

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			URI uri = new URI( srcString );
			urlConnection = HttpDnsHelper.openHttpConnection( srcString );
			urlConnection.setConnectTimeout( CONNECT_TIMEOUT_MS );
			urlConnection.setReadTimeout( READ_TIMEOUT_MS );
			urlConnection.connect();

			int responseCode = urlConnection.getResponseCode();
			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				// server returned error
				String errorMessage = "Server returned HTTP "
						+ urlConnection.getResponseCode() + " "
						+ urlConnection.getResponseMessage();
				ErrorMessages.setResponseMessage( urlConnection.getResponseMessage() );
				ErrorMessages.setError( errorMessage, 23 );
				return false;
			}

			int contentLength = urlConnection.getContentLength();
			in = urlConnection.getInputStream();

			out = new FileOutputStream( destFileName );
			byte[] buffer = new byte[4096];
			int bytesReaded = 0;
			int receivedBytes = 0;

			while ( ( bytesReaded = in.read( buffer ) ) != -1 ) {
				if( cancelled ) {
					ErrorMessages.setError( "", 84 );
					return false;
				}
				out.write( buffer, 0, bytesReaded );
				receivedBytes +=bytesReaded;
			}
			out.flush();
			out.close();
			in.close();

			if ( !( in instanceof GZIPInputStream ) && ( contentLength > 0 && receivedBytes < contentLength ) ) {
				ErrorMessages.setError( "", 85 );
				return false;
			}

			return true;
		} catch ( Exception ex ) {
			ex.printStackTrace();
			if( ex.getMessage() != null ) {
				ErrorMessages.setResponseMessage( ex.getLocalizedMessage() );
			} else {
				ErrorMessages.setResponseMessage( ex.toString() );
			}
			ErrorMessages.setError( "Internet Error", 23 );
			return false;
		} finally {
			try {
				if( out != null ) out.close();
				if( in != null ) in.close();
			} catch ( IOException e ) {
				// do nothing
			}
			if( urlConnection != null ) urlConnection.disconnect();
		}
	}

	/*
 	 * upload a local file with an HTTP PUT request
	*/
	public static boolean uploadFile( String srcString, String sourceFileUri ) {
		if ( cancelled ) {
			ErrorMessages.setError( "", 84 );
			return false;
		}

		File sourceFile = new File( sourceFileUri );

		// A missing source file is only logged and returns false without calling ErrorMessages, so
		// whatever error was recorded before stays in place.
		if ( !sourceFile.exists() ) {
			Log.e( "CardApp", "File not exist." );
			return false;
		}

		HttpURLConnection urlConnection = null;
		DataOutputStream outputStream = null;
		FileInputStream fileInputStream = null;

		try {
			URI uri = new URI( srcString );
			urlConnection = HttpDnsHelper.openHttpConnection( srcString );
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.setReadTimeout(READ_TIMEOUT_MS);
			// Output must be enabled before connect for getOutputStream to be allowed.
			// Content-Type is set to an empty value rather than left to the connection's default.
			urlConnection.setDoOutput( true );
			urlConnection.setRequestMethod( "PUT" );
			urlConnection.setRequestProperty( "Content-Type", "" );
			urlConnection.connect();

			outputStream = new DataOutputStream( urlConnection.getOutputStream() );

			fileInputStream = new FileInputStream( sourceFileUri );

			byte[] buffer = new byte[4096];

			int bytesRead = 0;

			while ( ( bytesRead = fileInputStream.read( buffer ) ) != -1 ) {
				if( cancelled ) {
					ErrorMessages.setError( "", 84 );
					return false;
				}
				outputStream.write( buffer, 0, bytesRead );
			}

			// The body is flushed and closed before getResponseCode, which completes the request
			// and waits for the server's status.
			outputStream.flush();
			outputStream.close();

			int responseCode = urlConnection.getResponseCode();
			// As with downloads, only 200 counts as success, so a reply of 201 or 204 is reported
			// as a failure with code 23. A 403 is recorded with code 403.
			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				// server returned error
				String errorMessage = "Server returned HTTP "
						+ urlConnection.getResponseCode() + " "
						+ urlConnection.getResponseMessage();
				ErrorMessages.setResponseMessage( urlConnection.getResponseMessage() );
				if ( responseCode == HttpURLConnection.HTTP_FORBIDDEN ) {
					ErrorMessages.setError( errorMessage, 403 );
				} else {
					ErrorMessages.setError( errorMessage, 23 );
				}
				Log.e( "CardApp", errorMessage );
				return false;
			}
			return true;
		} catch ( IOException | URISyntaxException ex ) {
			if( ex.getMessage() != null ) {
				ErrorMessages.setResponseMessage( ex.getLocalizedMessage() );
			} else {
				ErrorMessages.setResponseMessage( ex.toString() );
			}
			ex.printStackTrace();
			ErrorMessages.setError( "Internet Error", 23 );
			return false;
		} finally {
			try {
				if( outputStream != null ) outputStream.close();
				if( fileInputStream != null ) fileInputStream.close();
			} catch ( IOException e ) {
				// do nothing
			}
			if( urlConnection != null ) urlConnection.disconnect();
		}
	}

}
