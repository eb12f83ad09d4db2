/*
 * A multipart file part for commons-httpclient that differs from FilePart in two ways. Its
 * disposition header writes the file name in the part's charset instead of ASCII. It also
 * remembers the stream its data was written to, so the caller can close that stream afterwards.
 * The multipart machinery calls sendDispositionHeader and sendData while writing the request body,
 * and close does nothing until sendData has run.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomFilePart extends FilePart {

	private static final Log log = LogFactory.getLog(CustomFilePart.class);

	private OutputStream output = null;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name of the part
	 * @param partSource
	 *            The source
	 * @param contentType
	 *            the content type of this part, if <code>null</code> the
	 *            {@link #DEFAULT_CONTENT_TYPE default} is used
	 * @param charset
	 *            the charset encoding of this part
	 */
	public CustomFilePart(String name, PartSource partSource,
			String contentType, String charset) {
		super(name, partSource, contentType, charset);
		// Each constructor clears the captured stream, so close stays a no-op until sendData
		// records one.
		output = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name of the part
	 * @param partSource
	 *            The source
	 */
	public CustomFilePart(String name, PartSource partSource) {
		super(name, partSource);
		output = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name of the part
	 * @param file
	 *            The main file to upload.
	 * 
	 * @throws FileNotFoundException
	 *             if the main file is not a file
	 */
	public CustomFilePart(String name, File file) throws FileNotFoundException {
		super(name, file);
		output = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name of the part
	 * @param file
	 *            The main file to upload.
	 * @param contentType
	 *            the content type of this part, if <code>null</code> the
	 *            {@link #DEFAULT_CONTENT_TYPE default} is used
	 * @param charset
	 *            the charset encoding of this part
	 * 
	 * @throws FileNotFoundException
	 *             if the main file is not a file
	 */
	public CustomFilePart(String name, File file, String contentType,
			String charset) throws FileNotFoundException {
		super(name, file, contentType, charset);
		output = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name of the part
	 * @param contentType
	 *            the content type of this part, if <code>null</code> the
	 *            {@link #DEFAULT_CONTENT_TYPE default} is used
	 * @param file
	 *            The main file to upload.
	 * 
	 * @throws FileNotFoundException
	 *             if the main file is not a file
	 */
	public CustomFilePart(String name, String contentType, File file)
			throws FileNotFoundException {
		super(name, contentType, file);
		output = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name of the part
	 * @param contentType
	 *            the content type of this part, if <code>null</code> the
	 *            {@link #DEFAULT_CONTENT_TYPE default} is used
	 * @param file
	 *            The main file to upload.
	 * @param charset
	 *            the charset encoding of this part
	 * @param transferEncoding
	 *            transfer encoding (one of "7bit", "8bit", "binary", or
	 *            "base64")
	 * @throws FileNotFoundException
	 *             if the main file is not a file
	 */
	public CustomFilePart(String name, String contentType, File file,
			String charset, String transferEncoding)
			throws FileNotFoundException {
		super(name, contentType, file, charset, transferEncoding);
		output = null;
	}

	/**
	 * Write the disposition header to the output stream
	 * 
	 * @param out
	 *            The output stream
	 * @throws IOException
	 *             If an IO problem occurs
	 * @see Part#sendDispositionHeader(OutputStream)
	 */
	protected void sendDispositionHeader(OutputStream out) throws IOException {

		// The prefix and the quoted part name are always written as ASCII, unlike the file name
		// below.
		out.write(CONTENT_DISPOSITION_BYTES);
		out.write(QUOTE_BYTES);

		out.write(EncodingUtil.getAsciiBytes(getName()));

		out.write(QUOTE_BYTES);

		// The name comes from the PartSource, so with CustomFilePartSource it may be an alternate
		// name or a full path. It is encoded with getCharSet rather than ASCII, so non-ASCII names
		// keep their characters when that charset supports them. When the source returns null, the
		// filename attribute is left out entirely.
		String filename = getSource().getFileName();
		if (filename != null) {
			out.write(EncodingUtil.getAsciiBytes(FILE_NAME));
			out.write(QUOTE_BYTES);
			out.write(EncodingUtil.getBytes(filename, getCharSet()));
			out.write(QUOTE_BYTES);
		}
	}

	protected void sendData(OutputStream out) throws IOException {
		// The request stream is kept before delegating because close needs it later; the
		// superclass still does the actual copy from the source.
		output = out;
		super.sendData(out);
	}

	public void close() throws IOException {
		// Closes the whole stream handed to sendData, not just this part, so no more of the
		// request body can be written after this call.
		if (output != null) {
			output.close();
		}
	}

}
