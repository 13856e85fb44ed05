package CVS.ExtensionsManager.XML;

import java.io.IOException;
import java.io.InputStream;

/**
 * Feeds stream text to CVSXMLNodeReader in chunks of up to 1024 bytes, with room for one
 * pushed-back string.
 */
public class CVSStreamXMLNodeReader implements ICVSStringSupplier {

	// the maximum bytes read in one time
	private static final int MAXBYTES = 1024;

	private String str = null;

	// the input stream
	private InputStream inStream;

	private CVSXMLNodeReader nodeReader;

	private byte[] readBuffer;


	/**
	 * constructs a CVSStreamXMLNodeReader. It reads String data from a given InputStream
	 * @param inStream the InputStream to be read from
	 */
	public CVSStreamXMLNodeReader(InputStream inStream) {
		
		this.inStream = inStream;
		nodeReader = new CVSXMLNodeReader(this);
		readBuffer = new byte[MAXBYTES];
	}

	/**
	 * releases the used resources
	 */
	public void release() {

		nodeReader.release();
		inStream = null;
	}

	/**
	 * gets the used InputStream
	 * @return the InputStream
	 */
	public InputStream getInStream() {
		return inStream;
	}

	/**
	 * reads the next CVSXMLNode from the used InputStream
	 * @return the parsed CVSXMLNode, null if there is no more XML data in the stream
	 */
	public CVSXMLNode readNextXMLNode() {
		return (nodeReader == null) ? null : nodeReader.readXMLNode();
	}


	/**
	 * returns a string to be parsed
	 * @return a String
	 */
	public String popString() {
		String readStr = null;

		if (inStream == null)
			return null;

		// A pushed-back string is handed out before anything more is read, and only one is held: a
		// second pushString replaces the first.
		if (str != null) {
			readStr = str;
		}
		else {
			try
			{
				int nrBytes = inStream.read(readBuffer);
				// End of stream (-1) and read errors both leave null, which ends parsing.
				if (nrBytes >= 0)
					readStr = new String(readBuffer, 0, nrBytes);
			}
			catch(IOException e) {
			}
		}
		str = null;
		return readStr;
	}

	/**
	 * pushes back a string to be parsed
	 * @param str a String
	 */
	public void pushString(String str) {
		this.str = str;
	}

}
