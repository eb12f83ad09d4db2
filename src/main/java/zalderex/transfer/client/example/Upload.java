/*
 * The library's start: uploads files and folders to a URL with the settings of a properties file,
 * printing each event of the transfer on one line.
 *
 * Usage: Upload <settings.properties> <url> <file or folder>...
 */
package zalderex.transfer.client.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.http.HTTPUploadTransfer;
import zalderex.transfer.client.util.Conf;

/**
 * One instance serves as both listener kinds, so transfer and split events for a run print through
 * the same object and share its byte count.
 */
public class Upload implements TransferListener, SplitListener {

	/**
	 * Bytes reported since the last transferStarted. It is reset there and printed at
	 * transferCompleted, so each printed total covers only the file that just finished.
	 */
	private long sent = 0;

	public static void main(String[] args) throws IOException {
		// Three arguments are the minimum: settings file, URL and at least one source path.
		if (args.length < 3) {
			System.out.println("Usage: Upload <settings.properties> <url> <file or folder>...");
			return;
		}
		Properties settings = new Properties();
		InputStream in = new FileInputStream(args[0]);
		settings.load(in);
		in.close();

		HTTPUploadTransfer transfer = new HTTPUploadTransfer();
		transfer.setConf(new Conf(settings));
		transfer.setTarget(new ArrayList(Arrays.asList(new String[] { args[1] })));
		transfer.setSource(new ArrayList(Arrays.asList(args).subList(2, args.length)));
		Upload listener = new Upload();
		transfer.addTransferListener(listener);
		transfer.addSplitListener(listener);
		try {
			// init must run first: it throws when no settings are set, and it is what creates the
			// HTTP client.
			transfer.init();
			transfer.begin();
		} catch (ClientException e) {
			// A ClientException thrown directly by init or begin prints the same way as one handed
			// to transferFailed.
			System.out.println("failed: " + e.getMessage());
		}
	}

	public void transferTriggered(List files, int type) {
		System.out.println("triggered: " + files);
	}

	public void transferStarted(File file, long size) {
		sent = 0;
		System.out.println("started: " + file + " (" + size + " bytes)");
	}

	/**
	 * Sums every reported count. Reports of 4, 4 and 2 give 10.
	 */
	public void dataTransferred(long bytes) {
		sent += bytes;
	}

	public void transferCompleted(File file, byte[] response) {
		// A null response prints as an empty answer. Response bytes are decoded with the
		// platform's default charset.
		System.out.println("completed: " + file + " (" + sent + " bytes sent), server: "
				+ (response == null ? "" : new String(response)));
	}

	public void transferDone(List files) {
		System.out.println("done: " + files);
	}

	public void transferFailed(ClientException e) {
		System.out.println("failed: " + e.getMessage());
	}

	public void transferCancelled() {
		System.out.println("cancelled");
	}

	public void splitTriggered(File file, long filesize, long chunksize, long amount, String basename) {
		System.out.println("split: " + file + " (" + filesize + " bytes) into " + amount + " chunks of " + chunksize);
	}

	public void splitStarted(int chunkid, long chunksize) {
		System.out.println("chunk " + chunkid + " started (" + chunksize + " bytes)");
	}

	/**
	 * Per-chunk progress is ignored; only chunk start and end are printed.
	 */
	public void dataSplit(long bytes) {
	}

	public void splitCompleted(int chunkid) {
		System.out.println("chunk " + chunkid + " split");
	}
}
