/*
 * What the upload tests share: the stub upload server on a free port with a folder of its own,
 * local files to upload, and a listener of both kinds that writes down what it hears.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import upload.UploadServer;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

public abstract class UploadTestCase {

	/**
	 * A fresh temporary folder is made for each test and removed afterwards, and both the local
	 * files and the stub's folder live in it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected UploadServer stub;
	protected File served;
	protected Properties settings = new Properties();
	/**
	 * prepare registers whichever Recorder is held here at that moment, so tests assign a new one
	 * before an upload to get a clean record.
	 */
	protected Recorder heard = new Recorder();

	@Before
	public void startStub() throws IOException {
		served = tmp.newFolder("served");
		// Port 0 takes a free port, and null credentials turn authentication off.
		stub = UploadServer.start(0, served, null);
		// Tests expect begin to finish the upload before they assert; only the cancel test removes
		// this.
		settings.setProperty("threaded", "false");
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	protected String url(String path) {
		return "http://127.0.0.1:" + stub.getPort() + path;
	}

	/** A transfer of the files to the url path, with the settings as they are now, after init. */
	protected HTTPUploadTransfer prepare(String path, File... files) throws ClientException {
		HTTPUploadTransfer transfer = new HTTPUploadTransfer();
		transfer.setConf(new Conf(settings));
		// The list is mutable so that a test can replace the target after prepare.
		transfer.setTarget(new ArrayList(Arrays.asList(url(path))));
		for (File f : files) {
			transfer.getSource().add(f.getPath());
		}
		transfer.addTransferListener(heard);
		transfer.addSplitListener(heard);
		// init comes after the listeners are added, and a test that changes the target calls it
		// again.
		transfer.init();
		return transfer;
	}

	protected HTTPUploadTransfer upload(String path, File... files) throws ClientException {
		HTTPUploadTransfer transfer = prepare(path, files);
		transfer.begin();
		return transfer;
	}

	protected File local(String name, String content) throws IOException {
		// The path is relative to tmp/local, so a name starting with ../served/ writes into the
		// stub's folder to seed files already on the server.
		File f = new File(tmp.getRoot(), "local/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	protected String stored(String name) throws IOException {
		return new String(Files.readAllBytes(new File(served, name).toPath()), "UTF-8");
	}

	/** The stub's lines that hold the text. */
	protected List requests(String text) {
		// Every stub line starts with the status code, so text such as 403 POST matches by both
		// code and method.
		List lines = new ArrayList();
		for (Object line : stub.requests) {
			if (((String) line).contains(text)) {
				lines.add(line);
			}
		}
		return lines;
	}

	public static class Recorder implements TransferListener, SplitListener {
		public List events = new ArrayList();
		/**
		 * done stays null until transferDone is called, which tells an upload that never finished
		 * apart from one that finished with an empty list.
		 */
		public List done = null;
		public long bytes = 0;

		public void transferTriggered(List files, int type) {
			events.add("triggered " + files.size() + " " + type);
		}

		public void transferStarted(File file, long size) {
			events.add("started " + file.getName() + " " + size);
		}

		public void dataTransferred(long count) {
			// Counts are only summed and never added to events, so the event lists do not depend
			// on how the data is split.
			bytes += count;
		}

		public void transferCompleted(File file, byte[] response) {
			// The event logs the parent folder and file name, then the reply as text or null.
			events.add("completed " + file.getParentFile().getName() + "/" + file.getName() + " "
					+ (response == null ? null : new String(response)));
		}

		public void transferDone(List files) {
			done = files;
		}

		public void transferFailed(ClientException e) {
			events.add("failed " + e.getMessage());
		}

		public void transferCancelled() {
			events.add("cancelled");
		}

		public void splitTriggered(File file, long filesize, long chunksize, long amount, String basename) {
			events.add("split " + file.getName() + " " + filesize + " " + chunksize + " " + amount + " " + basename);
		}

		public void splitStarted(int chunkid, long chunksize) {
			events.add("chunk " + chunkid + " " + chunksize);
		}

		public void dataSplit(long count) {
			events.add("data " + count);
		}

		public void splitCompleted(int chunkid) {
			events.add("chunk " + chunkid + " split");
		}
	}
}
