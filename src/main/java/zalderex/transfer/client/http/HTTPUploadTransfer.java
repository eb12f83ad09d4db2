/*
 * Uploads local files and directories to an HTTP URL as a multipart POST, a PUT, or no request at
 * all ("none"), with optional filtering, zipping, chunking, resume and rename-on-conflict. init
 * takes the first target entry as the upload URL, and begin sets up authentication and then runs
 * run() inline or on a new thread. run walks the source list through process (filters),
 * processFile (zip and split decision), splitAndTransfer or transferAndRetry, and finally
 * transfer, which queries the server, builds the request and notifies listeners. Fields such as
 * cancelled, zip, processed, pfin, fout, param, sfullfilename, rfilename and uploadedfiles carry
 * state across these calls, so cancel() can close open streams and transferDone receives the list
 * built up over the whole run.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HTTPUploadTransfer extends HTTPTransfer implements Runnable{
	private static final Log log = LogFactory.getLog(HTTPUploadTransfer.class);	

	/**
	 * Keys looked up in getCustomParameters(); several also serve as names of the multipart parts
	 * or request headers that carry chunk data in the maps passed to transfer.
	 */
	public static String RELATIVEFILENAME = "relativefilename";
	public static String NOTIFYRELATIVEFILENAME = "notifyrelativefilename";
	public static String FULLFILENAME = "fullfilename";
	public static String SELECTEDFULLFILENAME = "selectedfullfilename";
	public static String FILETIMESTAMP = "filetimestamp";
	public static String EMPTYDIRECTORY = "emptydirectory";	
	public static String CHUNKID = "chunkid";
	public static String CHUNKAMOUNT = "chunkamount";
	public static String CHUNKBASE = "chunkbase";
	public static String CHUNKBASESIZE = "chunkbasesize";
	public static String CHUNKONFLY = "chunkonfly";
	public static String ONFLYRANGE = "onflyrange";
	public static String CHUNKONFLYOFFSET = "chunkonflyoffset";
	public static String CHUNKONFLYSIZE = "chunkonflysize";
	public static String CHUNKEXTENSION = "chunkextension";
	public static String ALTCHUNKBASE = "altchunkbase";
	public static String CHUNKACTION = "chunkaction";
	public static String HTTPMETHOD = "httpmethod";
	public static String ACCOUNT = "account";
	public static String RETRYERRORHEADER = "retryonerrorheader";
	public static String RESUMEHEADER = "resumeheader";
	public static String HEADEXTRAPARAMETERS = "headextraparameters";
	public static String DELETEAFTERUPLOAD = "deleteafterupload";
	public static String DYNAMICAUTH = "dynamicauth";
	public static String MKCOL = "mkcol";	
	public static String FILENAMEASHTMLENTITIES = "filenameashtmlentities";
	
	/**
	 * Set by cancel(); the source loop in run and the retry loop stop when they see it, and run
	 * stops reporting failures once it is set.
	 */
	protected boolean cancelled = false;
	/**
	 * The file part of the most recent POST is kept in a field so that cancel() can close it while
	 * the request is running.
	 */
	protected CustomFilePartSource source = null;
	protected CustomFilePart param = null;
	/**
	 * The open chunk output (fout) and PUT input (pfin) are fields so that cancel(), possibly
	 * called from another thread, can close them.
	 */
	protected FileOutputStream fout = null;
	protected FileInputStream pfin = null;
	protected String uploadurl = null;	
	/**
	 * Absolute path of the file that process is handling, used for SELECTEDFULLFILENAME; it is
	 * cleared after each process call.
	 */
	protected String sfullfilename = null;
	/**
	 * Relative name computed in transfer when RELATIVEFILENAME is "true"; it is what
	 * NOTIFYRELATIVEFILENAME reports instead of the local file.
	 */
	protected String rfilename = null;	
	/**
	 * Recreated at the start of each run and handed to transferDone when the run ends.
	 */
	protected ArrayList uploadedfiles = null;
	/**
	 * Temporary archive made by compress; deleteTmpZip removes it after each file and again in
	 * run's finally.
	 */
	protected File zip = null;
	/**
	 * Output of the last filter; in "series" mode it stays set so that run's finally calls
	 * cleanFilter().
	 */
	protected File processed = null;	
	
	/**
	 * When this equals "chunkratio", the split path is taken even for a single chunk, and range
	 * uploads force skip notification on their streams.
	 */
	protected String chunkratioStr = null;

	public HTTPUploadTransfer() {
		cancelled = false;
		source = null;
		param = null;
		uploadurl = null;
	}

	/**
	 * Requires a non-empty target list; only its first element is used as the upload URL.
	 */
	public void init() throws ClientException {
		super.init();
		setStatus(0);
		
		chunkratioStr = this.getRawConf().getResource("progress.bar.upload.option");			

		List list = getTarget();
		if (list != null && list.size() > 0) {
			uploadurl = (String)list.get(0);
		}
		else {
			throw new ClientException("HTTP upload url is missing");
		}
	}		

	/**
	 * The custom parameters are passed to the authentication setup only when DYNAMICAUTH is
	 * "true"; otherwise null is passed.
	 */
	public void begin() {
		
		setStatus(0);
		
		HashMap headParams = null;		
		String dynamicAuth = (String)getCustomParameters().get(DYNAMICAUTH);
		if (dynamicAuth != null && dynamicAuth.equalsIgnoreCase("true")) {			
			headParams = getCustomParameters();
		}	
		setProxyAuthentication(headParams);
		setWWWAuthentication(headParams);
		
		// In threaded mode begin returns at once; otherwise the whole upload blocks the caller.
		if (isThreaded()) {
			Thread t = new Thread(this,"HTTPUPLOAD");
			t.start();
		}
		else {
			log.info("Not threaded");			
			run();
		}	
	}		

	public void run() {					

		// Status 1 marks the upload as running, and every exit from run sets it to 2.
		setStatus(1);
		cancelled = false;
		uploadedfiles = new ArrayList();

		ArrayList filelist = null;
		// If collecting the allowed files fails, listeners get transferFailed, filelist stays null
		// and the run ends below without transferDone.
		try {
			filelist = getAllowedSourceFiles();
			for (Iterator i = getTransferListeners().iterator(); i.hasNext();) {
				((TransferListener)i.next()).transferTriggered(filelist,1);			
			}
		}
		catch(ClientException e) {
			log.debug(e);			
			for (Iterator i = getTransferListeners().iterator(); i.hasNext();) {
				((TransferListener)i.next()).transferFailed(e);
			}						
			log.info("Upload failed - Files requirements");
		}

		// A cancel that arrives during transferTriggered, or an empty file list, ends the run
		// before any upload is attempted.
		if (cancelled || filelist == null || filelist.size() == 0) {
			setStatus(2);
			return;
		}

		zip = null;
		processed = null;
		pfin = null;		
		List preprocessed = null;		

		try {		
			// preprocessing filter
			preprocessed = (List)executeFilter(getSource(),"preprocessing");
			if (preprocessed != null) {				
				getSource().clear();
				getSource().addAll(preprocessed);
			}

			Iterator i=getSource().iterator();									
			while (i.hasNext() && !cancelled) {		
				String name = (String)i.next();
				File file = new File(name).getAbsoluteFile();
				String fullfilename = file.getAbsolutePath();
				// Root dir is the parent path with its trailing separator, e.g. "/home/a/docs"
				// gives "/home/a/"; getRelativeFilename strips this prefix, and each source entry
				// sets its own root.
				String rootdir = fullfilename.substring(0,fullfilename.length() - file.getName().length());
				setRootDir(rootdir);
				// A directory is archived as one unit when the zip-folder option is "true";
				// otherwise it is walked with the configured depth limit.
				if (file.isDirectory()) {
					if (getZipFolder() != null && getZipFolder().equalsIgnoreCase("true")) {
						process(file);
					}
					else {
						recurseProcess(file,0,getMaxDepth());
					}
				}
				else {
					process(file);
				}
			}
			// This is also reached when the loop stops because cancelled was set without an
			// exception, so transferDone then gets the files uploaded so far.
			for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
				((TransferListener)it.next()).transferDone(uploadedfiles);
			}				
		}							
		catch (ClientException e) {		
			// Failures after a cancel are not reported, because cancel() has already sent
			// transferCancelled and closing its streams is what makes the upload fail.
			if (!cancelled) {
				for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
					if (e instanceof ClientException) {
						((TransferListener)it.next()).transferFailed(e);
					}
					else {
						((TransferListener)it.next()).transferFailed(new ClientException(e));
					}
				}
				log.info("Upload failed");
			}
		}
		finally {
			// Temporary zip and filter outputs are removed even when the upload failed.
			deleteTmpZip();
			if (processed != null) cleanFilter();
			cleanFilter("preprocessing");
		}					

		setStatus(2);
	}				

	protected void process(File file) throws ClientException {				

		// Files rejected by isAllowed are skipped silently, and DELETEAFTERUPLOAD does not apply
		// to them.
		if (!isAllowed(file)) return;
	
		sfullfilename = file.getAbsolutePath();
		File src = file;
				
		List filterids = this.getFilterIDs();
		// With no filters the file is uploaded as it is.
		if (filterids == null || filterids.size() == 0) {
			processFile(src);
		} else {
			// In "series" mode each filter works on the previous filter's output and every output
			// is uploaded, e.g. filters A and B upload A(f) and then B(A(f)); in any other mode
			// each filter works on the original file and its output is cleaned at once.
			String filterchain = getFilterChain();
			boolean unfilteredDone = false;
			Iterator it = filterids.iterator();
			while(it.hasNext()) {
				String filterid = (String)it.next();					
				processed = (File)executeFilter(src,filterid);
				if (processed != null) {
					processFile(processed);
					if (filterchain != null && filterchain.equalsIgnoreCase("series")) {
						// chain filters
						src = processed;
					}
					else {
						cleanFilter(filterid);
						processed = null;					
					}
				}
				else {
					// upload the unfiltered file only once
					if (!unfilteredDone) {
						processFile(src);
						unfilteredDone = true;
					}
				}
			}
		}		
		
		// The original selected file is deleted only when Conf.SAFE is false and DELETEAFTERUPLOAD
		// is "true"; an upload exception propagates before this point, so a failed file is kept.
		if (!Conf.SAFE) {			
			String deleteafterupload = (String)getCustomParameters().get(DELETEAFTERUPLOAD);
			if (deleteafterupload != null && deleteafterupload.equalsIgnoreCase("true")) {
				file.delete();	
			}
		}
		
		// Cleared so that the next file does not report this file's names.
		rfilename = null;
		sfullfilename = null;
	}

	protected void processFile(File file) throws ClientException {

		// Zipping runs unless the option is missing or "false"; the option value is passed to
		// compress as the mode.
		if (getZipOnFly() != null && 
			!getZipOnFly().equalsIgnoreCase("false")) {									
			zip = compress(file,getZipOnFly());			
			if (zip != null) {
				// check max size
				if (!checkZipMaxSize(zip)) {		
					deleteTmpZip();
					return;
				}
				file = zip;
			}
		}

		// The split path runs for more than one chunk or in chunkratio mode; splitAndTransfer
		// checks the chunk size again and falls back to a single transfer.
		if (getChunks(file) > 1 || 
				(chunkratioStr != null && chunkratioStr.equalsIgnoreCase("chunkratio"))) {
			splitAndTransfer(file);
		}
		else {
			transferAndRetry(file, null);			
		}

		// Deleted after every file, so zip only ever holds the current file's archive.
		deleteTmpZip();
	}	
	
	/**
	 * Safe to call repeatedly, because it clears the field after deleting.
	 */
	private void deleteTmpZip() {
		if (zip != null) {
			log.debug("Deleting : " + zip.getAbsolutePath());
			zip.delete();
			zip = null;			
		}
	}

	/**
	 * depth counts directory levels below the source; any negative maxdepth means no limit. With
	 * maxdepth 1, files of the source and of its direct subfolders are processed, and deeper
	 * folders are skipped.
	 */
	protected void recurseProcess(File file, long depth, long maxdepth) throws ClientException {
	
		// listFiles returns null for unreadable folders, so they are handled like empty ones.
		File files[] = file.listFiles();
		if (files != null && files.length > 0) {
			for (int j=0; j < files.length; j++) {
				File f = files[j];									
				
				if (f.isDirectory()) {
					if (maxdepth > -1) {
						if (depth + 1 <= maxdepth) {
							recurseProcess(f, depth + 1, maxdepth);
						}
					}
					else {
						recurseProcess(f, depth + 1, maxdepth);
					}
				}
				else {						
					process(f);
				}											
			}									
		}
		else {
			// An empty folder goes through process itself only when EMPTYDIRECTORY is "true", so
			// the server can create it.
			String emptydirectory = (String)getCustomParameters().get(EMPTYDIRECTORY);			
			if (emptydirectory != null && emptydirectory.equalsIgnoreCase("true")) {
				process(file);
			}			
		}							
	}	

	protected void splitAndTransfer(File file) throws ClientException {		

		FileInputStream fin = null;
		File chunkfile = null;

		long filesize = file.length();			
		long chunksize = getChunkSize();
		
		boolean onfly = false;
		long chunkonflyoffset = 0;
		
		// Any value of the chunkmode property switches to on-the-fly mode: no chunk files are
		// written, and the whole file is passed to transfer with an offset and size to send. The
		// value also becomes the CHUNKONFLY parameter and is compared with ONFLYRANGE.
		String chunkmode = getRawConf().getProperty("chunkmode");
		if (chunkmode != null) {
			onfly = true;
		}												
		
		try {									
			// The size limit is checked against the file as a whole before any chunk is made.
			if (getMaxSize() > 0 && filesize > getMaxSize()) {
				throw new ClientException("max size exceeded",file.getAbsolutePath());
			}
			if (chunksize > 0 && (filesize > chunksize 
					|| (chunkratioStr != null && chunkratioStr.equalsIgnoreCase("chunkratio")))) {		
				long amount = getChunks(file); 
				long lastChunkSize = getLastChunkSize(file);
				
				int chunkid = 0;
				String basename = file.getName();
				String altchunkbase = null;
				// Total file length, sent with every chunk so the server can tell when the file is
				// complete.
				long chunkbasesize = file.length();					

				for (Iterator i = getSplitListeners().iterator(); i.hasNext();) {
					((SplitListener)i.next()).splitTriggered(file,filesize,chunksize,amount,basename);
				}
				log.info("Split triggered");
				
				byte[] b = new byte[BUFFERSIZE];
				// In file-chunk mode one stream is read sequentially across all chunks.
				if (!onfly) fin = new FileInputStream(file);
				// chunkid is 1-based and is incremented before use, so chunks go from 1 to amount.
				while(chunkid < amount) {
					chunkid++;
					
					if (onfly) {
						// On-the-fly mode stops once the offset reaches the end, which can happen
						// before amount chunks when the server reports that it already holds more
						// data.
						if (chunkonflyoffset >= chunkbasesize) break;
					}
					
					for (Iterator i = getSplitListeners().iterator(); i.hasNext();) {
						// Listeners hear the full chunk size for every chunk except the last,
						// which gets lastChunkSize.
						if (chunkid < amount) {
							((SplitListener)i.next()).splitStarted(chunkid,chunksize);
						}
						else {
							((SplitListener)i.next()).splitStarted(chunkid,lastChunkSize);
						}
					}
					log.info("Split started " + chunkid + "/" + amount);
					
					if (!onfly) {
						
						// Chunk files are named after the file plus "." plus the chunk id, or the
						// CHUNKEXTENSION pattern formatted with the id, e.g. "data.bin.3"; they go
						// in the tmp folder when one is set, otherwise next to the file.
						String chunkextension = (String)getCustomParameters().get(CHUNKEXTENSION);
						String snum = null;
						if (chunkextension != null) {
							snum = getRawConf().getFormattedMessage(chunkextension,new Object[] {String.valueOf(chunkid)});
						}
						else {
							snum = String.valueOf(chunkid);
						}																												
												
						String dir = null;
						if ((dir = getTmpFolder()) != null) {
							chunkfile = new File(dir + "/" + file.getName() + "." + snum);
						}
						else {
							chunkfile = new File(file.getAbsolutePath() + "." + snum);
						}												
							
						fout = new FileOutputStream(chunkfile);										
							
						// write chunk 					
						int read = 0;
						long chunkreadbytes = 0;
						// Copies at most chunksize bytes; each read is counted at the top of the
						// next pass. With chunksize 10 and a 4-byte buffer it reads 4, 4 and 2,
						// then a zero-length read that ends the loop; end of file also ends it, so
						// the last chunk can be shorter.
						while(chunkreadbytes < chunksize) {
							chunkreadbytes += read;
							if (chunkreadbytes + b.length > chunksize) {
								read = fin.read(b, 0, (int)(chunksize - chunkreadbytes));
							}
							else {
								read = fin.read(b);
							}
							if (read > 0) {													
								fout.write(b,0,read);																
								for (Iterator i = getSplitListeners().iterator(); i.hasNext();) {
									((SplitListener)i.next()).dataSplit(read);
								}
							}
							else {
								break;
							}
						}									
						fout.close();
						fout = null;												
					}
					else {									
						// The last on-the-fly chunk is shrunk to what remains, e.g. a 25-byte file
						// with chunk size 10 at offset 20 gets size 5; chunksize keeps this value
						// afterwards.
						if (chunkonflyoffset + chunksize > filesize) {
							chunksize = filesize - chunkonflyoffset;
						}
						// No bytes are copied in on-the-fly mode, so the whole chunk is reported
						// as split in one call.
						for (Iterator i = getSplitListeners().iterator(); i.hasNext();) {
							((SplitListener)i.next()).dataSplit(chunksize); 
						}
					}

					for (Iterator i = getSplitListeners().iterator(); i.hasNext();) {
						((SplitListener)i.next()).splitCompleted(chunkid);
					}				
					log.info("Split completed " + chunkid + "/" + amount);

					// This map is passed to transfer by reference; transfer can write CHUNKACTION,
					// ALTCHUNKBASE and CHUNKONFLYOFFSET into it, and that is how the server's
					// answers reach the loop.
					HashMap chunkparam = new HashMap();

					chunkparam.put(CHUNKID,String.valueOf(chunkid));
					chunkparam.put(CHUNKAMOUNT,String.valueOf(amount));					
					chunkparam.put(CHUNKBASE,basename);	
					chunkparam.put(CHUNKBASESIZE,String.valueOf(chunkbasesize));
					
					if (!onfly) {
						transferAndRetry(chunkfile,chunkparam);
						
						// Each chunk file is deleted once sent; after a failure the finally block
						// deletes it.
						chunkfile.delete();
						chunkfile = null;
					}
					else {	

						// Range mode sends only the offset, size and base size, plus any alternate
						// name, instead of id, count and base name.
						if (chunkmode.equalsIgnoreCase(ONFLYRANGE)) {
							// remove sent chunkparamsID
							chunkparam.remove(CHUNKID);
							chunkparam.remove(CHUNKAMOUNT);
							chunkparam.remove(CHUNKBASE);
							if (altchunkbase != null) {
								chunkparam.put(ALTCHUNKBASE,altchunkbase);
							}
						}												
					
						chunkparam.put(CHUNKONFLY,chunkmode);
						chunkparam.put(CHUNKONFLYOFFSET,String.valueOf(chunkonflyoffset));
						chunkparam.put(CHUNKONFLYSIZE,String.valueOf(chunksize));
						
						transferAndRetry(file,chunkparam);						

						String chunkaction = (String)chunkparam.get(CHUNKACTION);
						// transfer sets "stop" when no free target name could be found, which ends
						// the upload of the remaining chunks.
						if (chunkaction != null && chunkaction.equalsIgnoreCase("stop")) {
							break;
						}
						// A rename chosen by transfer is carried into the next chunk so all ranges
						// go to the same remote file.
						altchunkbase = (String)chunkparam.get(ALTCHUNKBASE);

						// transfer replaces the offset with the remote length when the server
						// already holds more data. E.g. with chunksize 10 a returned 35 sets the
						// offset to 35 and chunkid to (35-5)/10 = 3, so the next pass sends chunk
						// 4; otherwise the offset moves forward by one chunk.
						long returnedOffset = getLong((String)chunkparam.get(CHUNKONFLYOFFSET));
						
						if (returnedOffset != chunkonflyoffset) {
							chunkonflyoffset = returnedOffset;
							chunkid = (int)Math.floor((returnedOffset-(returnedOffset%chunksize))/chunksize);													
						}
						else {
							chunkonflyoffset += chunksize;							
						}																							
					}
				}
				// Closed here on the normal path; the finally block covers the error paths.
				if (!onfly) {
					fin.close();
					fin=null;
				}
			}
			else {
				transferAndRetry(file,null);				
			}			
		}
		catch (Exception e) {
			log.error(e);
			if (e instanceof ClientException) {
				throw (ClientException)e;
			}
			throw new ClientException(e);
		}
		finally {			
			try {
				if (fin != null)
					fin.close();
			}
			catch (IOException e) {
				log.error(e);
			}
			try {
				if (fout != null)
					fout.close();
			}
			catch (IOException e) {
				log.error(e);
			}
			// Removes a partly written or unsent chunk file after a failure.
			if (chunkfile != null) chunkfile.delete();
		}				
	}

	/**
	 * With retry n, transfer runs up to n+1 times; e.g. n = 2 means three attempts, and the third
	 * failure is rethrown. headParams is reused between attempts, so values a failed attempt wrote
	 * into it stay.
	 */
	protected void transferAndRetry(File file, HashMap headParams) throws ClientException {		
		if (getRetry() > 0) {
			int attempt = 0;
			boolean completed = false;
			while(!completed && attempt <= getRetry()) {
				try {					
					transfer(file,headParams);				
					completed = true;
				}
				catch(ClientException e) {			
					attempt++;
					
					// A cancel stops the retries at once instead of sleeping and trying again.
					if (cancelled || attempt > getRetry()) {	
						throw e;
					}
					else {
						log.info("Attempt " + attempt + "/" + getRetry());
					}
					
					try {
						String errorHeader = (String)getCustomParameters().get(ERRORHEADER);							
						String retryErrorHeader = (String)getCustomParameters().get(RETRYERRORHEADER);							
						// When an error header is configured and RETRYERRORHEADER is "false", the
						// first failure of any kind is rethrown without retrying.
						if (errorHeader != null && retryErrorHeader != null && retryErrorHeader.equalsIgnoreCase("false")) {							
							throw e;
						}
					
						if (getRetryDelay() > 0) {
							// The retry delay is in seconds.
							Thread.sleep(getRetryDelay() * 1000);
						}
					} 
					catch (InterruptedException e1) {
						log.error(e1);
					}					
				}
			}
		}
		else {
			transfer(file,headParams);			
		}
	}	
	
	/**
	 * Runs one upload: checks the URL, notifies listeners, authenticates, works out the target
	 * name, queries the server for resume and name conflicts, builds and sends the request, checks
	 * the status, and records the result for transferDone and transferCompleted.
	 */
	protected void transfer(File file, HashMap headParams) throws ClientException {

		try {			
					
			String deprecatedurl = (String)getCustomParameters().get(DEPRECATEDURL);
			// A DEPRECATEDURL starting with "http" overwrites the uploadurl field, so it also
			// applies to all later transfers.
			if (deprecatedurl != null && deprecatedurl.startsWith("http")) {
				uploadurl = deprecatedurl;
			}
					
			// validate uploadurl
			new URL(uploadurl);
		} 
		catch (MalformedURLException e) {
			log.error(e);
			throw new ClientException(e);
		}

		for (Iterator i = getTransferListeners().iterator(); i.hasNext();) {
			TransferListener listener = (TransferListener)i.next();
			// Only regular files trigger transferStarted; for an on-the-fly chunk the reported
			// size is the chunk size, not the file length.
			if (file.isFile()) {
				
				// in case of chunks, overrides filesize
				long filesize = file.length();
				if (headParams != null && headParams.get(CHUNKONFLY) != null) {
					filesize = getLong((String)headParams.get(CHUNKONFLYSIZE));
				}
				
				listener.transferStarted(file,filesize);
			}
		}
		
		super.authenticate();		
		
		String filename = file.getName();
		String template = getTemplate();
		if (template != null) {
			// Count 0 asks the template for the base name; higher counts are used below for
			// conflict renames.
			filename = rename(filename,template,0);			
		}				
		String targetfilename = filename;
		
		// escape the filename as HTML entities with Apache StringEscapeUtils (loaded by reflection)
		String escapeflag = (String)getCustomParameters().get(FILENAMEASHTMLENTITIES);
		if (escapeflag != null && escapeflag.equalsIgnoreCase("true")) {
			// If the escaping library cannot be loaded or fails, the error is logged and the
			// unescaped name is kept.
			try {
				java.lang.reflect.Method method = Class.forName("org.apache.commons.lang.StringEscapeUtils").getMethod("escapeHtml",new Class[] {String.class});
				targetfilename = (String)method.invoke(null,new Object[]{targetfilename});
			}
			catch(Exception e) {
				log.error(e);
			}
		}
		
		// CHUNKS
		String onflyresume = null;
		// Non-range on-the-fly chunks get the chunk id (or the CHUNKEXTENSION pattern) appended to
		// the target name, e.g. "data.bin" chunk 3 becomes "data.bin.3", and CHUNKBASE is changed
		// to the templated name.
		if (headParams != null && (onflyresume = (String)headParams.get(CHUNKONFLY)) != null) {
			
			if (!onflyresume.equalsIgnoreCase(ONFLYRANGE)) {			
				if (headParams.get(CHUNKBASE) != null && template != null) {
					headParams.put(CHUNKBASE,targetfilename);
				}
				
				String chunkextension = (String)getCustomParameters().get(CHUNKEXTENSION);				
				if (chunkextension != null) {
					String id = getRawConf().getFormattedMessage(chunkextension,new Object[] {headParams.get(CHUNKID)});
					targetfilename = targetfilename.concat("." + id);
				}
				else {
					targetfilename = targetfilename.concat("." + headParams.get(CHUNKID));
				}
			}
			else {
				
				// in case of resume
				String altchunkbase = (String)headParams.get(ALTCHUNKBASE);
				// In range mode, a rename found for an earlier chunk replaces the target name when
				// both overwrite and resume are set.
				if (altchunkbase != null && getOverwrite() != null && getResume() != null) {
					targetfilename = altchunkbase;
				}
			}
		}	
			
		// RESUME
		long resumeOffset = -1;
		long remoteLength = -1;
		// Resume asks the server via headInfo about targetfilename; "md5" or "crc" also asks for a
		// checksum of the remote data, and any other value except "false" asks for the size only.
		if (getResume() != null && !getResume().equalsIgnoreCase("false")) {
			
			String checksum = null;
			
			// prepare header params
			HashMap tmpHeadParams = new HashMap();
			tmpHeadParams.put("filename",targetfilename);
			if (getResume().equalsIgnoreCase("md5")) {
				checksum = "md5";
			}
			else if (getResume().equalsIgnoreCase("crc")) {
				checksum = "crc";
			}
			if (checksum != null) {
				tmpHeadParams.put("checksum",checksum);
			}
			
			String relativefilename = (String)getCustomParameters().get(RELATIVEFILENAME);
			if (relativefilename != null && relativefilename.equalsIgnoreCase("true")) {
				tmpHeadParams.put(RELATIVEFILENAME,getRelativeFilename(file,targetfilename));
			}
			String filetimestamp = (String)getCustomParameters().get(FILETIMESTAMP);
			if (filetimestamp != null && filetimestamp.equalsIgnoreCase("true")) {
				tmpHeadParams.put(FILETIMESTAMP,String.valueOf(file.lastModified()));
			}	
			String account = (String)getCustomParameters().get(ACCOUNT);
			if (account != null) {
				tmpHeadParams.put(ACCOUNT,account);
			}				
			if (file.isDirectory()) {
				tmpHeadParams.put("directory","true");
			}	
			String headextraparameters = (String)getCustomParameters().get(HEADEXTRAPARAMETERS);				
            if (headextraparameters != null && headextraparameters.equalsIgnoreCase("true")) {
            	// Custom parameters are added, but the values computed above are put back
            	// afterwards, so they win on a key clash.
            	HashMap computed = new HashMap(tmpHeadParams);
            	tmpHeadParams.putAll(getCustomParameters());
            	tmpHeadParams.putAll(computed);
            }				

			// the Resume Header filename check
	        Map map = headInfo(uploadurl,tmpHeadParams,false);
	        
	        String sizekey = "size";
	        
	        // The remote size is read under "size" unless RESUMEHEADER names another key.
	        String resume_header = (String)getCustomParameters().get(RESUMEHEADER);
	        if (resume_header != null && resume_header.length() > 0) {
	        	sizekey = resume_header;
	        }
	        
	        String ssize = (String)map.get(sizekey);
	        // If the remote copy is shorter than the local file, the upload resumes at its length;
	        // a checksum mismatch sets the offset back to -1, so the whole file is sent. A remote
	        // copy of equal or greater length leaves resumeOffset at -1 with remoteLength >= 0,
	        // which the rename step treats as an existing file.
	        if (ssize != null && (remoteLength = getLong(ssize)) >= 0) {
	        	
	        	if (remoteLength < file.length()) {
	        	
	        		resumeOffset = remoteLength;
	        	
					if (checksum != null) {
						String schecksum = (String)map.get("checksum");					
						if (schecksum != null && !schecksum.equals("")) {
							if (checksum.equalsIgnoreCase("crc")) {
								// CRC32
								long crc1 = getLong(schecksum);
								long crc2 = getCRC32(file,resumeOffset);
								log.debug("CRC32 : Remote=" + crc1 + " Local=" + crc2 + " ResumeOffset=" + resumeOffset);							
								if (crc1 != crc2) {
									resumeOffset = -1;
								}
							}
							else if (checksum.equalsIgnoreCase("md5")) {
								// MD5
								String md1 = schecksum;
								String md2 = hexDump(getMD5(file,resumeOffset)).toLowerCase();								
								log.debug("MD5 : Remote=" + md1 + " Local=" + md2 + " ResumeOffset=" + resumeOffset);
								if (!md1.equals(md2)) {
									resumeOffset = -1;
								}							
							}
						}
					}
	        	
					// In range mode, if the server already holds more than this chunk's offset + 1
					// bytes, nothing is sent and the remote length is written back as the new
					// offset, e.g. offset 20 and remote 35 return 35 to splitAndTransfer.
					if (onflyresume != null && onflyresume.equalsIgnoreCase(ONFLYRANGE) && 
							resumeOffset > 0 && 
							remoteLength > getLong((String)headParams.get(CHUNKONFLYOFFSET)) + 1) {
						headParams.put(CHUNKONFLYOFFSET,String.valueOf(remoteLength));
						return;
					}					
	        	}
	        }
	        else {
	        	// don't resume if the remote file doesn't exist
	        	remoteLength = -404;
	        }
		}
		
		// OVERWRITE RENAME
		if (getOverwrite() != null && !getOverwrite().equalsIgnoreCase("true") && resumeOffset == -1 && remoteLength != -404) {
					
			// prepare header params
			HashMap tmpHeadParams = new HashMap();
			
			// Rename loop: runs when overwrite is set to anything but "true", no resume applies
			// and the resume query did not show the file as missing (-404). Each pass asks the
			// server whether targetfilename exists; if it does, it tries rename(filename,
			// template, count) with count 1, 2 and so on. A known remote length skips the first
			// query, and remoteLength is reset after each rename so that later passes query the
			// server.
			int count = 1;				
			
			while(true) {				
				
				String exist = null;
				
				if (remoteLength < 0) {
			
					tmpHeadParams.put("filename",targetfilename);
				
					String relativefilename = (String)getCustomParameters().get(RELATIVEFILENAME);
					if (relativefilename != null && relativefilename.equalsIgnoreCase("true")) {
						tmpHeadParams.put(RELATIVEFILENAME,getRelativeFilename(file,targetfilename));
					}
					String filetimestamp = (String)getCustomParameters().get(FILETIMESTAMP);
					if (filetimestamp != null && filetimestamp.equalsIgnoreCase("true")) {
						tmpHeadParams.put(FILETIMESTAMP,String.valueOf(file.lastModified()));
					}
					
					String account = (String)getCustomParameters().get(ACCOUNT);
					if (account != null) {
						tmpHeadParams.put(ACCOUNT,account);
					}				
					if (file.isDirectory()) {
						tmpHeadParams.put("directory","true");
					}	
					
					String headextraparameters = (String)getCustomParameters().get(HEADEXTRAPARAMETERS);				
		            if (headextraparameters != null && headextraparameters.equalsIgnoreCase("true")) {
		            	HashMap computed = new HashMap(tmpHeadParams);
		            	tmpHeadParams.putAll(getCustomParameters());
		            	tmpHeadParams.putAll(computed);
		            }				
			
			        Map map = headInfo(uploadurl,tmpHeadParams,false);
			        
			        exist = (String)map.get("size");
				}
		        
		        // stop renaming once the remote file doesn't exist
		        if ((exist == null || getLong(exist) < 0) && remoteLength < 0) {
		        	break;
		        }
		        
		        targetfilename = rename(filename,getTemplate(),count);
		        // When the template gives no further name, the upload is abandoned without error;
		        // for on-the-fly chunks CHUNKACTION "stop" also ends the remaining chunks.
		        if (targetfilename == null) {
		        	if (onflyresume != null && headParams != null) {
		        		headParams.put(CHUNKACTION,"stop");
		        	}
		        	return;
		        }
		        count++;
		        
		        remoteLength = -1;
		        
		        if (onflyresume != null && headParams != null && 
		        		onflyresume.equalsIgnoreCase(ONFLYRANGE)) {
		        	// Range mode records the new name so that splitAndTransfer can pass it on to
		        	// later chunks.
		        	headParams.put(ALTCHUNKBASE,targetfilename);		        			
		        }	
			}																						
		}

		HttpMethod request = null;
		int status = -1;
		
		ArrayList params = new ArrayList();
		
		String httpmethod = null;
		if (getCustomParameters() != null) {
			httpmethod = (String)getCustomParameters().get(HTTPMETHOD);
		}		
		// "put" sends a PUT to a URL built from uploadurl, "none" sends no request and only
		// updates the listener and list bookkeeping, and anything else sends a multipart POST to
		// uploadurl.
		if (httpmethod != null && httpmethod.equalsIgnoreCase("put")) {			
			// set proper protocol, host, port, path, query, encoding
			String conformform = uploadurl;
			String mkcolpath = "";
			String mkcol = (String)getCustomParameters().get(MKCOL);	
			// With MKCOL the folder part of the relative name is derived, e.g. relative
			// "sub/dir/a.txt" with target "a.txt" gives "sub/dir/"; if a HEAD on that folder URL
			// returns 404, headInfo is called again with MKCOL to create it.
			if (mkcol != null && mkcol.equalsIgnoreCase("true")) {				
				String currentrelativefilename = getRelativeFilename(file,targetfilename);
				if (currentrelativefilename.length() > targetfilename.length()) {
					mkcolpath = currentrelativefilename.substring(0,currentrelativefilename.length() - targetfilename.length());
					mkcolpath = mkcolpath.replace(File.separatorChar,'/');					
					String mkcolurl = conformform;
					if (mkcolurl.endsWith("/")) {
						mkcolurl += mkcolpath;
					}					
					
					// Rebuilds the URL with its path form-encoded in getEncoding() and "%2F"
					// turned back into "/", so slashes still separate path segments; the query is
					// kept as it is. On failure the error is logged and the URL is used as it was.
					try {
						URL mkurl = new URL(mkcolurl);
						mkcolurl = mkurl.getProtocol() + "://" + mkurl.getHost();
						if (mkurl.getPort() != -1) mkcolurl += (":" + mkurl.getPort());
						mkcolurl += (HttpUtil.formURLEncode(mkurl.getPath(),getEncoding()).replaceAll("%2F", "/"));
						
						if (mkurl.getQuery() != null) mkcolurl += ("?" + mkurl.getQuery());						
					} catch (Exception e1) {
						log.error(e1);
					}					
								
					Map map = headInfo(mkcolurl,null,false);					
					long status_code = getLong((String)map.get(STATUSCODEKEY));
					if (status_code == HttpStatus.SC_NOT_FOUND) {
						map = headInfo(mkcolurl,null,true); // MKCOL used							
					}					
				}				
			}
			
			// Only a URL ending in "/" gets the folder path and file name appended; any other URL
			// is used as the full target.
			if (conformform.endsWith("/")) {
				conformform += (mkcolpath + targetfilename);
			}
			
			try {
				URL conformurl = new URL(conformform);
				conformform = conformurl.getProtocol() + "://" + conformurl.getHost();
				if (conformurl.getPort() != -1) conformform += (":" + conformurl.getPort());
				conformform += (HttpUtil.formURLEncode(conformurl.getPath(),getEncoding()).replaceAll("%2F", "/"));				
				if (conformurl.getQuery() != null) conformform += ("?" + conformurl.getQuery());
			}
			catch (Exception e1) {
				log.error(e1);
			}
			
			request = new PutMethod(conformform);			
			log.info("Upload (PUT) started : " + file.getAbsolutePath() + " (" + conformform + ")");
		}			
		else if (httpmethod != null && httpmethod.equalsIgnoreCase("none")) {
			
			request = null;
			
			log.info("Upload (NONE) started : " + file.getAbsolutePath());
		}		
		else {
			request = new PostMethod(uploadurl);
			
			log.info("Upload (POST) started : " + file.getAbsolutePath());
		}		
	
		String errorHeader = null;
		
		if (getCustomParameters() != null) {
			// Each custom parameter becomes a POST string part or a PUT header, except
			// ERRORHEADER, which names the response header holding the server's error text. Some
			// keys set to "true" are replaced by computed values, such as the relative path, the
			// local path with the target name, the selected path or the last-modified time.
			for (Iterator it = getCustomParameters().keySet().iterator(); it.hasNext();) {
	
				String key = (String)it.next();
				String value = (String)getCustomParameters().get(key);
				
				log.debug(key + ":" + value);
	
				if (key.equalsIgnoreCase(ERRORHEADER)) {				
					errorHeader = value;
				}
				else {
				
					if (key.equalsIgnoreCase(RELATIVEFILENAME) && value.equalsIgnoreCase("true")) {

						value = getRelativeFilename(file,targetfilename);			
			
						rfilename = value;
					}
					if (key.equalsIgnoreCase(FULLFILENAME) && value.equalsIgnoreCase("true")) {
						
						String fullname = file.getAbsolutePath();	
						int lastseparator = fullname.lastIndexOf(File.separator);
						if (lastseparator > -1) {			
							value = fullname.substring(0,lastseparator + 1) + targetfilename;
						}
						else {
							value = targetfilename;
						}
					}
					if (key.equalsIgnoreCase(SELECTEDFULLFILENAME) && 
							(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("initial"))) {				
						value = sfullfilename;
					}
					if (key.equalsIgnoreCase(EMPTYDIRECTORY) && value.equalsIgnoreCase("true") && 
							file.isDirectory()) {
						value = getRelativeFilename(file,targetfilename);
						
					}
					if (key.equalsIgnoreCase(FILETIMESTAMP) && value.equalsIgnoreCase("true")) {
						value = String.valueOf(file.lastModified());
					}
					
					if (request != null && request instanceof PostMethod) {
						params.add(new StringPart(key,value,getEncoding()));
					}																        
					else if (request != null && request instanceof PutMethod) {		
						request.setRequestHeader(key,value);
					}	
				}
			}
		}
		
		// Chunk and range values are sent after the custom parameters, in the same form.
		if (headParams != null) {
			
			for (Iterator i = headParams.keySet().iterator(); i.hasNext();) {
				String name = (String)i.next();
				String value = (String)headParams.get(name);
				
				if (request != null && request instanceof PostMethod) {				
					params.add(new StringPart(name,value,getEncoding()));		
				}
				else if (request != null && request instanceof PutMethod) {
					request.setRequestHeader(name,value);
				}
			}
		}
		
		// Header Checksum
		String transfer_header_checksum = getRawConf().getProperty("checksum");
		// The "checksum" property ("crc" or "md5") adds a header with the local file's checksum
		// from resumeOffset.
		if (request != null && transfer_header_checksum != null) {
			String value = null;
			if (transfer_header_checksum.equalsIgnoreCase("crc")) {
				value = String.valueOf(getCRC32(file,resumeOffset));
			}
			else if (transfer_header_checksum.equalsIgnoreCase("md5")) {
				value = hexDump(getMD5(file,resumeOffset)).toLowerCase();
			}
			if (value != null && value.length() > 0) {
				request.setRequestHeader("checksum",value);
			}
		}
		
		try {

			// content type
			String guess = getCustomFilenameMap().getContentTypeFor(file.getName());

			// The resume offset is stored in the superclass before the request body is built.
			super.setResumeOffset(resumeOffset);
			
			if (httpmethod != null && httpmethod.equalsIgnoreCase("put")) {
				
				if (guess != null) {
					request.setRequestHeader("Content-Type",guess);
				}		
				request.setRequestHeader("filename",targetfilename);
				
				long length = file.length();				
				if (file.isFile()) {					
					pfin = new FileInputStream(file);				
					// The PUT body is wrapped in a TriggeredInputStream so that transfer listeners
					// see progress as bytes are read.
					TriggeredInputStream in = getRawConf().getTriggeredInputStream(pfin,getTransferListeners());				
					long chunksize = -1;
						
					String onflyparam = null;
					// In range mode the length is the chunk size; resuming inside the chunk
					// shortens it, e.g. chunk offset 20, size 10 and resume 25 give 20+10-25 = 5,
					// clipped to the end of the file.
					if (headParams != null && (onflyparam = (String)headParams.get(CHUNKONFLY)) != null && onflyparam.equalsIgnoreCase(ONFLYRANGE)) {
						
						chunksize = getLong((String)headParams.get(CHUNKONFLYSIZE));																
						
						if (resumeOffset > 0 && resumeOffset < file.length()) {
							long length_offset = getLong((String)headParams.get(CHUNKONFLYOFFSET));
							chunksize = length_offset + chunksize - resumeOffset;
						}
						else {
							resumeOffset = getLong((String)headParams.get(CHUNKONFLYOFFSET));
						}
						
						length = chunksize;
			
						if (resumeOffset + chunksize > file.length()) {
							length = file.length() - resumeOffset;
						}												
								
						// Content-Range end is inclusive, e.g. a 100-byte file from 90 with length
						// 10 gives "bytes 90-99/100".
						request.setRequestHeader("Content-Range", "bytes " + resumeOffset + "-" + (resumeOffset + length - 1) + "/" + file.length());
						
						in.setMaxlength(length);
						
						if (chunkratioStr != null && chunkratioStr.equalsIgnoreCase("chunkratio")) {
							in.setForceSkipNotification(true);
						}
						in.skip(resumeOffset);
					}
					else if (resumeOffset > 0 && resumeOffset < file.length()) {
						
						// A plain resume sends only the part after the offset, and the declared
						// length shrinks by the same amount.
						request.setRequestHeader("Content-Range", "bytes " + resumeOffset + "-" + (file.length() - 1) + "/" + file.length());
						
						in.skip(resumeOffset);
						length -= resumeOffset;
					}
					((PutMethod)request).setRequestEntity(new InputStreamRequestEntity(in, length)); 
				}
			}
			else if (httpmethod != null && httpmethod.equalsIgnoreCase("none")) {		
				// do nothing
			}
			else {
				if (file.isFile()) {
					
					// The resume Content-Range set here is replaced in range mode and removed for
					// other on-the-fly modes, where the offset and size go to CustomFilePartSource
					// instead.
					if (resumeOffset > 0 && resumeOffset < file.length()) {
						
						request.setRequestHeader("Content-Range", "bytes " + resumeOffset + "-" + (file.length() - 1) + "/" + file.length());
					}
			
					boolean forceskipnotification = false;
					long chunksize = -1;
					
					// Range
					if (headParams != null) {
						String onflyparam = null;
						if ((onflyparam = (String)headParams.get(CHUNKONFLY)) != null) {

							if (onflyparam.equalsIgnoreCase(ONFLYRANGE)) {
							
								// use the chunk offset unless resuming
								if (resumeOffset < 0) {
									// A resume offset found by the server takes priority over the
									// chunk offset.
									resumeOffset = getLong((String)headParams.get(CHUNKONFLYOFFSET));
								}
								chunksize = getLong((String)headParams.get(CHUNKONFLYSIZE));								
								
								request.setRequestHeader("Content-Range", "bytes " + resumeOffset + "-" + (resumeOffset + chunksize - 1) + "/" + file.length());
								if (chunkratioStr != null && chunkratioStr.equalsIgnoreCase("chunkratio")) {
									forceskipnotification = true;									
								}								
							}
							else {
								resumeOffset = getLong((String)headParams.get(CHUNKONFLYOFFSET));																	
								chunksize = getLong((String)headParams.get(CHUNKONFLYSIZE));
								
								request.removeRequestHeader("Content-Range");
							}										
						}
					}
							
					source = new CustomFilePartSource(file,getTransferListeners(),targetfilename,resumeOffset,chunksize,this.getRawConf(),forceskipnotification);
					param = new CustomFilePart(getParamFile(),source,guess,getEncoding());
					params.add(param);
				}		
			}
			
			if (request != null) {
				// A multipart entity is built only for POST with at least one part.
				if (params != null && params.size() > 0 && request instanceof PostMethod) {

					Part parts[] = new Part[params.size()];
					params.toArray(parts);
					
					((PostMethod)request).setRequestEntity(new MultipartRequestEntity(parts,request.getParams()));
				}
	
				// status stays -1 when the method is "none".
				status = super.getClient().executeMethod(request);
			}
			
			// pfin is closed both here and in the finally block, so it is closed whether or not
			// sending fails.
			if (pfin != null) {
				pfin.close();
				pfin = null;
			}
		} catch (HttpException e) {
			log.error(e);
			throw new ClientException(e);
		} catch (IOException e) {
			log.error(e);
			throw new ClientException(e);
		} finally {
			if (pfin != null) {
				try {
					pfin.close();
				} catch (IOException e) {
					log.debug(e);
				}
				pfin = null;
			}
		}	
		
		log.info("Upload Status code = " + status);

		// Only 200, 201 and 204 count as success. Any other status releases the connection and
		// throws, with text from the configured error header if present, else the status line;
		// transferAndRetry may then retry.
		if (request != null && (status != HttpStatus.SC_OK && 
			status != HttpStatus.SC_CREATED &&
			status != HttpStatus.SC_NO_CONTENT)) {

			if (errorHeader != null) {
				Header header = request.getResponseHeader(errorHeader);

				if (header != null) {						
					String err = header.getValue();
					request.releaseConnection();
					throw new ClientException("server error",err);
				}
				else {					
					String msg = request.getStatusLine().toString();
					request.releaseConnection();
					throw new ClientException("server error",msg);
				}
			}
			else {
				String msg = request.getStatusLine().toString();
				request.releaseConnection();
				throw new ClientException("server error",msg);			
			}
		}
		byte[] responseBody = null;		
		if (request != null) {
			try {
				// A 204 carries no body, so none is read; the connection is released in every
				// case.
				if (status != HttpStatus.SC_NO_CONTENT) {
					responseBody = request.getResponseBody();					
				}
			} 
			catch (IOException e) {
				log.error(e);
			}
			finally {
				request.releaseConnection();
			}
		}

		File filec = file;
		String value = (String)getCustomParameters().get(SELECTEDFULLFILENAME);
		
		// "initial" reports the originally selected file, and "true" reports the uploaded file
		// itself. Otherwise a regular file is reported as its folder plus the target name, which
		// can differ from the local name after renaming; directories are not reported.
		if (value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("initial"))) {
			log.debug("selectedfullfilename : " + value);
			
			if (value.equalsIgnoreCase("initial") && sfullfilename != null) {
				filec = new File(sfullfilename);
			}
		}
		else if (file.isFile()) {
			if (file.getParent().endsWith(File.separator)) {
				filec = new File(file.getParent() + targetfilename);
			}
			else {
				filec = new File(file.getParent() + File.separator + targetfilename);
			}
		}
		else {
			filec = null;
		}
		
		value = (String)getCustomParameters().get(NOTIFYRELATIVEFILENAME);
		// "true" or "full" records the relative name computed in the parameter loop, so nothing is
		// added unless RELATIVEFILENAME was also "true".
		if (value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("full"))) {
			log.debug("notifyrelativefilename : " + rfilename);
			
			if (rfilename != null) {
				uploadedfiles.add(new File(rfilename));			// Returned in transferDone						
			}
		} 
		else if (filec != null) {
			if (getChunkSize() > 0) {
				// When chunking is configured, an entry equal to one already recorded is skipped,
				// so repeated range uploads of one file add it only once.
				if (!uploadedfiles.contains(filec)) {
					uploadedfiles.add(filec);			// Returned in transferDone
				}
			}
			else {
				uploadedfiles.add(filec);			// Returned in transferDone
			}
		}
		
		String selectedfullfilename = (String)getCustomParameters().get(SELECTEDFULLFILENAME);
		// "oncompleted" changes only the file given to transferCompleted, not the uploadedfiles
		// list.
		if (selectedfullfilename != null && selectedfullfilename.equalsIgnoreCase("oncompleted")) {
			if (sfullfilename != null) {
				filec = new File(sfullfilename);
			}
		}		

		for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {			
			TransferListener listener = (TransferListener)it.next();
			// Directories and other uploads with no file to report do not fire transferCompleted.
			if (filec != null) {
				listener.transferCompleted(filec,responseBody);
			}
		}
		
		log.info("Upload completed");
	}

	/**
	 * Sets the flag and closes the open streams to break off any read in progress, possibly from
	 * another thread; run then suppresses the failure this causes.
	 */
	public void cancel() {				
		try {
			cancelled = true;
			if (param != null) param.close();
			if (pfin != null) pfin.close();
			if (fout != null) fout.close();
		}
		catch(IOException e) {
			log.debug(e);
		}				
		for (Iterator i = getTransferListeners().iterator(); i.hasNext();) {
			((TransferListener)i.next()).transferCancelled();
		}
		log.info("Upload Cancelled");
	}	

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Strips the root dir set in run from the absolute path and replaces the last part with
	 * filename, e.g. root "/home/a/", file "/home/a/docs/x.txt" and "y.txt" give "docs/y.txt". The
	 * file is expected to lie under that root.
	 */
	protected String getRelativeFilename(File file, String filename) {
		
		String relativefilename = file.getAbsolutePath().substring(getRootDir().length(),file.getAbsolutePath().length());
		int lastseparator = relativefilename.lastIndexOf(File.separator);
		if (lastseparator > -1) {			
			relativefilename = relativefilename.substring(0,lastseparator + 1) + filename;
		}						
		else {
			relativefilename = filename;
		}
		
		// rename every folder with the template
		if (getTemplate() != null && getTemplateScope() != null && getTemplateScope().equalsIgnoreCase("path")) {
			File dir = file.getParentFile();
			if (dir != null) {				
				File root = new File(getRootDir());	
				String path = "";
				while(dir != null && !dir.getAbsolutePath().equals(root.getAbsolutePath())) {
					path = rename(dir.getName(), getTemplate(), 0) + File.separator + path;					
					dir = dir.getParentFile();
				}
				relativefilename = path + filename;									
			}
		}
		
		return relativefilename;			
	}

	/**
	 * Always throws; uploads go through begin and run.
	 */
	public Object execute() throws ClientException {
		throw new ClientException("Not implemented");
	}

	public String getUploadurl() {
		return uploadurl;
	}
	public void setUploadurl(String uploadurl) {
		this.uploadurl = uploadurl;
	}	

	/**
	 * "dynamic" returns the custom parameters map itself; any other option goes to the superclass
	 * with null.
	 */
	public HashMap getParameters(String option) {
		if (option != null && option.equalsIgnoreCase("dynamic")) {
			return getCustomParameters();
		}
		else {
			return super.getParameters(null);
		}
	}	
}
