package CVS.ExtensionsManager.XML;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Feeds stream text to CVSXMLNodeReader in chunks of up to 1024 characters, with room for one
 * pushed-back string.
 */
public class CVSStreamXMLNodeReader implements ICVSStringSupplier {

	// the maximum characters read in one time
	private static final int MAXBYTES = 1024;

	private String str = null;

	// the input stream
	private InputStream inStream;

	// decodes the stream, so a character whose bytes span two reads stays whole
	private Reader inReader;

	private CVSXMLNodeReader nodeReader;

	private char[] readBuffer;


	/**
	 * constructs a CVSStreamXMLNodeReader. It reads String data from a given InputStream
	 * @param inStream the InputStream to be read from
	 */
	public CVSStreamXMLNodeReader(InputStream inStream) {
		
		this.inStream = inStream;
		inReader = new InputStreamReader(inStream);
		nodeReader = new CVSXMLNodeReader(this);
		readBuffer = new char[MAXBYTES];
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
				int nrChars = inReader.read(readBuffer);
				// End of stream (-1) and read errors both leave null, which ends parsing; a read
				// error is reported.
				if (nrChars >= 0)
					readStr = new String(readBuffer, 0, nrChars);
			}
			catch(IOException e) {
				System.err.println("read XML stream: " + e.getLocalizedMessage());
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
