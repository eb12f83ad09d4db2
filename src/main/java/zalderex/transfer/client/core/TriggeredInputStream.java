/*
 * An input stream that reports every count of bytes read to the TransferListeners it carries. It
 * can stop after a number of bytes, and report the bytes it skips when asked to.
 */
package zalderex.transfer.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class TriggeredInputStream extends FilterInputStream {

	private List listeners = null;

	/** -1 or 0: no cap. Skipped bytes don't count against it. */
	private long maxlength = -1;

	private long readbytes = 0;

	private boolean forceSkipNotification = false;

	public TriggeredInputStream(InputStream in, List listeners) {
		super(in);
		this.listeners = listeners;
	}

	public void setMaxlength(long max) {
		this.maxlength = max;
	}

	public void setForceSkipNotification(boolean force) {
		this.forceSkipNotification = force;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int read = read(b, 0, 1);
		return (read > 0) ? (b[0] & 0xff) : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (maxlength > 0) {
			if (readbytes >= maxlength) {
				return -1;
			}
			len = (int) Math.min(len, maxlength - readbytes);
		}
		int read = in.read(b, off, len);
		if (read > 0) {
			readbytes += read;
			notify(read);
		}
		return read;
	}

	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long s = in.skip(n - skipped);
			if (s <= 0) {
				if (in.read() < 0) {
					break;
				}
				s = 1;
			}
			skipped += s;
		}
		if (forceSkipNotification && skipped > 0) {
			notify(skipped);
		}
		return skipped;
	}

	private void notify(long bytes) {
		if (listeners != null) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				((TransferListener) i.next()).dataTransferred(bytes);
			}
		}
	}
}
