/*
 * A stand-in for the server side that receives uploads, written for this project's tests and
 * examples; it is not the product's server. A JDK HttpServer on 127.0.0.1 that stores what it is
 * sent under one folder, a URL path naming a place under it: multipart POST (whole files, chunk
 * files, chunks at an offset, empty folders), PUT (at a Content-Range offset), HEAD (size and
 * checksum of a stored file), MKCOL. With credentials it asks for Basic authentication, as a
 * server, or as a proxy when a request line holds an absolute URI. It prints one line a request.
 *
 * Usage: UploadServer <port> <folder> [user:password]
 */
package upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.apache.commons.fileupload.MultipartStream;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadServer implements HttpHandler {

	private static final List STANDARD = Arrays.asList(new String[] { "host", "user-agent",
			"content-length", "content-type", "authorization", "proxy-authorization",
			"proxy-connection", "connection", "transfer-encoding", "expect" });

	private File root = null;

	private String credentials = null;

	private HttpServer server = null;

	/** The lines printed, one a request, for the tests to read. */
	public List requests = Collections.synchronizedList(new ArrayList());

	public static UploadServer start(int port, File folder, String credentials) throws IOException {
		UploadServer stub = new UploadServer();
		stub.root = folder.getCanonicalFile();
		stub.root.mkdirs();
		stub.credentials = credentials;
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.server.createContext("/", stub);
		stub.server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("Usage: UploadServer <port> <folder> [user:password]");
			return;
		}
		UploadServer stub = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
		System.out.println("Upload stub on http://127.0.0.1:" + stub.getPort() + "/ storing into " + stub.root);
	}

	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		URI uri = ex.getRequestURI();
		Headers h = ex.getRequestHeaders();
		Map headers = new TreeMap();
		for (Iterator i = h.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (!STANDARD.contains(key.toLowerCase())) {
				headers.put(key.toLowerCase(), h.getFirst(key));
			}
		}
		Map fields = new TreeMap();
		String line = method + " " + uri.getPath() + " headers=" + headers;
		try {
			if (credentials != null) {
				boolean proxied = uri.isAbsolute();
				String given = h.getFirst(proxied ? "Proxy-Authorization" : "Authorization");
				if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8"))).equals(given)) {
					ex.getResponseHeaders().set(proxied ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"upload\"");
					answer(ex, line, proxied ? 407 : 401, null, "");
					return;
				}
			}
			String path = uri.getPath();
			if (method.equals("HEAD")) {
				String name = h.getFirst("relativefilename") != null ? h.getFirst("relativefilename") : h.getFirst("filename");
				File f = resolve(path, name != null ? name : "");
				if (name != null && f.isFile()) {
					ex.getResponseHeaders().set("size", String.valueOf(f.length()));
					String checksum = h.getFirst("checksum");
					if ("md5".equals(checksum) || "crc".equals(checksum)) {
						ex.getResponseHeaders().set("checksum", checksum(f, checksum));
					}
				}
				answer(ex, line, (name != null || f.exists()) ? 200 : 404, null, "");
			} else if (method.equals("MKCOL")) {
				resolve(path, "").mkdirs();
				answer(ex, line, 201, null, "");
			} else if (method.equals("PUT")) {
				File f = resolve(path, "");
				byte[] data = read(ex.getRequestBody());
				store(f, rangeStart(h.getFirst("Content-Range")), data, false);
				answer(ex, line, 201, null, path + " " + f.length());
			} else if (method.equals("POST")) {
				post(ex, line, path, fields);
			} else {
				answer(ex, line, 405, "method not allowed", "");
			}
		} catch (SecurityException e) {
			answer(ex, line + " fields=" + fields, 403, e.getMessage(), "");
		} catch (Exception e) {
			answer(ex, line + " fields=" + fields, 400, String.valueOf(e), "");
		} finally {
			ex.close();
		}
	}

	private void post(HttpExchange ex, String line, String path, Map fields) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.indexOf("boundary=") < 0) {
			answer(ex, line, 400, "not multipart/form-data", "");
			return;
		}
		byte[] boundary = type.substring(type.indexOf("boundary=") + 9).getBytes("ISO-8859-1");
		MultipartStream ms = new MultipartStream(ex.getRequestBody(), boundary, 4096, null);
		ms.setHeaderEncoding("UTF-8");
		String filename = null;
		String filetype = null;
		byte[] data = null;
		boolean next = ms.skipPreamble();
		while (next) {
			String partHeaders = ms.readHeaders();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ms.readBodyData(body);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(partHeaders);
			if (file.find()) {
				filename = file.group(1);
				Matcher ct = Pattern.compile("(?i)Content-Type: *([^\r\n;]*)").matcher(partHeaders);
				filetype = ct.find() ? ct.group(1) : null;
				data = body.toByteArray();
			} else {
				Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(partHeaders);
				fields.put(name.find() ? name.group(1) : "", body.toString("UTF-8"));
			}
			next = ms.readBoundary();
		}
		line += " fields=" + fields + (filename != null ? " file=" + filename + " type=" + filetype : "");
		if (data == null) {
			if (fields.get("emptydirectory") != null) {
				resolve(path, (String) fields.get("emptydirectory")).mkdirs();
				answer(ex, line, 200, null, fields.get("emptydirectory") + " 0");
			} else {
				answer(ex, line, 400, "no file part", "");
			}
			return;
		}
		String name = fields.get("relativefilename") != null ? (String) fields.get("relativefilename") : filename;
		if (fields.get("chunkbase") != null) {
			name = name.substring(0, name.lastIndexOf('/') + 1) + fields.get("chunkbase");
		}
		File f = resolve(path, name);
		long offset = fields.get("chunkonflyoffset") != null ? Long.parseLong((String) fields.get("chunkonflyoffset"))
				: rangeStart(ex.getRequestHeaders().getFirst("Content-Range"));
		boolean append = fields.get("chunkid") != null && Integer.parseInt((String) fields.get("chunkid")) > 1;
		store(f, offset, data, append);
		answer(ex, line, 200, null, name + " " + f.length());
	}

	/** The file that a name under a URL path stands for; a name leaving the folder is refused. */
	private File resolve(String path, String name) throws IOException {
		File f = new File(root, path + "/" + name).getCanonicalFile();
		if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator)) {
			throw new SecurityException("name leaves the folder: " + name);
		}
		return f;
	}

	private static long rangeStart(String range) {
		if (range == null) {
			return -1;
		}
		Matcher m = Pattern.compile("bytes (\\d+)-").matcher(range);
		return m.find() ? Long.parseLong(m.group(1)) : -1;
	}

	/** Writes at the offset of the file as it is; without one, appends or replaces it. */
	private static void store(File f, long offset, byte[] data, boolean append) throws IOException {
		f.getParentFile().mkdirs();
		if (offset >= 0) {
			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			raf.seek(offset);
			raf.write(data);
			raf.close();
		} else {
			OutputStream out = new FileOutputStream(f, append);
			out.write(data);
			out.close();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int read;
		while ((read = in.read(b)) > 0) {
			out.write(b, 0, read);
		}
		return out.toByteArray();
	}

	private static String checksum(File f, String kind) throws Exception {
		InputStream in = new FileInputStream(f);
		byte[] data = read(in);
		in.close();
		if (kind.equals("crc")) {
			CRC32 crc = new CRC32();
			crc.update(data);
			return String.valueOf(crc.getValue());
		}
		StringBuffer hex = new StringBuffer();
		byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
		for (int i = 0; i < md5.length; i++) {
			hex.append(String.format("%02x", md5[i] & 0xff));
		}
		return hex.toString();
	}

	private void answer(HttpExchange ex, String line, int code, String error, String body) {
		line = code + " " + line;
		System.out.println(line);
		requests.add(line);
		try {
			if (error != null) {
				ex.getResponseHeaders().set("X-Upload-Error", error);
			}
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(code, (b.length == 0 || ex.getRequestMethod().equals("HEAD")) ? -1 : b.length);
			ex.getResponseBody().write(b);
		} catch (IOException e) {
			System.out.println("answer not sent: " + e);
		}
	}
}
