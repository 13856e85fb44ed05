package CVS.ExtensionsManager.XML;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the formatted XML text straight to the output stream as each piece is produced.
 */
public class CVSStreamXMLNodeWriter implements ICVSStringReceiver {

	// the OutputStream, where the XML data will be written to
	private OutputStream outStream;
	
	// the CVSXMLNodeWriter to format the node
	private CVSXMLNodeWriter nodeWriter;

	
	/**
	 * creates a stream XML node writer. It sets the corresponding OutputStream
	 * @param outStream the OutputStream, where the XML data will be written to
	 */
	public CVSStreamXMLNodeWriter(OutputStream outStream) {
	
		this.outStream = outStream;
		nodeWriter = new CVSXMLNodeWriter(this);
	}

	
	/**
	 * releases the used resources
	 */
	public void release() {

		nodeWriter.release();
		outStream = null;
	}
	
	/**
	 * gets the used OutputStream
	 * @return the OutputStream
	 */
	public OutputStream getOutStream() {
		return outStream;
	}


	/**
	 * writes a CVSXMLNode
	 * @param node the CVSXMLNode
	 */
	public void writeXMLNode(CVSXMLNode node) throws IOException {
		nodeWriter.writeXMLNode(node);
	}
	
	/**
	 * pushes back a string to be written
	 * @param str a String
	 */
	public void pushString(String str) throws IOException {
		
		 // After release the stream is null, and further strings are dropped without error.
		 if (outStream != null) { 
			 // Text is encoded with the platform default charset.
			 outStream.write(str.getBytes());
		 }
	}
	
}
