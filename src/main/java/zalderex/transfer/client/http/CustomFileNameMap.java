/*
 * Resolves a content type for a file name by first checking user-supplied extension-to-type pairs,
 * then falling back to the platform FileNameMap from URLConnection. Custom pairs take priority, so
 * they can override platform types. updateMap can run before or between lookups, and a later pair
 * for the same extension replaces an earlier one.
 */
package zalderex.transfer.client.http;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.StringTokenizer;

public class CustomFileNameMap implements FileNameMap {

	private FileNameMap filenamemap = null;

	/**
	 * Keyed by the extension with its leading dot, e.g. ".txt", and valued by content type; the
	 * pair string lists the type first, so the two are swapped on insert.
	 */
	private HashMap custommap = null;

	public CustomFileNameMap() {
		custommap = new HashMap();
		filenamemap = URLConnection.getFileNameMap();
	}

	/**
	 * Updates the internal mapping datatable with the user defined pairs.
	 * 
	 * @param str
	 *            the user defined Mapping pairs strings in the format
	 *            "ContentType:.ext;...;ContentType:.ext..."
	 */
	public void updateMap(String str) {
		if (str != null) {
			StringTokenizer pairs = new StringTokenizer(str, ";");
			String pair = null;
			StringTokenizer nv = null;
			String extension = null;
			String type = null;
			while (pairs.hasMoreTokens()) {
				pair = pairs.nextToken();
				nv = new StringTokenizer(pair, ":");
				type = nv.nextToken();
				extension = null;
				// A pair without a colon gives no value and is ignored, so "text/plain" alone adds
				// nothing while "text/plain:.txt" maps ".txt" to text/plain.
				if (nv.hasMoreTokens()) {
					extension = nv.nextToken();
				}
				if (extension != null && type != null) {
					custommap.put(extension, type);
				}
			}
		}
	}

	public String getContentTypeFor(String fileUrl) {
		String ct = null;
		
		if (fileUrl != null) {
			ct = getCustomContentTypeFor(fileUrl);
			if (ct == null) {
				ct = filenamemap.getContentTypeFor(fileUrl);
			}
		}
		return ct;
	}

	private String getCustomContentTypeFor(String fileUrl) {
		String ct = null;
		String extension = null;
		// Only the text from the last dot onward is matched, case-sensitively, so "a.tar.gz" looks
		// up ".gz"; a name with no dot never hits the custom map.
		int pos = fileUrl.lastIndexOf(".");
		if (pos > -1) {
			extension = fileUrl.substring(pos, fileUrl.length());
			ct = (String) custommap.get(extension);
		}
		return ct;
	}

}
