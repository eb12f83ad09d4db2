/*
 * Hears the events of a transfer; the library's caller implements it. A type of 1 in
 * transferTriggered marks an upload.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.util.List;

public interface TransferListener {

	public void transferTriggered(List files, int type);

	public void transferStarted(File file, long size);

	public void dataTransferred(long bytes);

	public void transferCompleted(File file, byte[] response);

	public void transferDone(List files);

	public void transferFailed(ClientException e);

	public void transferCancelled();
}
