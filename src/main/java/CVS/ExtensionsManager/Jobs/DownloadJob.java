/*
 * Downloads every file of an add-in into its cache folder, optionally first downloading a missing
 * dependency add-in through a nested job that shares the same GUI and executor. getJobLength must
 * run before doJob: it asks CacheUtility for the total size, adds the dependency's size and stores
 * the result in jobsize, which doJob treats as a failure when negative. doJob skips files already
 * cached while still counting their length as progress, and calls downloadFile for the rest, which
 * streams to a temporary file, checks its size against the server, then copies it to the final
 * name.
 */
package CVS.ExtensionsManager.Jobs;

import CVS.ExtensionsManager.AddIn;
import CVS.ExtensionsManager.AddInFile;
import CVS.ExtensionsManager.CacheUtility;
import CVS.ExtensionsManager.Dependency;
import CVS.ExtensionsManager.ExtensionsAPI;
import CVS.ExtensionsManager.ExtensionsManager;
import CVS.ExtensionsManager.LoggingUtility;
import CVS.ExtensionsManager.Platform.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

public class DownloadJob implements IJob{
	private AddIn addin;
	private IJobExecutorGUI gui;
	/**
	 * Both flags are written by cancel from another thread and polled by the download loops, hence
	 * volatile; stop ends the byte-copy loops, canceled ends the file loop.
	 */
	private volatile boolean canceled = false;
	/**
	 * When false, getJobLength and doJob ignore the add-in's dependency entirely.
	 */
	private boolean withDepends = true;
	private volatile boolean stop = false;
	
	/**
	 * Constructor.
	 * @param addin
	 */
	public DownloadJob(AddIn addin) {
		super();
		setAddIn(addin);
	}
	
	public DownloadJob(AddIn addin, boolean withDepends) {
		super();
		setAddIn(addin);
		this.withDepends = withDepends;
	}

	public void setAddIn(AddIn addin) {
		this.addin = addin;
	}
	
	public AddIn getAddIn() {
		return addin;
	}
	
	
	/**
	 * Not used here.
	 */
	public void setRollbackAddIn(AddIn addin){
		// for the download job, not used
	}
	
	/**
	 * Stays -1 until getJobLength runs; doJob fails immediately while it is negative.
	 */
	private int jobsize = -1;
	
	/**
	 * Adds the dependency's length only when it is neither installed nor unowned; a nested job
	 * with dependencies enabled computes it, so the chain recurses. Example: own files 500 and a
	 * missing dependency of 200 give 700; a dependency whose add-in cannot be found makes the
	 * whole result -1.
	 */
	public int getJobLength() {
		if(addin == null){
			jobsize = -1;
			return -1;
		}
		
		operationStarted(ExtensionsManager.OP_SERVER_CONNECT, "Checking file " + addin.toString() + " on server ...");
		int total = CacheUtility.getTotalJobLength(addin);
		jobsize = total;
		operationStopped(ExtensionsManager.OP_SERVER_CONNECT, "Checking file " + addin.toString() + " on server ...");
		if(withDepends) {
			Dependency depends = addin.getDependency();
			if(depends == null){
				jobsize = total;
				return total;
			}
			
			if(!Platform.isInstalledDependency(depends)){
				if(depends.getOwner() != null){
					AddIn dependencyAddin = ExtensionsAPI.get().getDependencyAddIn(depends);
					if(dependencyAddin == null){
						LoggingUtility.getInstance().LOGGER.log(Level.SEVERE , "NULL dependency for " + addin.toString());
						jobsize = -1;
						return -1;
					}

					DownloadJob dl = new DownloadJob(dependencyAddin);
					jobsize = total + dl.getJobLength();
					return jobsize;
				} else {
					jobsize = total;
					return total;
				}
			} else {
				jobsize = total;
				return total;
			}
		}
		
		// Dependencies not included
		jobsize = total;
		return total;
	}
	
	/* (non-Javadoc)
	 * @see CVS.ExtensionsManager.Jobs.IJob#doJob(CVS.ExtensionsManager.Jobs.JobExecutor)
	 */
	public void doJob(JobExecutor executor) {
		if(addin == null){
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
					"NULL addin");
			return;
		}
		
		if(executor == null){
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
					"NULL JobExecutor");
			return;
		}
		
		if(jobsize < 0){ // could not read file length.
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
					"Could not get size for addin (" + addin.toString() + ") - server did not respond.");
			operationFailed(ExtensionsManager.OP_DOWNLOAD, "Download error for addin " + addin.toString() + ". Server not responding.");
			return;
		}
		
		boolean done = true;
		// No return here: dependency handling still runs, but the file loop's !canceled condition
		// skips every file.
		if (canceled) {
			LoggingUtility.getInstance().LOGGER.log(Level.INFO,
					"Download job canceled");
			operationStopped(ExtensionsManager.OP_DOWNLOAD, "Download job canceled");
		}
		if(withDepends) {
			Dependency depends = addin.getDependency();
			if (depends != null) {
				LoggingUtility.getInstance().LOGGER.log(Level.INFO, "Addin "
						+ addin.toString() + " has dependecy: "
						+ depends.toString());
				if (!Platform.isInstalledDependency(depends)) {
					LoggingUtility.getInstance().LOGGER.log(Level.INFO,
							"Dependency " + depends.toString()
									+ " is not installed.");
					// A dependency without an owner cannot be fetched by this job, so the download
					// fails with the dependency's own error message or a default one.
					if (depends.getOwner() == null) {
						LoggingUtility.getInstance().LOGGER
								.log(Level.INFO,
										"Dependency "
												+ depends.toString()
												+ " is not provided by us, user must install manually.");
						String errStr = "";
						if(depends.getErrorMessage() != null) {
							errStr = " Error string is: " + System.getProperty("line.separator") + depends.getErrorMessage();
						}
						LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "[InstallJob for " + addin.toString() + "]" 
								+ System.getProperty("line.separator") 
								+ " Dependency " + depends.toString()
								+ " is not provided by us, user must install manually." + errStr);
						String reason = depends.getErrorMessage();
						if(reason == null){
							reason = "Dependency " + depends.toString() + " was not found.";
						}
						operationFailed(ExtensionsManager.OP_DOWNLOAD, reason );
						return;
					} else {
						AddIn dependencyAddin = ExtensionsAPI.get()
								.getDependencyAddIn(depends);
						if(dependencyAddin == null){
							LoggingUtility.getInstance().LOGGER.log(Level.SEVERE , "NULL dependency for " + addin.toString());
							operationFailed(ExtensionsManager.OP_DOWNLOAD, "NULL depenency for " + addin.getName() + " " + addin.getId());
							return ;
						}
						// The dependency inherits the runtime of the add-in that needs it.
						dependencyAddin.setRuntime(addin.getRuntime());
						if (dependencyAddin != null) {
							// The nested job shares the GUI and executor, so its progress adds to
							// the same running total.
							DownloadJob dlJob = new DownloadJob(dependencyAddin);
							dlJob.attachGUI(gui);
							dlJob.getJobLength();		// doJob needs the length
							dlJob.doJob(executor);
							// Success is judged by whether the dependency is now in the cache, not
							// by any result from the nested job; a miss sets done to false, so no
							// file of this add-in is downloaded.
							if (!CacheUtility.isAddinInCache(dependencyAddin)) {
								done = false;
								operationFailed(ExtensionsManager.OP_DOWNLOAD,
										"Dependency "
												+ dependencyAddin.toString()
												+ " could not be downloaded");
								LoggingUtility.getInstance().LOGGER
										.log(Level.SEVERE,
												"Dependency "
														+ dependencyAddin
																.toString()
														+ " could not be downloaded");
							}
						}
					}
				} else {
					LoggingUtility.getInstance().LOGGER.log(Level.INFO,
							"Dependency " + depends.toString()
									+ " is already installed");
				}
			}
		}
		operationStarted(ExtensionsManager.OP_DOWNLOAD, "Downloading " + addin.toString());
		// Stops at the first failed file or once canceled.
		for (int i = 0; i < addin.getFileNo() && !canceled && done ; i++) {
			AddInFile addInFile = addin.getFileAt(i);
			String path = (CacheUtility.getDownloadFolderPath(addin)) + File.separator
			+ addInFile.getFileName();
			int size = 0;
			if(canceled) {
				break;
			}
			File file = new File(path);
			if(!CacheUtility.isFileInCache(file)){
				int s = downloadFile(i, addin, gui , executor);
				// Positive counts are added; zero or negative results, including -1 errors and
				// DOWNLOAD_CANCELED, replace size so the check below sees them.
				if(s > 0) {
					size += s;
				} else {
					size = s;
				}
				if(size != CacheUtility.DOWNLOAD_CANCELED){ // A canceled download leaves "done" unchanged
					done = size >= 0;
				}
			} else {
				// Already cached files still advance the executor by their length so progress can
				// reach the total from getJobLength.
				size += (int) file.length();
				executor.addProgress((int) file.length());
			}
			// A failed file reports an error and ends the loop through the done condition.
			if(!done) {
				operationFailed(ExtensionsManager.OP_DOWNLOAD, "Download error for file " + addInFile.getFileName() + " of " + addin.getName() + ".");
				LoggingUtility.getInstance().LOGGER
				.log(Level.SEVERE,
						"Download error for file "
								+ addInFile.getFileName()
								+ " of "
								+ addin.getName() + ".");
			}
		}
		operationStopped(ExtensionsManager.OP_DOWNLOAD, "Download Finished for " + addin.toString());
	}

	/**
	 * Synchronized with the other state accessors; the helpers below null-check gui because
	 * detachGUI may clear it.
	 */
	public synchronized void attachGUI(IJobExecutorGUI gui) {
		this.gui = gui;
	}
	
	public synchronized void detachGUI() {
		this.gui = null;
	}

	public synchronized boolean canBeCanceled() {
		return true;
	}

	public synchronized boolean canceled() {
		return canceled;
	}
	
	/**
	 * Only takes effect when an add-in is set; sets stop for the running copy loop and canceled
	 * for the file loop.
	 */
	public synchronized void cancel() {
		if(canBeCanceled()) {
			if(addin != null){
				stop = true; // stop the while inside the file downloader.
				canceled = true;
			}
		}
	}
	
	/**
	 * Returns the byte count of the downloaded or matching existing file, -1 on any error, or
	 * DOWNLOAD_CANCELED when cancellation is seen before or during the transfer. Data goes to a
	 * temporary file first, its size is checked against the server, and only then is it copied to
	 * the final path.
	 */
	private int downloadFile(int addInFileIndex ,AddIn addin ,IJobExecutorGUI gui, JobExecutor executor){
		if(addin == null || addInFileIndex >= addin.getFileNo() || addInFileIndex < 0) {
			if(addin == null){
				LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
						"Download - addin is null");
				if(gui != null) {
					gui.operationFailed(ExtensionsManager.OP_DOWNLOAD, "AddIn is null");
				}
			} else {
				LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
				"Download - addin file index is incorrect");
				if(gui != null) {
					gui.operationFailed(ExtensionsManager.OP_DOWNLOAD, "AddIn file index is incorrect.");
				}
			}
			return -1;
		}
		
		if(executor == null){
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
					"NULL JobExecutor");
			return -1;
		}
		
		// A cancel seen before any work reports -1 progress to the executor and returns without
		// touching files.
		if(canceled || stop){
			executor.addProgress(-1);
			if(gui != null) {
				gui.operationFailed(ExtensionsManager.OP_DOWNLOAD, "Download canceled");
			}
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
					"Download canceled for addin: " + addin.toString());
			return CacheUtility.DOWNLOAD_CANCELED;
		}
		stop = false;
		AddInFile addInFile = addin.getFileAt(addInFileIndex);
		String downloadDir = CacheUtility.getDownloadFolderPath(addin);
		String path = downloadDir + File.separator
				+ addInFile.getFileName();
		
		LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "Addin download directory path: " + downloadDir);
		// The temp name swaps the last extension for .tmp: "core.jar" becomes "core.tmp", and a
		// name without a dot just gains ".tmp".
		String tempFileName = addInFile.getFileName();
		int index = -1;
		if((index = tempFileName.lastIndexOf('.')) >= 0){
			tempFileName = tempFileName.substring(0,index);
		}
		tempFileName += ".tmp";
		String tempPath = downloadDir + File.separator
				+ tempFileName;
		
		// Both paths must resolve under the download folder, so a file name containing separators
		// or ".." that escapes it is refused before anything is created.
		if (!isInsideFolder(downloadDir, path) || !isInsideFolder(downloadDir, tempPath)) {
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
					"Download - file name " + addInFile.getFileName()
							+ " resolves outside the download directory for addin: " + addin.toString());
			if(gui != null) {
				gui.operationFailed(ExtensionsManager.OP_DOWNLOAD, "AddIn file name is incorrect.");
			}
			return -1;
		}
		
		try {
			File dir = new File(downloadDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			LoggingUtility.getInstance().LOGGER
					.log(Level.SEVERE, "", e);
			return -1;
		}
		File temp = new File(tempPath);
		if (temp.exists()) {
			temp.delete();
		}
		try {
			File file = new File(path);
			// An existing final file whose size equals the server's is returned as is without
			// downloading; a mismatch deletes it. An IOException here is only logged and the
			// download proceeds, while a malformed URL fails with -1.
			if (file.exists()) {
				long size = file.length();
				URL url = new URL(addInFile.getDownloadURL());
				long sizeAtURL = CacheUtility.getSizeAtUrl(url);
				if (size == sizeAtURL) {
					return (int) sizeAtURL;
				} else {
					file.delete();
				}
			}
		} catch (MalformedURLException e) {
			LoggingUtility.getInstance().LOGGER
					.log(Level.SEVERE, "", e);
			return -1;
		} catch (IOException e) {
			LoggingUtility.getInstance().LOGGER
					.log(Level.SEVERE, "", e);
		}
		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			URL url = new URL(addInFile.getDownloadURL());
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(ExtensionsAPI.CONNECTION_TIMEOUT);
			conn.setRequestProperty("connection", "close");

			// The expected size is fetched separately and used after the transfer to verify the
			// temp file.
			int sizeAtURL = CacheUtility.getSizeAtUrl(url);
			int read = 0;
			int count;
			LoggingUtility.getInstance().LOGGER.log(Level.INFO,
					"Downloading: " + addInFile.getFileName() + " of "
							+ addin.toString());

			bin = new BufferedInputStream(conn.getInputStream());
			fos = new FileOutputStream(tempPath);
			bout = new BufferedOutputStream(fos, 1024);
			byte[] data = new byte[1024];
			// The first chunk is read and reported before the loop; each pass writes the previous
			// chunk, then reads and reports the next until end of stream or cancel.
			count = bin.read(data, 0, 1024);
			read += count;
			executor.addProgress(count);
			while (count >= 0 && !stop) {
				bout.write(data, 0, count);
				count = bin.read(data, 0, 1024);
				if (count >= 0) {
					read += count;
				}
				if (count >= 0) {
					executor.addProgress(count);
				}
			}
			bout.close();
			bin.close();

			File file = new File(tempPath);
			if (file.exists()) {
				// A cancel during transfer is reported here, after the streams are closed, instead
				// of promoting the partial temp file.
				if(stop){
					executor.addProgress(-1);
					if(gui != null) {
						gui.operationFailed(ExtensionsManager.OP_DOWNLOAD, "Download canceled");
					}
					LoggingUtility.getInstance().LOGGER.log(Level.SEVERE,
							"Download canceled for addin: " + addin.toString());
					return CacheUtility.DOWNLOAD_CANCELED;
				}
				long filesize = file.length();
				// Example: the server reports 2048 bytes but 1500 arrived, so the temp file is
				// deleted and -1 returned.
				if (filesize != sizeAtURL) {
					file.delete();
					return -1;
				}
				LoggingUtility.getInstance().LOGGER
						.log(Level.INFO,
								"Download finished sucessfully for file "
										+ addInFile.getFileName()
										+ " of "
										+ addin.getName() + ".");
			}
		} catch (Exception e) {
			// Exact class comparison: only those two exception types get specific log messages,
			// subclasses fall to the generic one; every path returns -1.
			if(e.getClass().equals(ConnectException.class)) {
				LoggingUtility.getInstance().LOGGER
				.log(Level.SEVERE, "ConnectException while connecting to address: " + addInFile.getDownloadURL(), e);
			} else if(e.getClass().equals(SocketTimeoutException.class)) {
				LoggingUtility.getInstance().LOGGER
				.log(Level.SEVERE, "SocketTimeoutException while connecting to address: " + addInFile.getDownloadURL(), e);
				
			} else {
				LoggingUtility.getInstance().LOGGER
								.log(Level.SEVERE, "", e);
			}
			return -1;
		} finally {
			try {
				// Closing again after the normal close is harmless for these streams and covers
				// the exception path.
				if (bout != null) {
					bout.close();
				}
				if (bin != null) {
					bin.close();
				}
			} catch (IOException e) {
				LoggingUtility.getInstance().LOGGER
						.log(Level.SEVERE, "", e);
			}
		}
		// Second stage copies the verified temp file to the final path; file_size stays -1 if the
		// temp file is missing or the copy throws.
		int file_size = -1;
		bin = null;
		bout = null;
		fis = null;
		fos = null;
		if (temp.exists()) {
			try {
				fis = new FileInputStream(temp);
				bin = new BufferedInputStream(fis);
				fos = new FileOutputStream(path);
				bout = new BufferedOutputStream(fos, 1024);

				byte[] data = new byte[1024];
				int count = bin.read(data, 0, 1024);
				while (count >= 0 && !stop) {
					bout.write(data, 0, count);
					count = bin.read(data, 0, 1024);
				}
				file_size = (int) temp.length();
				bout.close();
				bin.close();
			} catch (IOException e) {
				LoggingUtility.getInstance().LOGGER
						.log(Level.SEVERE, "", e);
			} finally {
				try {
					if (bout != null) {
						bout.close();
					}
					if (bin != null) {
						bin.close();
					}
				} catch (IOException e) {
					LoggingUtility.getInstance().LOGGER
							.log(Level.SEVERE, "", e);
				}
			}
			// The temp file is removed whether or not the copy succeeded.
			temp.delete();
		}
		return file_size;
	} 
	
	/**
	 * Compares canonical paths so ".." and symbolic links are resolved; appending a separator
	 * keeps a sibling such as /cache/addin2 from matching base /cache/addin. Resolution errors
	 * count as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			LoggingUtility.getInstance().LOGGER.log(Level.SEVERE, "", e);
			return false;
		}
	}
	
	// Some convenience functions 
	
	private void operationStarted(int opId, String message){
		if(gui != null) {
			gui.operationStarted(opId, message);
		}
	}
	
	private void operationFailed(int opId, String message){
		if(gui != null) {
			gui.operationFailed(opId, message);
		}
	}
	
	private void operationStopped(int opId, String message){
		if(gui != null) {
			gui.operationStopped(opId, message);
		}
	}
}
