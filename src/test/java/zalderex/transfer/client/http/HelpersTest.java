/*
 * The public helpers, and the rules the uploads rest on: renaming, chunk counts and the triggered
 * stream's cap and skip notice.
 */
package zalderex.transfer.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.http.UploadTestCase.Recorder;
import zalderex.transfer.client.util.Conf;

/**
 * Calls the helpers directly; no server is needed.
 */
public class HelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mapsContentTypesCustomFirst() {
		CustomFileNameMap map = new CustomFileNameMap();
		// The entry without a colon is expected to be skipped, the later .abc entry to win,
		// a.tar.gz to match .gz, and unmapped .html to fall back to the built-in type.
		map.updateMap("text/x-a:.abc;broken;text/x-b:.abc;text/x-gz:.gz;text/x-txt:.txt");
		assertEquals("text/x-b", map.getContentTypeFor("f.abc"));
		assertEquals("text/x-gz", map.getContentTypeFor("a.tar.gz"));
		assertEquals("text/x-txt", map.getContentTypeFor("f.txt"));
		assertEquals("text/html", map.getContentTypeFor("f.html"));
	}

	@Test
	public void sharesOneClientOnlyWithConcurrency() {
		HttpClientFactory factory = HttpClientFactory.getInstance();
		factory.setConcurrency("2");
		// A non-numeric value still yields one shared client; only "0" gives a new one each time.
		factory.setConcurrency("many");
		assertSame(factory.getClient(), factory.getClient());
		factory.setConcurrency("0");
		assertNotSame(factory.getClient(), factory.getClient());
	}

	@Test
	public void encodesForHttp() {
		// A space becomes %20 rather than "+", "+" and "/" are escaped, and é becomes its two
		// UTF-8 bytes. An unknown charset makes formURLEncode give null, while getContentBytes
		// still returns one byte.
		assertEquals("a%20b%2Bc%2F%C3%A9", HttpUtil.formURLEncode("a b+c/\u00e9", "UTF-8"));
		assertNull(HttpUtil.formURLEncode("a", "no-such-charset"));
		assertEquals(Arrays.toString(new byte[] { (byte) 0xe9 }),
				Arrays.toString(HttpUtil.getContentBytes("\u00e9", "no-such-charset")));
	}

	@Test
	public void partSourceReadsFromOffsetUpToCap() throws IOException {
		File f = tmp.newFile("a.txt");
		Files.write(f.toPath(), "0123456789".getBytes());
		// Reading starts at byte 2 and stops after 5 bytes, so it gives "23456".
		CustomFilePartSource source = new CustomFilePartSource(f, null, "alt.txt", 2, 5, null);
		assertEquals(5, source.getLength());
		assertEquals("23456", read(source.createInputStream()));
		assertEquals("alt.txt", source.getFileName());
		// FULLNAME is static, so the finally block resets it and other tests see the default.
		CustomFilePartSource.FULLNAME = true;
		try {
			assertEquals(f.getAbsolutePath(), source.getFileName());
		} finally {
			CustomFilePartSource.FULLNAME = false;
		}
		// The four-argument form with 10 covers the whole file.
		source = new CustomFilePartSource(f, null, null, 10);
		assertEquals(10, source.getLength());
		assertEquals("0123456789", read(source.createInputStream()));
	}

	@Test
	public void filePartWritesNameInItsCharsetAndCloses() throws IOException {
		File f = tmp.newFile("\u00e9t\u00e9.txt");
		CustomFilePart part = new CustomFilePart("uploadfile", new CustomFilePartSource(f, null), null, "UTF-8");
		final boolean[] closed = { false };
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			public void close() {
				closed[0] = true;
			}
		};
		// Closing before send leaves the stream open. Only after send does close reach the stream
		// it wrote to, and the file name is written in the given charset.
		part.close();
		assertFalse(closed[0]);
		part.send(out);
		assertTrue(out.toString("UTF-8").contains("name=\"uploadfile\"; filename=\"\u00e9t\u00e9.txt\""));
		part.close();
		assertTrue(closed[0]);
	}

	@Test
	public void renamesWithTemplate() {
		HTTPUploadTransfer transfer = transfer("");
		assertEquals("a.txt", transfer.rename("a.txt", null, 0));
		assertNull(transfer.rename("a.txt", null, 1));
		assertEquals("a-x.txt", transfer.rename("a.txt", "{0}-x{1}", 0));
		// Without "{2" in the template, any count above 0 gives null.
		assertNull(transfer.rename("a.txt", "{0}-x{1}", 1));
		assertEquals("a.tar-3.gz", transfer.rename("a.tar.gz", "{0}-{2}{1}", 3));
		// With no dot, the extension is empty.
		assertEquals("README-3", transfer.rename("README", "{0}-{2}{1}", 3));
	}

	@Test
	public void countsChunks() throws IOException {
		File f = tmp.newFile("a.txt");
		Files.write(f.toPath(), "0123456789".getBytes());
		assertEquals(1, transfer("").getChunks(f));
		assertEquals(3, transfer("4").getChunks(f));
		assertEquals(2, transfer("4").getLastChunkSize(f));
		assertEquals(2, transfer("5").getChunks(f));
		assertEquals(5, transfer("5").getLastChunkSize(f));
		// An empty file still counts as one chunk.
		assertEquals(1, transfer("4").getChunks(tmp.newFile("empty")));
	}

	@Test
	public void triggeredStreamCapsAndReportsSkips() throws IOException {
		Recorder heard = new Recorder();
		// This stream skips at most one byte per call, so TriggeredInputStream.skip has to loop
		// three times to skip 3.
		InputStream slow = new FilterInputStream(new ByteArrayInputStream("0123456789".getBytes())) {
			public long skip(long n) throws IOException {
				return super.skip(Math.min(n, 1));
			}
		};
		TriggeredInputStream in = new TriggeredInputStream(slow, Arrays.asList(heard));
		in.setMaxlength(4);
		// Skipped bytes do not count toward the cap of 4, so the read still returns "3456".
		assertEquals(3, in.skip(3));
		assertEquals(0, heard.bytes);
		assertEquals("3456", read(in));
		assertEquals(4, heard.bytes);

		in = new TriggeredInputStream(new ByteArrayInputStream("0123456789".getBytes()), Arrays.asList(heard));
		in.setForceSkipNotification(true);
		assertEquals(3, in.skip(3));
		assertEquals(7, heard.bytes);
	}

	private HTTPUploadTransfer transfer(String chunksize) {
		// An empty chunk size parses to -1, meaning no chunking.
		Properties settings = new Properties();
		settings.setProperty("chunksize", chunksize);
		HTTPUploadTransfer transfer = new HTTPUploadTransfer();
		transfer.setConf(new Conf(settings));
		return transfer;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		// Reads one byte at a time until -1. Through a TriggeredInputStream, each byte is reported
		// separately.
		while ((b = in.read()) >= 0) {
			out.write(b);
		}
		in.close();
		return out.toString();
	}
}
