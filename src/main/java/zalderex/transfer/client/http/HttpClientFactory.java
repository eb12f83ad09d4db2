/*
 * A process-wide holder of commons-httpclient clients. Once concurrency is set positive, it hands
 * out one shared HttpClient backed by a multithreaded connection manager; otherwise every call
 * gets a new client. setConcurrency both enables sharing and caps connections per host, so it must
 * run before getClient for sharing to take effect.
 */
package zalderex.transfer.client.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpClientFactory {

	private static final Log log = LogFactory
			.getLog(HttpClientFactory.class);

	private static HttpClientFactory instance = null;

	private int concurrency = -1;

	private HttpClient client = null;

	private MultiThreadedHttpConnectionManager manager = null;

	private HttpClientFactory() {
		this.manager = new MultiThreadedHttpConnectionManager();
		this.client = new HttpClient(this.manager);
	}

	public synchronized static HttpClientFactory getInstance() {
		if (instance == null) {
			instance = new HttpClientFactory();
		}
		return instance;
	}

	public HttpClient getClient() {
		// With concurrency at its initial -1, zero or negative, each caller gets a fresh client
		// with its own default connection manager.
		if (this.concurrency > 0) {
			return this.client;
		} else {
			return new HttpClient();
		}
	}

	public void setConcurrency(String value) {
		int previous = this.concurrency;
		if (value != null && !value.equals("")) {
			try {
				// An unparsable value leaves the previous setting untouched, since parseInt throws
				// before assignment. "0" is stored and switches back to fresh clients without
				// touching the manager's limit.
				this.concurrency = Integer.parseInt(value);
				log.info("Http simultaneous connections = " + this.concurrency);
				if (this.concurrency > 0 && this.concurrency != previous) {
					this.manager
							.setMaxConnectionsPerHost(this.concurrency);
				}
			} catch (NumberFormatException e) {
				log.info("Cannot parse concurrency" + e.getMessage());
			}
		}
	}
}
