package CVS.ExtensionsManager.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes one XML file by path, holding the XMLFileAccessMonitor lock for that name
 * around each load and save.
 */
public class CVSXMLFile {

	/**
	 * The "File.separator"
	 *
	 */
	public static final String SEPARATOR = File.separator;

	// the file name
	private String nameStr;

	/**
	 * constructs a CVSXMLFile
	 * @param nameStr the file name
	 */
	public CVSXMLFile(String nameStr) {
		this.nameStr = nameStr;
	}

	/**
	 * loads the CVSXMLNode for the file
	 * @return the loaded XML node, or null if the file doesn't exist or can't be read or parsed
	 */
	public CVSXMLNode loadXMLNode() {

		XMLFileAccessMonitor xmlFileMonitor = XMLFileAccessMonitor.getInstance();
		// Every failure below is caught, so the unlock at the end is always reached. A thread
		// interrupted while waiting for the file reads nothing.
		if (!xmlFileMonitor.lockFile(nameStr))
			return null;

		CVSXMLNode node = null;

		try {
			File file = new File(nameStr);
			if (file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				try {
					CVSStreamXMLNodeReader nodeReader = new CVSStreamXMLNodeReader(inputStream);
					// Only the first node in the file is read, and it is taken as the root.
					node = nodeReader.readNextXMLNode();
					nodeReader.release();
				}
				catch(Throwable e) {
				}
				// The stream is closed even when parsing fails; the node then stays null.
				inputStream.close();
			}
		}
		catch(Throwable e) {
		}
		xmlFileMonitor.unlockFile(nameStr);
		return node;
	}

	/**
	 * saves an XML node into the file (the file will be overwritten even if it exists). If the node specified is null, an
	 * empty file will be created.
	 * Method does not insert tabs.
	 * @param node the root node to be saved to the file
	 * @return false when the file could not be written whole
	 */
	public boolean saveXMLNode(CVSXMLNode node) {
		return saveXMLNode(node, false);
	}


	/**
	 * saves an XML node into the file (the file will be overwritten even if it exists). If the node specified is null, an
	 * empty file will be created.
	 * @param node the root node to be saved to the file
	 * @param insertTabs should we(true) or should we not(false) insert tabs in the output
	 * @return false when the file could not be written whole
	 */
	public boolean saveXMLNode(CVSXMLNode node, boolean insertTabs) {
		
		boolean haveToTryAgain = false;
		boolean saved = false;

		XMLFileAccessMonitor xmlFileMonitor = XMLFileAccessMonitor.getInstance();
		if (!xmlFileMonitor.lockFile(nameStr))
			return false;


		File file = null;
		try {
			file = new File(nameStr);

			// make a read-only file writable before overwriting it
			if (file.exists() && !file.canWrite()) {
				// On Windows the read-only attribute is cleared with attrib; elsewhere the owner
				// gets write permission. Failures here are ignored, and opening the file below may
				// then fail.
				if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
					Process process = Runtime.getRuntime().exec("attrib -r \""+file.getAbsolutePath()+"\"");
					process.waitFor();
				}  else {
					Process process = Runtime.getRuntime().exec(new String[] {"chmod", "u+w", file.getAbsolutePath()});
					process.waitFor();
				}
			}

			String parentStr = file.getParent();

			// Missing parent directories are created so that the output stream can create the
			// file.
			if (parentStr != null) {
				File parent = new File(parentStr);
				parent.mkdirs();
			}
		}
		catch(Throwable e) {
		}

		try {
			// Opening truncates any existing file, so a null node leaves an empty file. A write or
			// close error leaves saved false.
			FileOutputStream outputStream = new FileOutputStream(nameStr);
			try {
				// With insertTabs the node's own writer is used, indenting each child level by
				// five spaces; otherwise CVSXMLNodeWriter does the formatting.
				if(insertTabs) {
					CVSStreamXMLNodeWriter nodeWriter = new CVSStreamXMLNodeWriter(outputStream);
					if (node != null) {
						node.writeToStringReceiver(nodeWriter);
					}
					nodeWriter.release();
				}
				else {
					CVSStreamXMLNodeWriter nodeWriter = new CVSStreamXMLNodeWriter(outputStream);
					if (node != null) {
						nodeWriter.writeXMLNode(node);
					}
					nodeWriter.release();
				}
				saved = true;
			}
			catch(IOException e) {
			}
			catch(Throwable e) {
			}
			outputStream.close();
		}
		catch(Throwable e) {
			saved = false;
		}
		// Always reached, because every failure above is caught.
		xmlFileMonitor.unlockFile(nameStr);

		if (haveToTryAgain) {
			return saveXMLNode(node, insertTabs);
		}
		return saved;
	}

	/**
	 * deletes the file
	 */
	public void delete() {

		try {
			File file = new File(nameStr);
			// This runs without taking the file lock, and the delete result is ignored.
			file.delete();
		}
		catch(Throwable e) {
		}
	}

	/**
	 * tests if the file exists
	 * @return a boolean saying if the file exists
	 */
	public boolean exists() {

		File file = new File(nameStr);
		return file.exists();
	}

	/**
	 * checks if the file can be read
	 * @return a boolean saying if the file can be read.Returns false if the file doesn't exist
	 */
	public boolean canRead() {

		File file = new File(nameStr);
		return file.canRead();
	}

	/**
	 * checks if the file can be written
	 * @return a boolean saying if the file can be written. Returns false if the file doesn't exist
	 */
	public boolean canWrite() {

		File file = new File(nameStr);
		return file.canWrite();
	}
}
