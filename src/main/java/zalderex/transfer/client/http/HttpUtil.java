/*
 * Static helpers that turn strings into bytes and URL-encoded text for HTTP requests, plus a
 * shared proxy setting. The byte converters reject null and fall back through charsets instead of
 * failing. formURLEncode returns null when the charset is unknown.
 */
package zalderex.transfer.client.http;

import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpUtil {

	private static final Log log = LogFactory.getLog(HttpUtil.class);

	/** The charset to use for HTTP element values */
	public static final String HTTP_ELEMENT_CHARSET = "US-ASCII";

	/** The default charset to use for HTTP content values */
	public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";

	public static Proxy proxy = null;

	public HttpUtil() {
	}

	/**
	 * Converts a <tt>java.lang.String</tt> to an array of US-ASCII bytes.
	 * 
	 * @param data
	 *            the <tt>java.lang.String</tt> to convert
	 * 
	 * @throws IllegalArgumentException
	 *             if the data is null
	 */
	public static byte[] getAsciiBytes(final String data) {

		if (data == null) {
			throw new IllegalArgumentException("Parameter may not be null");
		}

		try {
			return data.getBytes(HTTP_ELEMENT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("ASCII support required"); // should
			// never
			// happen
		}
	}

	/**
	 * Converts a <tt>java.lang.String</tt> to an array of byte using the
	 * specified <i>charset</i>. If the <i>charset</i> is not supported the
	 * <i>defaultCharset</i> is used.
	 * 
	 * @param data
	 *            the <tt>java.lang.String</tt> to convert
	 * @param charset
	 *            the charset to be used for conversion.
	 * @see #DEFAULT_CONTENT_CHARSET
	 */
	public static byte[] getContentBytes(final String data, String charset) {
		if (data == null) {
			throw new IllegalArgumentException("Parameter may not be null");
		}
		// A null or empty charset uses ISO-8859-1. An unsupported one falls back to ISO-8859-1 and
		// then to the platform default, so charset problems never raise an exception here.
		if (charset == null || charset.equals("")) {
			charset = DEFAULT_CONTENT_CHARSET;
		}
		try {
			return data.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			try {
				return data.getBytes(DEFAULT_CONTENT_CHARSET);
			} catch (UnsupportedEncodingException e1) {
				return data.getBytes();
			}
		}
	}

	public static String formURLEncode(String data, String charsetName) {
		String encoded = null;
		try {
			// URLEncoder uses form encoding, where a space becomes '+', and replacing '+' turns it
			// into %20, e.g. "a b" becomes "a%20b". A literal plus is already encoded as %2B, so
			// it is not affected.
			encoded = URLEncoder.encode(data, charsetName).replaceAll("[+]",
					"%20");
		} catch (UnsupportedEncodingException e) {
			log.error(e);
		}
		return encoded;
	}

}
