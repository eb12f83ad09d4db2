/*
 * PUT with MKCOL, retries on server errors, server and proxy authentication, and cancel.
 */
package zalderex.transfer.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import upload.UploadServer;

public class PutAuthRetryTest extends UploadTestCase {

	@Test
	public void putsFilesMakingFoldersAndResumes() throws Exception {
		settings.setProperty("param.httpmethod", "put");
		// With mkcol, top/sub is expected to be created by MKCOL before its file is PUT; the stub
		// answers every MKCOL with 201.
		settings.setProperty("param.mkcol", "true");
		settings.setProperty("param.relativefilename", "true");
		local("top/a.txt", "alpha");
		local("top/sub/b.txt", "bravo");
		upload("/dav/", new File(tmp.getRoot(), "local/top"));
		assertEquals("alpha", stored("dav/top/a.txt"));
		assertEquals("bravo", stored("dav/top/sub/b.txt"));
		assertEquals(1, requests("201 MKCOL /dav/top/sub/").size());
		assertEquals(2, requests("201 PUT").size());

		// Five of the ten bytes are already on the server. With resume, the rest is expected to go
		// with Content-Range bytes 5-9/10, and the stub writes it at offset 5.
		local("../served/dav/c.txt", "01234");
		settings.setProperty("resume", "true");
		upload("/dav/", local("c.txt", "0123456789"));
		assertEquals("0123456789", stored("dav/c.txt"));
		assertEquals(1, requests("content-range=bytes 5-9/10").size());
	}

	@Test
	public void retriesOnServerErrors() throws Exception {
		File a = local("a.txt", "a");
		// The leading ../../ takes the name out of the stub's folder, so resolve throws and every
		// POST gets 403.
		settings.setProperty("template", "../../{0}{1}");
		settings.setProperty("retry", "2");
		upload("/up/", a);
		// retry 2 gives one attempt plus two retries, hence three starts before the single
		// failure.
		assertEquals(Arrays.asList("triggered 1 1", "started a.txt 1", "started a.txt 1", "started a.txt 1",
				"failed server error: HTTP/1.1 403 Forbidden"), heard.events);

		// Naming the stub's error header makes its text the failure message, and with retrying on
		// that header turned off only one attempt is expected.
		settings.setProperty("param.errorheader", "X-Upload-Error");
		settings.setProperty("param.retryonerrorheader", "false");
		heard = new Recorder();
		upload("/up/", a);
		assertEquals(Arrays.asList("triggered 1 1", "started a.txt 1",
				"failed server error: name leaves the folder: ../../a.txt"), heard.events);

		settings.setProperty("retry", "1");
		// The delay is expected in seconds, since one retry must take at least 1000 ms.
		settings.setProperty("retrydelay", "1");
		settings.remove("param.retryonerrorheader");
		long start = System.currentTimeMillis();
		upload("/up/", a);
		assertTrue(System.currentTimeMillis() - start >= 1000);
		// The 403 POSTs across the test add up to 3 from the first upload, 1 from the second and 2
		// from this one.
		assertEquals(6, requests("403 POST").size());
	}

	@Test
	public void authenticatesToServerAndProxy() throws Exception {
		stub.stop();
		// The stub restarts requiring Basic credentials, on a new free port that url() reads each
		// time.
		stub = UploadServer.start(0, served, "ann:secret");
		File a = local("a.txt", "a");
		upload("/up/", a);
		assertEquals("failed server error: HTTP/1.1 401 Unauthorized", heard.events.get(2));

		settings.setProperty("username", "ann");
		settings.setProperty("password", "secret");
		upload("/www/", a);
		assertEquals("a", stored("www/a.txt"));

		// clear also drops threaded, so it is set again.
		settings.clear();
		settings.setProperty("threaded", "false");
		settings.setProperty("param.dynamicauth", "true");
		settings.setProperty("param.username", "ann");
		settings.setProperty("param.password", "secret");
		upload("/dynamic/", a);
		assertEquals("a", stored("dynamic/a.txt"));

		settings.clear();
		settings.setProperty("threaded", "false");
		settings.setProperty("proxyhost", "127.0.0.1");
		settings.setProperty("proxyport", String.valueOf(stub.getPort()));
		settings.setProperty("proxyusername", "ann");
		settings.setProperty("proxypassword", "secret");
		HTTPUploadTransfer transfer = prepare("/proxy/", a);
		// A host under .invalid cannot resolve, so only the proxy can carry the request; the stub
		// sees the absolute URI and checks Proxy-Authorization.
		transfer.getTarget().set(0, "http://uploads.invalid/proxy/");
		// init runs again so that the changed target is used.
		transfer.init();
		transfer.begin();
		assertEquals("a", stored("proxy/a.txt"));
	}

	@Test
	public void cancelsThreadedUpload() throws Exception {
		// Without threaded, begin is expected to return while the upload goes on in another
		// thread.
		settings.remove("threaded");
		final CountDownLatch sending = new CountDownLatch(1);
		// An array is used so that the listener, built before the transfer exists, can reach it.
		final HTTPUploadTransfer[] transfer = new HTTPUploadTransfer[1];
		heard = new Recorder() {
			// After the first data this releases the test, then holds the sending thread for up to
			// 5 s (100 × 50 ms) until the cancel is seen, so the cancel lands mid-upload.
			public void dataTransferred(long count) {
				super.dataTransferred(count);
				sending.countDown();
				for (int i = 0; i < 100 && !transfer[0].isCancelled(); i++) {
					sleep(50);
				}
			}
		};
		// 1 << 20 gives 1048576 NUL characters, one byte each in UTF-8, which is the size the
		// started event expects.
		transfer[0] = prepare("/up/", local("big.bin", new String(new char[1 << 20])));
		transfer[0].begin();
		assertTrue(sending.await(5, TimeUnit.SECONDS));
		transfer[0].cancel();
		for (int i = 0; i < 100 && transfer[0].getStatus() != 2; i++) {
			sleep(50);
		}
		assertEquals(2, transfer[0].getStatus());
		assertEquals(Arrays.asList("triggered 1 1", "started big.bin 1048576", "cancelled"), heard.events);
		assertFalse(new File(served, "up/big.bin").exists());
	}

	/**
	 * This wraps InterruptedException so that the listener override, which may not throw it, can
	 * call this.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
