/*
 * Describes one downloadable file of an add-in: its URL, local file name, installer flags and a
 * back-reference to its owning add-in. Both constructors turn on silent install, silent uninstall
 * and execute-after-download-all, while regsvr32 stays false. The one-argument constructor derives
 * the file name from the URL.
 */
package CVS.ExtensionsManager;

public class AddInFile {
	
	private String downloadURL;
	private String fileName;
	private boolean executeAfterDownloadAll;
	private boolean regsvr32;
	private String winuninst;
	private boolean instSilentMode=false;
	public void setInstSilentMode(boolean mode) {
		this.instSilentMode=mode;
	}
	public boolean isInstSilentMode() {
		return instSilentMode;
	}
	private boolean uninstSilentMode=false;
	private AddIn parent;
	
	public void setUninstSilentMode(boolean mode) {
		this.uninstSilentMode=mode;
	}
	public boolean isUninstSilentMode() {
		return uninstSilentMode;
	}
	/**
	 * The owning add-in is only set through setParent; no constructor fills it.
	 */
	public AddIn getParent() {
		return parent;
	}
	public void setParent(AddIn parent) {
		this.parent = parent;
	}
	public String getWinuninst() {
		return winuninst;
	}
	public void setWinuninst(String winuninst) {
		this.winuninst = winuninst;
	}
	public AddInFile() {
		this.setDownloadURL(null);
		this.setFileName(null);
		setInstSilentMode(true);
		setUninstSilentMode(true);
		setExecuteAfterDownloadAll(true);
	}
	/**
	 * The file name is the text after the last '/': "a/b/setup.exe" gives "setup.exe". A URL with
	 * no slash is used whole, because lastIndexOf returns -1 and the substring starts at 0. A null
	 * URL throws NullPointerException.
	 */
	public AddInFile(String downloadURL) {
		this(downloadURL,extractFileName(downloadURL));
	}
	
	public AddInFile(String downloadURL, String fileName) {

		this.setDownloadURL(downloadURL);
		this.setFileName(fileName);
		setInstSilentMode(true);
		setUninstSilentMode(true);
		setExecuteAfterDownloadAll(true);
	}
	public String getDownloadURL() {
		return downloadURL;
	}
	public void setDownloadURL(String downloadURL) {		
		this.downloadURL = downloadURL;	
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName=fileName;
	}	
	public boolean isRegsvr32() {
		return regsvr32;
	}
	public void setRegsvr32(boolean regsvr32) {
		this.regsvr32=regsvr32;
	}
	public boolean isExecuteAfterDownloadAll() {
		return executeAfterDownloadAll;
	}
	public void setExecuteAfterDownloadAll(boolean executeAfterDownloadAll) {
		this.executeAfterDownloadAll = executeAfterDownloadAll;
	}
	
	private static String extractFileName(String urlString) {
		return urlString.substring(urlString.lastIndexOf('/')+1);
	}
}
