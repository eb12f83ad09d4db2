/*
 * The base of the HTTP transfers: the caller's set-up (settings, sources, targets, listeners,
 * filters), the settings getters, the commons-httpclient client with its server and proxy
 * credentials, and the helpers that the uploads share: chunk counts, allowed files, renaming,
 * zipping, HEAD requests and checksums.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.Filter;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The caller sets conf, sources, targets, listeners and filters before init. The getters below
 * read conf on every call, so a changed setting is seen at once.
 */
public abstract class HTTPTransfer {
	private static final Log log = LogFactory.getLog(HTTPTransfer.class);

	/**
	 * Shared by zip copying and checksum reads. It is public, static and not final, so a change
	 * affects every instance.
	 */
	public static int BUFFERSIZE = 4096;
	public static String ERRORHEADER = "errorheader";
	public static String DEPRECATEDURL = "deprecatedurl";
	/**
	 * The key under which headInfo stores the response status, next to the lower-cased header
	 * names.
	 */
	public static String STATUSCODEKEY = "statuscode";

	protected Conf conf = null;
	protected List source = new ArrayList();
	protected List target = new ArrayList();
	protected List transferListeners = new ArrayList();
	protected List splitListeners = new ArrayList();
	protected LinkedHashMap filters = new LinkedHashMap();
	/**
	 * Stays null until init fills it from the "param." settings.
	 */
	protected HashMap customParameters = null;
	protected CustomFileNameMap customFilenameMap = null;
	protected HttpClient client = null;
	protected String rootDir = null;
	protected long resumeOffset = -1;
	/**
	 * Volatile, so a value set on one thread is seen by another without locking.
	 */
	protected volatile int status = 0;

	public void init() throws ClientException {
		// Every settings getter dereferences conf, so it must be set before init.
		if (conf == null) {
			throw new ClientException("Configuration is missing");
		}
		HttpClientFactory factory = HttpClientFactory.getInstance();
		// The raw setting string is passed on and the factory interprets it. The helper tests
		// expect "2" and "many" to share one client, and "0" to give a new one on each call.
		factory.setConcurrency(conf.getProperty("concurrency"));
		client = factory.getClient();
		// retries are the retry setting's alone: the client's own would send a cancelled upload again
		client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));

		customParameters = new HashMap();
		// Every key with the "param." prefix is copied with the prefix removed. For example,
		// param.chunkextension=part{0} becomes chunkextension → part{0}.
		for (Iterator i = conf.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (key.startsWith("param.")) {
				customParameters.put(key.substring("param.".length()), conf.getProperty(key));
			}
		}
		// Loads the "mimetypes" setting. The helper tests use entries like "text/x-gz:.gz"
		// separated by semicolons.
		customFilenameMap = new CustomFileNameMap();
		customFilenameMap.updateMap(conf.getProperty("mimetypes"));
	}

	public void setConf(Conf conf) {
		this.conf = conf;
	}

	/**
	 * Returns the live settings object, not a copy.
	 */
	public Conf getRawConf() {
		return conf;
	}

	/**
	 * Keeps the given list itself. Its entries are path strings, read later by
	 * getAllowedSourceFiles.
	 */
	public void setSource(List source) {
		this.source = source;
	}

	public List getSource() {
		return source;
	}

	public void setTarget(List target) {
		this.target = target;
	}

	public List getTarget() {
		return target;
	}

	public void addTransferListener(TransferListener listener) {
		transferListeners.add(listener);
	}

	public List getTransferListeners() {
		return transferListeners;
	}

	public void addSplitListener(SplitListener listener) {
		splitListeners.add(listener);
	}

	public List getSplitListeners() {
		return splitListeners;
	}

	/**
	 * The LinkedHashMap keeps insertion order, so filter ids come back in the order added. Putting
	 * an existing id again replaces its filter but keeps its first position.
	 */
	public void addFilter(String id, Filter f) {
		filters.put(id, f);
	}

	/**
	 * Drops "preprocessing", because that filter takes a list of paths rather than one file.
	 */
	public List getFilterIDs() {
		List ids = new ArrayList(filters.keySet());
		ids.remove("preprocessing");
		return ids;
	}

	/**
	 * An unknown id gives null, the same result as a filter that leaves its input unchanged.
	 */
	public Object executeFilter(Object input, String id) throws ClientException {
		Filter f = (Filter) filters.get(id);
		return (f == null) ? null : f.execute(input);
	}

	public void cleanFilter(String id) {
		Filter f = (Filter) filters.get(id);
		if (f != null) {
			f.clean();
		}
	}

	/**
	 * Cleans every filter except "preprocessing".
	 */
	public void cleanFilter() {
		for (Iterator i = getFilterIDs().iterator(); i.hasNext();) {
			cleanFilter((String) i.next());
		}
	}

	public HashMap getCustomParameters() {
		return customParameters;
	}

	/**
	 * Returns a fresh copy of customParameters, so the copy can be changed without touching the
	 * shared map. It needs init first, since copying a null map throws NullPointerException.
	 */
	public HashMap getParameters(String option) {
		return new HashMap(customParameters);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public HttpClient getClient() {
		return client;
	}

	public CustomFileNameMap getCustomFilenameMap() {
		return customFilenameMap;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public long getResumeOffset() {
		return resumeOffset;
	}

	public void setResumeOffset(long resumeOffset) {
		this.resumeOffset = resumeOffset;
	}

	/**
	 * getLong gives -1 when the setting is missing or not numeric, which getChunks treats as no
	 * chunking.
	 */
	public long getChunkSize() {
		return getLong(conf.getProperty("chunksize"));
	}

	public long getMaxSize() {
		return getLong(conf.getProperty("maxsize"));
	}

	public long getMaxDepth() {
		return getLong(conf.getProperty("maxdepth"));
	}

	/**
	 * A missing or negative retry count is clamped to 0; the delay below is clamped the same way.
	 */
	public long getRetry() {
		return Math.max(0, getLong(conf.getProperty("retry")));
	}

	public long getRetryDelay() {
		return Math.max(0, getLong(conf.getProperty("retrydelay")));
	}

	public String getTemplate() {
		return conf.getProperty("template");
	}

	public String getTemplateScope() {
		return conf.getProperty("templatescope");
	}

	public String getOverwrite() {
		return conf.getProperty("overwrite");
	}

	public String getResume() {
		return conf.getProperty("resume");
	}

	public String getZipOnFly() {
		return conf.getProperty("ziponfly");
	}

	public String getZipFolder() {
		return conf.getProperty("zipfolder");
	}

	public String getTmpFolder() {
		return conf.getProperty("tmpfolder");
	}

	public String getFilterChain() {
		return conf.getProperty("filterchain");
	}

	public String getEncoding() {
		return conf.getProperty("encoding", "UTF-8");
	}

	public String getParamFile() {
		return conf.getProperty("paramfile", "uploadfile");
	}

	/**
	 * Threaded unless the setting is exactly "false", ignoring case. A missing setting means
	 * threaded.
	 */
	public boolean isThreaded() {
		return !"false".equalsIgnoreCase(conf.getProperty("threaded"));
	}

	/**
	 * Long.parseLong throws NumberFormatException for null, "" and non-numbers, so each of these
	 * returns -1.
	 */
	public long getLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Ceiling division: 10 bytes with chunk size 4 gives (10+3)/4 = 3, and with size 5 gives 14/5
	 * = 2. An empty file gives 0, which max raises to 1. A chunk size of zero or less always means
	 * one chunk.
	 */
	public long getChunks(File file) {
		long chunksize = getChunkSize();
		if (chunksize > 0) {
			return Math.max(1, (file.length() + chunksize - 1) / chunksize);
		}
		return 1;
	}

	/**
	 * With size 4 this gives 10 − 2×4 = 2, and with size 5 it gives 10 − 5 = 5. With no chunk size
	 * the count is 1, so the whole length is returned.
	 */
	public long getLastChunkSize(File file) {
		return file.length() - (getChunks(file) - 1) * getChunkSize();
	}

	/**
	 * Folders always pass, and so does every file when no "extensions" setting exists. Otherwise
	 * the text after the last dot is compared case-insensitively with each trimmed list item: with
	 * "txt, PDF", x.pdf passes, a.tar.gz is tested as "gz", and a name without a dot never passes.
	 */
	public boolean isAllowed(File file) {
		String extensions = conf.getProperty("extensions");
		if (file.isDirectory() || extensions == null) {
			return true;
		}
		int dot = file.getName().lastIndexOf('.');
		String[] allowed = extensions.split(",");
		for (int i = 0; i < allowed.length; i++) {
			if (dot > -1 && allowed[i].trim().equalsIgnoreCase(file.getName().substring(dot + 1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Paths are checked in list order, and the first missing file or oversized plain file throws
	 * and aborts the whole list. Folders are not size-checked. A file with a disallowed extension
	 * is dropped silently.
	 */
	public ArrayList getAllowedSourceFiles() throws ClientException {
		ArrayList files = new ArrayList();
		for (Iterator i = source.iterator(); i.hasNext();) {
			String path = (String) i.next();
			File file = new File(path);
			if (!file.exists()) {
				throw new ClientException("file not found", path);
			}
			if (file.isFile() && getMaxSize() > 0 && file.length() > getMaxSize()) {
				throw new ClientException("max size exceeded", path);
			}
			if (isAllowed(file)) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * Without a template, only count 0 gives a name, and that name is unchanged. With count above
	 * 0 the template must contain "{2", or the result is null. For "a.tar.gz" with "{0}-{2}{1}"
	 * and 3: base "a.tar", ext ".gz", giving "a.tar-3.gz". MessageFormat formats the count with
	 * the locale's grouping, so 1000 may come out as "1,000".
	 */
	public String rename(String name, String template, int count) {
		if (template == null) {
			return (count == 0) ? name : null;
		}
		if (count > 0 && template.indexOf("{2") < 0) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		String base = (dot > -1) ? name.substring(0, dot) : name;
		String ext = (dot > -1) ? name.substring(dot) : "";
		return conf.getFormattedMessage(template, new Object[] { base, ext, new Integer(count) });
	}

	public File compress(File f, String mode) throws ClientException {
		String dir = getTmpFolder();
		// The zip is written to tmpfolder when set, otherwise beside the source, as name + ".zip".
		// FileOutputStream replaces any file already there.
		File zip = new File((dir != null) ? new File(dir) : f.getAbsoluteFile().getParentFile(), f.getName() + ".zip");
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zip));
			// Entry names start with the source's own name, so folder "local" yields "local/",
			// "local/a.txt" and so on.
			addToZip(out, f, f.getName());
		} catch (IOException e) {
			log.error(e);
			throw new ClientException(e);
		} finally {
			try {
				// Closing writes the end of the archive. A failure here is logged but not thrown.
				if (out != null) out.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
		return zip;
	}

	private void addToZip(ZipOutputStream out, File f, String entry) throws IOException {
		if (f.isDirectory()) {
			// Every folder gets its own entry ending in "/", so empty folders are kept in the
			// archive.
			out.putNextEntry(new ZipEntry(entry + "/"));
			out.closeEntry();
			File[] files = f.listFiles();
			// listFiles returns null for a folder that cannot be listed. That folder then keeps
			// only its own entry.
			for (int i = 0; files != null && i < files.length; i++) {
				addToZip(out, files[i], entry + "/" + files[i].getName());
			}
		} else {
			out.putNextEntry(new ZipEntry(entry));
			InputStream in = new FileInputStream(f);
			try {
				byte[] b = new byte[BUFFERSIZE];
				int read;
				while ((read = in.read(b)) > 0) {
					out.write(b, 0, read);
				}
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}

	/**
	 * Reports "max size exceeded: <absolute path>" to every transfer listener and returns false,
	 * rather than throwing.
	 */
	public boolean checkZipMaxSize(File zip) {
		if (getMaxSize() > 0 && zip.length() > getMaxSize()) {
			ClientException e = new ClientException("max size exceeded", zip.getAbsolutePath());
			for (Iterator i = transferListeners.iterator(); i.hasNext();) {
				((TransferListener) i.next()).transferFailed(e);
			}
			return false;
		}
		return true;
	}

	public HashMap headInfo(String url, HashMap params, boolean mkcol) throws ClientException {
		// Sends a MkColMethod when mkcol is true, otherwise HEAD. Each entry in params is sent as
		// a request header.
		HttpMethod head = mkcol ? (HttpMethod) new MkColMethod(url) : new HeadMethod(url);
		if (params != null) {
			for (Iterator i = params.keySet().iterator(); i.hasNext();) {
				String name = (String) i.next();
				head.setRequestHeader(name, (String) params.get(name));
			}
		}
		HashMap info = new HashMap();
		try {
			int status = client.executeMethod(head);
			Header[] headers = head.getResponseHeaders();
			for (int i = 0; i < headers.length; i++) {
				// Names are lower-cased, so lookups ignore case. A header that repeats keeps its
				// last value.
				info.put(headers[i].getName().toLowerCase(), headers[i].getValue());
			}
			info.put(STATUSCODEKEY, String.valueOf(status));
		} catch (IOException e) {
			log.error(e);
			throw new ClientException(e);
		} finally {
			// Runs even when execution throws, so the connection goes back to the client.
			head.releaseConnection();
		}
		return info;
	}

	/**
	 * On a read error the error is only logged, and the value covers just the bytes read before it
	 * (0 if none).
	 */
	public long getCRC32(File file, long n) {
		CRC32 crc = new CRC32();
		try {
			digest(file, n, crc, null);
		} catch (IOException e) {
			log.error(e);
		}
		return crc.getValue();
	}

	/**
	 * Returns an empty array on failure, and hexDump of that is "".
	 */
	public byte[] getMD5(File file, long n) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest(file, n, null, md);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		}
		return new byte[0];
	}

	/** Feeds the first n bytes of the file, or all of it when n <= 0, to the crc or the digest. */
	private void digest(File file, long n, CRC32 crc, MessageDigest md) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] b = new byte[BUFFERSIZE];
			// n of zero or less means the whole file. An n past the end stops at end of file.
			long left = (n > 0) ? n : file.length();
			int read;
			while (left > 0 && (read = in.read(b, 0, (int) Math.min(b.length, left))) > 0) {
				if (crc != null) crc.update(b, 0, read);
				if (md != null) md.update(b, 0, read);
				left -= read;
			}
		} finally {
			in.close();
		}
	}

	public String hexDump(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// ORing in 0x100 forces three hex digits, and substring drops the leading 1. So 0x0f
			// becomes "10f", then "0f", keeping two digits per byte.
			sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}

	public void setWWWAuthentication(HashMap params) {
		String username = conf.getProperty("username");
		String password = conf.getProperty("password");
		// A username in params replaces both settings. Its password comes from params too, even
		// when params holds none.
		if (params != null && params.get("username") != null) {
			username = (String) params.get("username");
			password = (String) params.get("password");
		}
		if (username != null) {
			client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		}
	}

	public void setProxyAuthentication(HashMap params) {
		String proxyhost = conf.getProperty("proxyhost");
		if (proxyhost != null) {
			long port = getLong(conf.getProperty("proxyport"));
			// A missing or invalid proxy port falls back to 80.
			client.getHostConfiguration().setProxy(proxyhost, (port > 0) ? (int) port : 80);
		}
		String username = conf.getProperty("proxyusername");
		String password = conf.getProperty("proxypassword");
		if (params != null && params.get("proxyusername") != null) {
			username = (String) params.get("proxyusername");
			password = (String) params.get("proxypassword");
		}
		if (username != null) {
			client.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		}
	}

	/**
	 * Only credentials stored earlier by the two methods above count, so they must run first.
	 * Preemptive mode makes the client send credentials with the first request instead of waiting
	 * for a challenge.
	 */
	public void authenticate() {
		if (client.getState().getCredentials(AuthScope.ANY) != null
				|| client.getState().getProxyCredentials(AuthScope.ANY) != null) {
			client.getParams().setAuthenticationPreemptive(true);
		}
	}
}
