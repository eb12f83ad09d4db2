/*
 * Supplies the bytes and name of a file for a multipart upload, optionally starting at an offset
 * and capped at a maximum length. The file must be a readable regular file at construction, and a
 * null file gives an empty part. createInputStream wraps the file in a TriggeredInputStream
 * carrying the listeners. close shuts the last stream it created.
 */
package zalderex.transfer.client.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.httpclient.methods.multipart.PartSource;

public class CustomFilePartSource implements PartSource {

	/**
	 * Global switch shared by all instances: when true, getFileName sends the absolute path and
	 * ignores any alternate name.
	 */
	public static boolean FULLNAME = false;

	private File file = null;

	private String fileName = null;
	
	private String altfileName = null;

	private String fullName = null;

	private List listeners = null;

	private InputStream in = null;

	/**
	 * -1 means no offset and no cap; only positive values smaller than the file length are
	 * honoured as an offset.
	 */
	private long offset = -1;
	
	private long maxlength = -1;

	private Conf conf = null;
	
	private boolean forceNotification = false;

	public CustomFilePartSource(File file, List listeners, String altfileName,
			long offset, long maxlength, Conf conf, boolean forceNotification)
			throws FileNotFoundException {
		this.file = file;
		this.listeners = listeners;
		this.conf = conf;

		// With a null file, the checks are skipped and names, offset and cap stay unset, so the
		// part reports length 0 and streams no bytes.
		if (file != null) {
			if (!file.isFile()) {
				throw new FileNotFoundException("Not a file");
			}
			if (!file.canRead()) {
				throw new FileNotFoundException("File is not readable.");
			}
			this.fileName = file.getName();
			this.fullName = file.getAbsolutePath();
			this.altfileName = altfileName;
			this.offset = offset;
			this.maxlength = maxlength;
			this.forceNotification = forceNotification;
		}

	}

	public CustomFilePartSource(File file, List listeners, String altfileName,
			long offset, long maxlength, Conf conf) throws FileNotFoundException {
		this(file, listeners, altfileName, offset, maxlength, conf, false);
	}

	public CustomFilePartSource(File file, List listeners, String altfileName, long offset)
			throws FileNotFoundException {
		this(file, listeners, altfileName, offset, -1, null);
	}

	public CustomFilePartSource(File file, List listeners, String altfileName) throws FileNotFoundException {
		this(file, listeners, altfileName, -1);
	}

	public CustomFilePartSource(File file, List listeners) throws FileNotFoundException {
		this(file, listeners, null);
	}

	/**
	 * Replaces the name taken from the file unless the argument is null; no alternate name is set
	 * here.
	 */
	public CustomFilePartSource(String fileName, File file)
			throws FileNotFoundException {
		this(file, null);

		if (fileName != null) {
			this.fileName = fileName;
		}
	}

	/** @see PartSource#getLength() */
	public long getLength() {
		// Example: a 1000-byte file with offset 200 and maxlength 500 gives 800 after the offset
		// and 500 after the cap; an offset of 1000 or more leaves the full 1000.
		if (file != null) {
			long rlength = file.length();
			if (offset > 0 && offset < rlength) {
				rlength -= offset;
			}
			if (maxlength > 0 && rlength > maxlength) {
				rlength = maxlength;
			}
			return rlength;
		} else {
			return 0;
		}
	}

	/** @see PartSource#getFileName() */
	public String getFileName() {
		if (FULLNAME) {
			return (fullName == null) ? "noname" : fullName;
		} else {
			
			if(this.altfileName != null){
				return this.altfileName;
			}
			return (fileName == null) ? "noname" : fileName;
		}
	}

	/** @see PartSource#createInputStream() */
	public InputStream createInputStream() throws IOException {
		// Each call opens a new FileInputStream and replaces the stream held for close, so close
		// only shuts the latest one.
		if (file != null) {
			if (conf != null) {
				in = conf.getTriggeredInputStream(new FileInputStream(file),
						listeners);
			} else {
				in = new TriggeredInputStream(new FileInputStream(file),
						listeners);
			}
			((TriggeredInputStream) in).setMaxlength(this.maxlength);
			((TriggeredInputStream) in)
					.setForceSkipNotification(forceNotification);
			// The skip goes through the wrapper after its settings are applied. The offset test
			// matches getLength, so the reported length fits what is left to read.
			if (offset > 0 && offset < file.length()) {
				in.skip(offset);
			}
		} else {
			in = new ByteArrayInputStream(new byte[0]);
		}
		return in;
	}

	public void close() throws IOException {
		if (this.in != null) {
			this.in.close();
		}
	}
}
