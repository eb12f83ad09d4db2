/*
 * A step the caller hands in to change what is uploaded. Under the id "preprocessing" it gets the
 * List of source path names and returns a List of path names; under any other id it gets a File
 * and returns the File to upload in its place, or null to upload the input unchanged.
 */
package zalderex.transfer.client.core;

public interface Filter {

	public Object execute(Object input) throws ClientException;

	/** Deletes what execute produced. */
	public void clean();
}
