/*
 * Parses one element from a whole string by handing it to a CVSXMLNodeReader through a supplier
 * that holds a single chunk.
 */
package CVS.ExtensionsManager.XML;

public class CVSXMLParser
{
	/**
	 * Holds at most one string; popString gives it once and then null, so the reader sees the text
	 * as one chunk followed by end of input.
	 */
	private class StringSupplier implements ICVSStringSupplier 
	{
		private String str;
		public String popString ()
		{
			String toReturnStr = str;
			str = null;
			return toReturnStr;
		}
		public void pushString (String str)
		{
			this.str = str;
		}
	}
	private CVSXMLNodeReader nodeReader;
	private StringSupplier stringSupplier = new StringSupplier ();
	public CVSXMLParser ()
	{
		nodeReader = new CVSXMLNodeReader (stringSupplier);
	}
	public void release ()
	{
		this.nodeReader.release ();
	}
	/**
	 * Text after the first element is pushed back by the reader and then overwritten by the next
	 * call, so only the first element of each string is returned.
	 */
	public synchronized CVSXMLNode parseNode (String str)
	{
		stringSupplier.pushString (str);
		return nodeReader.readXMLNode ();
	}
}
