/*
 * Hears a file being split into chunks before upload; the library's caller implements it.
 */
package zalderex.transfer.client.core;

import java.io.File;

public interface SplitListener {

	public void splitTriggered(File file, long filesize, long chunksize, long amount, String basename);

	public void splitStarted(int chunkid, long chunksize);

	public void dataSplit(long bytes);

	public void splitCompleted(int chunkid);
}
