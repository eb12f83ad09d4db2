/*
 * Multipart POST uploads to the stub: files, folders, renaming, deletion, the extra values and
 * the live parameters, and the files' requirements.
 */
package zalderex.transfer.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import zalderex.transfer.client.util.Conf;

public class PostUploadTest extends UploadTestCase {

	@Test
	public void uploadsFilesWithFieldsAndEvents() throws Exception {
		// The stub puts every form part that has no file name into a sorted map, so this setting
		// is expected to appear as fields={account=acme} on the request line.
		settings.setProperty("param.account", "acme");
		// This maps the .note extension to a content type, which the stub reads from the
		// Content-Type header of the file part.
		settings.setProperty("mimetypes", "text/x-note:.note");
		File a = local("a.note", "alpha");
		File b = local("b.txt", "bravo!");
		upload("/up/", a, b);

		assertEquals("alpha", stored("up/a.note"));
		assertEquals("bravo!", stored("up/b.txt"));
		// requests matches by substring, and the stub builds this part of its line from the fields
		// map and the file part's name and type, so exactly one of the two POSTs fits.
		assertEquals(1, requests("fields={account=acme} file=a.note type=text/x-note").size());
		// 2 is the number of files given, and 5 and 6 are the byte lengths of alpha and bravo!.
		// Each completion shows the parent folder local, the file name, and the stub's reply body,
		// which is the stored name and its length.
		assertEquals(Arrays.asList("triggered 2 1", "started a.note 5", "completed local/a.note a.note 5",
				"started b.txt 6", "completed local/b.txt b.txt 6"), heard.events);
		assertEquals(Arrays.asList(a, b), heard.done);
		// The Recorder sums every dataTransferred count, so both files give 5 + 6 = 11.
		assertEquals(11, heard.bytes);

		// A relative path resolves against the working directory, and the stored copy is compared
		// with the same file read directly.
		upload("/relative/", new File("pom.xml"));
		assertEquals(new String(Files.readAllBytes(new File("pom.xml").toPath()), "UTF-8"), stored("relative/pom.xml"));
	}

	@Test
	public void uploadsFolderWithDepthExtensionsAndRenamedPath() throws Exception {
		// The assertions expect maxdepth 1 to keep top/sub but not top/sub/deep. They expect the
		// txt filter to match b.TXT whatever its case and to leave out skip.bin.
		settings.setProperty("maxdepth", "1");
		settings.setProperty("extensions", "txt");
		// The expected a.txt to a_v.txt shows that {0} takes the base name and {1} the extension
		// with its dot. With scope path every folder on the way is renamed too, so top becomes
		// top_v.
		settings.setProperty("template", "{0}_v{1}");
		settings.setProperty("templatescope", "path");
		settings.setProperty("param.relativefilename", "true");
		// For an empty folder the stub gets a POST with an emptydirectory field and no file part,
		// and it creates that folder under the URL path.
		settings.setProperty("param.emptydirectory", "true");
		local("top/a.txt", "a");
		local("top/skip.bin", "s");
		local("top/sub/b.TXT", "b");
		local("top/sub/deep/c.txt", "c");
		new File(tmp.getRoot(), "local/top/empty").mkdirs();
		upload("/up/", new File(tmp.getRoot(), "local/top"));

		assertEquals("a", stored("up/top_v/a_v.txt"));
		assertEquals("b", stored("up/top_v/sub_v/b_v.TXT"));
		assertTrue(new File(served, "up/top_v/empty_v").isDirectory());
		assertFalse(new File(served, "up/top_v/skip_v.bin").exists());
		assertFalse(new File(served, "up/top_v/sub_v/deep_v").exists());
	}

	@Test
	public void keepsRemoteFileByRenamingOrSkipping() throws Exception {
		File a = local("a.txt", "new");
		local("../served/up/a.txt", "old");
		local("../served/up/a-1.txt", "old1");
		settings.setProperty("overwrite", "false");
		// The choice adds nothing for counter 0 and -n from 1 up. Because a.txt and a-1.txt
		// already exist and overwrite is off, the expected name is a-2.txt.
		settings.setProperty("template", "{0}{2,choice,0#|1#-{2}}{1}");
		upload("/up/", a);
		assertEquals("new", stored("up/a-2.txt"));
		assertEquals("old", stored("up/a.txt"));

		// Without the counter the only candidate name is a.txt, which exists, so the file is
		// expected to be skipped and transferDone to get an empty list rather than stay null.
		settings.setProperty("template", "{0}{1}");
		heard = new Recorder();
		upload("/up/", a);
		assertEquals("old", stored("up/a.txt"));
		assertEquals(Collections.emptyList(), heard.done);

		settings.remove("overwrite");
		settings.remove("template");
		// The stub stores the name exactly as it arrives, so an entity-encoded & gives a file
		// literally named a&amp;b.txt.
		settings.setProperty("param.filenameashtmlentities", "true");
		upload("/up/", local("a&b.txt", "amp"));
		assertEquals("amp", stored("up/a&amp;b.txt"));
	}

	@Test
	public void deletesAfterUploadUnlessSafe() throws Exception {
		settings.setProperty("param.deleteafterupload", "true");
		File a = local("a.txt", "a");
		// Conf.SAFE is a static flag shared by every test, hence the finally that resets it even
		// when the upload throws.
		Conf.SAFE = true;
		try {
			upload("/up/", a);
		} finally {
			Conf.SAFE = false;
		}
		assertTrue(a.exists());
		upload("/up/", a);
		assertFalse(a.exists());
		assertEquals("a", stored("up/a.txt"));
	}

	@Test
	public void sendsExtraValues() throws Exception {
		File a = local("top/a.txt", "alpha");
		// This seeds up/top/a.txt on the server so that, with overwrite off, the counter template
		// picks a-1.txt.
		local("../served/up/top/a.txt", "old");
		settings.setProperty("param.fullfilename", "true");
		settings.setProperty("param.filetimestamp", "true");
		settings.setProperty("param.account", "acme");
		settings.setProperty("param.headextraparameters", "true");
		settings.setProperty("param.relativefilename", "true");
		settings.setProperty("param.notifyrelativefilename", "true");
		settings.setProperty("overwrite", "false");
		settings.setProperty("template", "{0}{2,choice,0#|1#-{2}}{1}");
		settings.setProperty("checksum", "md5");
		upload("/up/", a.getParentFile());

		assertEquals("old", stored("up/top/a.txt"));
		assertEquals("alpha", stored("up/top/a-1.txt"));
		// The stub lowercases header names, drops standard ones such as host, and sorts the rest,
		// which gives this order.
		assertEquals(1, requests("HEAD /up/ headers={account=acme, filename=a.txt, filetimestamp=" + a.lastModified()
				+ ", fullfilename=true, headextraparameters=true, notifyrelativefilename=true, relativefilename=top/a.txt}").size());
		// The match ends inside fullfilename, which is expected to carry the renamed path, the
		// real folder plus a-1.txt, although no such local file exists.
		assertEquals(1, requests("POST /up/ headers={checksum=2c1743a391305fbf367df8e4f069f9f9} fields={account=acme, filetimestamp="
				+ a.lastModified() + ", fullfilename=" + a.getParent() + File.separator + "a-1.txt").size());
		assertEquals(Arrays.asList(new File("top/a-1.txt")), heard.done);
	}

	@Test
	public void reportsSelectedFileAndFollowsUrlAndMethod() throws Exception {
		File a = local("a.txt", "alpha");
		settings.setProperty("ziponfly", "true");
		settings.setProperty("param.selectedfullfilename", "initial");
		settings.setProperty("param.deprecatedurl", url("/moved/"));
		upload("/up/", a);
		assertTrue(new File(served, "moved/a.txt.zip").isFile());
		assertEquals(1, requests("selectedfullfilename=" + a.getAbsolutePath()).size());
		// Index 2 is the event after triggered and started.
		assertEquals("completed local/a.txt a.txt.zip " + new File(served, "moved/a.txt.zip").length(), heard.events.get(2));

		settings.setProperty("param.httpmethod", "none");
		settings.setProperty("checksum", "md5");
		heard = new Recorder();
		upload("/up/", a);
		// The count covers both uploads of this test, so the second one, with method none, is
		// expected to send no request at all.
		assertEquals(1, stub.requests.size());
		assertEquals("completed local/a.txt null", heard.events.get(2));
	}

	@Test
	public void dynamicParametersReachTheNextUpload() throws Exception {
		settings.setProperty("param.account", "one");
		HTTPUploadTransfer transfer = prepare("/up/", local("a.txt", "a"));
		// The dynamic group is expected to override the configured account, while the value put
		// into the null group is expected not to reach the request.
		transfer.getParameters("dynamic").put("account", "two");
		transfer.getParameters(null).put("account", "three");
		transfer.begin();
		assertEquals(1, requests("fields={account=two}").size());
	}

	@Test
	public void failsOnMissingFileOrMaxSize() throws Exception {
		File missing = new File(tmp.getRoot(), "missing.txt");
		upload("/up/", missing);
		assertEquals(Arrays.asList("failed file not found: " + missing.getPath()), heard.events);

		File big = local("big.txt", "12345");
		settings.setProperty("maxsize", "4");
		heard = new Recorder();
		upload("/up/", big);
		assertEquals(Arrays.asList("failed max size exceeded: " + big.getPath()), heard.events);
		// The count is zero over both uploads, so neither the missing file nor the 5-byte file
		// over the limit of 4 reached the server.
		assertEquals(0, stub.requests.size());
		// transferDone was never called, so done keeps its initial null.
		assertNull(heard.done);
	}
}
