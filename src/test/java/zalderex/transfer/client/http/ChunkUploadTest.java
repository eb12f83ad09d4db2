/*
 * Uploads that send other bytes than one whole file: chunk files, chunks on the fly, resume,
 * zips and filters.
 */
package zalderex.transfer.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

import zalderex.transfer.client.core.Filter;

/**
 * Each test drives a real upload through the base case's helpers and its served folder.
 */
public class ChunkUploadTest extends UploadTestCase {

	@Test
	public void splitsIntoChunkFiles() throws Exception {
		File chunks = tmp.newFolder("chunks");
		// With chunk size 4, ten bytes split into chunks of 4, 4 and 2, as getChunks and
		// getLastChunkSize compute.
		settings.setProperty("chunksize", "4");
		settings.setProperty("tmpfolder", chunks.getPath());
		// {0} takes the chunk number, which is why the events name a.txt.part1 to a.txt.part3.
		settings.setProperty("param.chunkextension", "part{0}");
		upload("/up/", local("a.txt", "0123456789"));

		assertEquals("0123456789", stored("up/a.txt"));
		// The first recorded event is skipped. The byte totals in the completed events keep
		// growing across chunks (4, 8, 10) rather than restarting.
		assertEquals(Arrays.asList("split a.txt 10 4 3 a.txt", "chunk 1 4", "data 4", "chunk 1 split",
				"started a.txt.part1 4", "completed chunks/a.txt.part1 a.txt 4", "chunk 2 4", "data 4", "chunk 2 split",
				"started a.txt.part2 4", "completed chunks/a.txt.part2 a.txt 8", "chunk 3 2", "data 2", "chunk 3 split",
				"started a.txt.part3 2", "completed chunks/a.txt.part3 a.txt 10"), heard.events.subList(1, 17));
		// The chunk files are gone from tmpfolder once the upload ends.
		assertEquals(0, chunks.list().length);
	}

	@Test
	public void sendsChunksOnTheFly() throws Exception {
		File a = local("a.txt", "0123456789");
		settings.setProperty("chunksize", "4");
		settings.setProperty("chunkmode", "onfly");
		upload("/fly/", a);
		assertEquals("0123456789", stored("fly/a.txt"));
		// The last chunk starts at (3−1)×4 = 8 and holds 10 − 8 = 2 bytes.
		assertEquals(1, requests("chunkonflyoffset=8, chunkonflysize=2} file=a.txt.3").size());
		// Without chunkratio, only the ten bytes actually sent are counted.
		assertEquals(10, heard.bytes);

		settings.setProperty("chunkmode", "onflyrange");
		settings.setProperty("progress.bar.upload.option", "chunkratio");
		// A fresh Recorder so the byte count restarts at zero.
		heard = new Recorder();
		upload("/range/", a, local("s.txt", "abc"));
		assertEquals("0123456789", stored("range/a.txt"));
		assertEquals("abc", stored("range/s.txt"));
		// The second chunk covers bytes 4 to 7: a start of 4 and an inclusive end of 4 + 4 − 1.
		assertEquals(1, requests("content-range=bytes 4-7/10").size());
		// A 3-byte file under chunk size 4 still reports one chunk.
		assertTrue(heard.events.contains("split s.txt 3 4 1 s.txt"));
		// with chunkratio the bytes skipped to reach each chunk are reported too: 4 + (4+4) + (8+2) + 3
		assertEquals(25, heard.bytes);
	}

	@Test
	public void resumesAfterPartialFile() throws Exception {
		File a = local("a.txt", "0123456789");
		// Each case lists the resume mode, the partial copy already stored, an optional
		// resumeheader parameter, and the byte count expected. A matching "01234" prefix needs
		// only the remaining 5 bytes, while the differing "0123x" makes all 10 go again.
		String[][] cases = { { "true", "01234", null, "5" }, { "md5", "01234", null, "5" }, { "crc", "0123x", null, "10" },
				{ "true", "01234", "stored-size", "10" } };
		for (int i = 0; i < cases.length; i++) {
			// The relative path writes the partial copy straight into the served folder under up/.
			local("../served/up/a.txt", cases[i][1]);
			settings.setProperty("resume", cases[i][0]);
			// settings is shared across cases, so a resumeheader stays set; only the last case
			// sets one.
			if (cases[i][2] != null) {
				settings.setProperty("param.resumeheader", cases[i][2]);
			}
			heard = new Recorder();
			upload("/up/", a);
			assertEquals("0123456789", stored("up/a.txt"));
			assertEquals(cases[i][0], Long.parseLong(cases[i][3]), heard.bytes);
		}
	}

	@Test
	public void zipsFilesAndFolders() throws Exception {
		File a = local("a.txt", "alpha");
		local("top/sub/b.txt", "bravo");
		settings.setProperty("ziponfly", "true");
		upload("/up/", a);
		// ziponfly sends a.txt.zip holding only a.txt.
		assertEquals(Arrays.asList("a.txt"), entries("up/a.txt.zip"));
		// No tmpfolder is set, so the zip was made beside the source, and it is gone after the
		// upload.
		assertFalse(new File(a.getPath() + ".zip").exists());

		settings.setProperty("zipfolder", "true");
		upload("/up/", a.getParentFile());
		// The folder zip holds entries for every subfolder and file, all under the folder's own
		// name.
		assertEquals(Arrays.asList("local/", "local/a.txt", "local/top/", "local/top/sub/", "local/top/sub/b.txt"),
				entries("up/local.zip"));

		// c.txt is only 7 bytes, but its zip adds headers past 20 bytes, so checkZipMaxSize
		// rejects it.
		settings.setProperty("maxsize", "20");
		heard = new Recorder();
		upload("/up/", local("c.txt", "charlie"));
		assertEquals("failed max size exceeded: " + new File(tmp.getRoot(), "local/c.txt.zip"), heard.events.get(1));
		assertFalse(new File(served, "up/c.txt.zip").exists());
	}

	/**
	 * Names are sorted, so the order of entries inside the zip does not matter.
	 */
	private List entries(String zip) throws IOException {
		List names = new ArrayList();
		ZipFile z = new ZipFile(new File(served, zip));
		for (Object e : Collections.list(z.entries())) {
			names.add(e.toString());
		}
		z.close();
		Collections.sort(names);
		return names;
	}

	@Test
	public void filtersFiles() throws Exception {
		File a = local("a.txt", "a");
		final File b = local("b.txt", "b");
		HTTPUploadTransfer transfer = prepare("/up/", a);
		// The preprocessing filter swaps the source list for b alone, so a is never sent.
		transfer.addFilter("preprocessing", new Filter() {
			public Object execute(Object input) {
				return new ArrayList(Arrays.asList(b.getPath()));
			}

			public void clean() {
			}
		});
		Tag one = new Tag("1");
		transfer.addFilter("one", one);
		// A Tag with no tag returns null, so "none" adds no upload, and b.txt, 1b.txt and 2b.txt
		// remain.
		transfer.addFilter("none", new Tag(null));
		transfer.addFilter("two", new Tag("2"));
		transfer.begin();
		// In the default chain each filter gets the original file, giving "b1" and "b2" rather
		// than "b12".
		assertEquals(Arrays.asList("1b.txt", "2b.txt", "b.txt"), sorted(new File(served, "up")));
		assertEquals("b1", stored("up/1b.txt"));
		assertEquals("b2", stored("up/2b.txt"));
		// clean has deleted the copy after the upload.
		assertFalse(one.made.exists());

		// In the "series" chain each filter receives the previous one's output: 1a.txt holds "a1",
		// then 21a.txt holds "a12".
		settings.setProperty("filterchain", "series");
		transfer = prepare("/series/", a);
		transfer.addFilter("one", new Tag("1"));
		transfer.addFilter("two", new Tag("2"));
		transfer.begin();
		assertEquals("a1", stored("series/1a.txt"));
		assertEquals("a12", stored("series/21a.txt"));
		// Only the originals remain locally, so every copy was cleaned.
		assertEquals(Arrays.asList("a.txt", "b.txt"), sorted(a.getParentFile()));
	}

	private List sorted(File folder) {
		List names = Arrays.asList(folder.list());
		Collections.sort(names);
		return names;
	}

	/** A filter that uploads a copy named tag + name holding the content + tag; no tag, no copy. */
	static class Tag implements Filter {
		String tag;
		File made;

		Tag(String tag) {
			this.tag = tag;
		}

		public Object execute(Object input) {
			if (tag == null) {
				return null;
			}
			File in = (File) input;
			made = new File(in.getParentFile(), tag + in.getName());
			try {
				Files.write(made.toPath(), (new String(Files.readAllBytes(in.toPath())) + tag).getBytes());
			} catch (IOException e) {
				// Wrapped because this execute declares no checked exception.
				throw new RuntimeException(e);
			}
			return made;
		}

		public void clean() {
			made.delete();
		}
	}
}
