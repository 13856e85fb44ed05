/*
 * Parses one XML element at a time from text that arrives in chunks from an ICVSStringSupplier,
 * building a CVSXMLNode tree. readXMLNode keeps the open elements on a stack. Each start tag
 * becomes a child of the node on top and is pushed unless it is self-closing, each end tag pops
 * back to its match, and text or CDATA goes to the node on top. When the stack empties, the
 * finished root is returned and the text after it is pushed back into the supplier, so the next
 * call starts there. Comments and headers are skipped, and malformed input is logged to standard
 * error and partly skipped.
 */
package CVS.ExtensionsManager.XML;

import java.util.Stack;

public class CVSXMLNodeReader
{
	/**
	 * Markers recognised by readXMLNode; their lengths decide how much text must follow a '<'
	 * before the comment, header and CDATA checks can be made.
	 */
	public static final String COMMENT_BEGIN = "<!--";
	public static final String COMMENT_END = "-->";
	public static final String HEADER_BEGIN = "<?";
	public static final String HEADER_END = "?>";
	public static final String CDATA_BEGIN = "<![CDATA[";
	public static final String CDATA_END = "]]>";
	
	private ICVSStringSupplier supplier;
	/**
	 * Open elements, innermost on top; created lazily, reused, and cleared when a read starts and
	 * when it ends.
	 */
	private Stack<CVSXMLNode> stack;
	public CVSXMLNodeReader (ICVSStringSupplier supplier)
	{
		this.supplier = supplier;
		this.stack = null;
	}
	/**
	 * Shares the lock with readXMLNode, so it waits for a running read; afterwards readXMLNode
	 * returns null at once because the supplier is gone.
	 */
	public synchronized void release ()
	{
		if (this.stack != null)
		{
			this.stack.clear ();
			this.stack = null;
		}
		this.supplier = null;
	}
	/**
	 * Returns the reusable stack emptied, so nothing left from an earlier read leaks into this
	 * one.
	 */
	private Stack<CVSXMLNode> getStack ()
	{
		if (this.stack == null)
		{
			this.stack = new Stack<CVSXMLNode> ();
		}
		else
		{
			this.stack.clear ();
		}
		return this.stack;
	}
	/**
	 * Reads the next complete XML node from the string supplier.
	 * 
	 * @return  the parsed node, or <code>null</code> when no node could be read.
	 */
	public synchronized  CVSXMLNode readXMLNode ()
	{
		String str = null;
		ICVSStringSupplier supplier = this.supplier;
		Stack<CVSXMLNode> stack = this.getStack ();
		if (stack == null)
		{
			return null;
		}
		try
		{
			if (supplier == null) return null;
			
			// A null from the supplier means no more input; every later point that needs more text
			// and gets null clears the stack and returns null.
			str = supplier.popString ();
			if (str == null) return null;
			
			boolean strUpdated = false;
			CVSXMLNode node = null;
			int beginIndex;
			int endIndex;
			// tagIndex marks where scanning resumes; after each construct it points at that
			// construct's closing '>', so the next text slice starts with that '>' and has it
			// stripped below.
			int tagIndex = 0;
			boolean updateTagIndex;
			final int COMMENT_BEGIN_length = CVSXMLNodeReader.COMMENT_BEGIN.length ();
			final int COMMENT_END_length = CVSXMLNodeReader.COMMENT_END.length ();
			final int HEADER_BEGIN_length = CVSXMLNodeReader.HEADER_BEGIN.length ();
			final int HEADER_END_length = CVSXMLNodeReader.HEADER_END.length ();
			final int CDATA_BEGIN_length = CVSXMLNodeReader.CDATA_BEGIN.length ();
			final int CDATA_END_length = CVSXMLNodeReader.CDATA_END.length ();
			int nextTagBegginIndex;
			int equalIndex, quoteBeginIndex, quoteEndIndex;
			int index;
			int strLength;
			for (;;)
			{
				// Drops the consumed prefix once the string has grown or been reset, so str does
				// not keep every chunk read since the call began.
				if (strUpdated)
				{
					strUpdated = false;
					str = str.substring (tagIndex);
					tagIndex = 0;
				}
				String contentStr = "";
				// Collects text up to the next '<', pulling more chunks while none is found, so
				// text spread over several chunks is joined.
				for (;;)
				{
					beginIndex = str.indexOf ('<', tagIndex);
					if (beginIndex < 0)
					{
						contentStr += str.substring (tagIndex);
						tagIndex = 0;
						str = supplier.popString ();
						if (str == null)
						{
							stack.clear ();
							return null;
						}
					}
					else
					{
						break;
					}
				}
				contentStr += str.substring (tagIndex, beginIndex);
				if (contentStr.startsWith (">")) 
				{
					try
					{
						contentStr = contentStr.substring (1);
					}
					catch (Throwable thr)
					{
						contentStr = "";
					}
				}
				contentStr = contentStr.trim ();
				// Text before the root element, read with an empty stack, is discarded; inside an
				// element, each trimmed run between tags goes to setContent of the node on top.
				if ((contentStr.length () > 0) && (!stack.isEmpty ()))
				{
					CVSXMLNode parentNode = stack.peek ();
					parentNode.setContent (contentStr);
				}
				strLength = str.length ();
				// Reads more while the '<' is too close to the end for a marker check and no '>'
				// follows, so a marker split across chunks is still recognised; if str ends in
				// '<!-', four characters are needed and a chunk is appended.
				while (((beginIndex+COMMENT_BEGIN_length >= strLength) || (beginIndex+HEADER_BEGIN_length >= strLength) || (beginIndex+CDATA_BEGIN_length >= strLength)) && (str.indexOf ('>', beginIndex+1) < 0))
				{
					String popedStr = supplier.popString ();
					if (popedStr == null)
					{
						break;
					}
					str += popedStr;
					strLength = str.length ();
					strUpdated = true;
				}
				// An unclosed comment is read ahead until 65536 characters follow its '<'; then an
				// error is logged and scanning resumes just after '<!--'. On success tagIndex
				// lands on the final '>': for '<!--x-->' at 0, endIndex is 5 and tagIndex is 5+3-1
				// = 7.
				if (beginIndex+COMMENT_BEGIN_length < strLength && str.indexOf (CVSXMLNodeReader.COMMENT_BEGIN, beginIndex) == beginIndex)
				{
					updateTagIndex = true;
					while ((endIndex = str.indexOf (CVSXMLNodeReader.COMMENT_END, beginIndex+1)) < 0)
					{
						if (strLength-beginIndex <= 65536)
						{
							String readStr = supplier.popString ();
							if (readStr == null)
							{
								stack.clear ();
								return null;
							}
							str += readStr;
							strLength = str.length ();
							strUpdated = true;
						}
						else
						{
							updateTagIndex = false;
							tagIndex = beginIndex + COMMENT_BEGIN_length;
							endIndex = tagIndex - 1;
							strUpdated = true;
							CVSXMLNode lastNode = stack.isEmpty () ? null : stack.peek ();
							String messageStr = "XML parsing error - unclosed comment block in node:" + ((lastNode == null) ? null : lastNode.getName ());
							System.err.println (messageStr);
							break;
						}
					}
					if (updateTagIndex)
					{
						tagIndex = endIndex + COMMENT_END_length - 1;
					}
					// Continuing skips the empty-stack check at the bottom, so a comment never
					// ends a read.
					continue;
				}
				else if (beginIndex+HEADER_BEGIN_length < strLength && str.indexOf (CVSXMLNodeReader.HEADER_BEGIN, beginIndex) == beginIndex)
				{
					// While the header is unclosed, more text is read only if no later '<' exists;
					// otherwise an error is logged and scanning resumes at that '<'.
					updateTagIndex = true;
					while ((endIndex = str.indexOf (CVSXMLNodeReader.HEADER_END, beginIndex+1)) < 0)
					{
						if (str.indexOf ('<', beginIndex+1) < 0)
						{
							String readStr = supplier.popString ();
							if (readStr == null)
							{
								stack.clear ();
								return null;
							}
							str += readStr;
							strLength = str.length ();
							strUpdated = true;
						}
						else
						{
							updateTagIndex = false;
							tagIndex = str.indexOf ('<', beginIndex+1);
							endIndex = tagIndex - 1;
							strUpdated = true;
							CVSXMLNode lastNode = stack.isEmpty () ? null : stack.peek ();
							String messageStr = "XML parsing error - unclosed header block in node:" + ((lastNode == null) ? null : lastNode.getName ());
							System.err.println (messageStr);
							break;
						}
					}
					if (updateTagIndex)
					{
						tagIndex = endIndex + HEADER_END_length - 1;
					}
					continue;
				}
				else if (beginIndex+CDATA_BEGIN_length < strLength && str.indexOf (CVSXMLNodeReader.CDATA_BEGIN, beginIndex) == beginIndex)
				{
					// CDATA is read ahead up to 262144 characters; its raw text between the
					// markers is passed to setCData of the node on top.
					updateTagIndex = true;
					while ((endIndex = str.indexOf (CVSXMLNodeReader.CDATA_END, beginIndex+1)) < 0)
					{
						if (strLength-beginIndex <= 262144)
						{
							String readStr = supplier.popString ();
							if (readStr == null)
							{
								stack.clear ();
								return null;
							}
							str += readStr;
							strLength = str.length ();
							strUpdated = true;
						}
						else
						{
							updateTagIndex = false;
							tagIndex = str.indexOf ('<', beginIndex+1);
							if (tagIndex < 0)
							{
								tagIndex = beginIndex + CDATA_BEGIN_length;
							}
							endIndex = tagIndex - 1;
							strUpdated = true;
							CVSXMLNode lastNode = stack.isEmpty () ? null : stack.peek ();
							String messageStr = "XML parsing error - unclosed CDATA block in node:" + ((lastNode == null) ? null : lastNode.getName ());
							System.err.println (messageStr);
							break;
						}
					}
					if (updateTagIndex)
					{
						tagIndex = endIndex + CDATA_END_length - 1;
					}
					if (!stack.isEmpty ())
					{
						CVSXMLNode parentNode = stack.peek ();
						parentNode.setCData (str.substring (beginIndex + CDATA_BEGIN_length, endIndex));
					}
				}
				else
				{
					// A tag ends at the first '>' after its '<'; if no '>' exists yet but a later
					// '<' does, the tag is logged as unclosed and dropped.
					updateTagIndex = true;
					while ((endIndex = str.indexOf ('>', beginIndex+1)) < 0)
					{
						if (str.indexOf ('<', beginIndex+1) < 0)
						{
							String readStr = supplier.popString ();
							if (readStr == null)
							{
								stack.clear ();
								return null;
							}
							str += readStr;
							strLength = str.length ();
							strUpdated = true;
						}
						else
						{
							updateTagIndex = false;
							tagIndex = str.indexOf ('<', beginIndex+1);
							endIndex = tagIndex - 1;
							strUpdated = true;
							CVSXMLNode lastNode = stack.isEmpty () ? null : stack.peek ();
							String tagStr = str.substring (beginIndex, endIndex+1);
							String messageStr = "XML parsing error - unclosed tag in node:" + ((lastNode == null) ? null : lastNode.getName ()) + " :" + tagStr;
							System.err.println (messageStr);
							break;
						}
					}
					if (updateTagIndex)
					{
						tagIndex = endIndex;
						nextTagBegginIndex = str.indexOf ('<', beginIndex+1);
						if ((nextTagBegginIndex >= 0) && (nextTagBegginIndex < endIndex))
						{
							// a '<' inside the tag: parse from that later tag start
							beginIndex = nextTagBegginIndex;
						}
					}
					else
					{
						// An unclosed tag is skipped entirely and never ends the read.
						continue;
					}
					if ((beginIndex+2 < strLength) && (str.indexOf ("</", beginIndex) == beginIndex))
					{
						String nameStr = str.substring (beginIndex+2, endIndex).trim ();
						String errorMessageStr = "";
						// Pops until an element of that name is found; named elements passed over
						// stay unclosed and are listed in the logged error, and nameless ones are
						// dropped silently. With stack [a, b, c] and '</a>', c and b are popped,
						// 'c, b' is logged, and a is closed.
						for (;;)
						{
							node = stack.isEmpty () ? null : stack.pop ();
							if (node == null) break;
							else
							{
								if (node.getName () == null) continue;
								else if (node.getName ().equals (nameStr)) break;
								else
								{
									if (errorMessageStr.length () > 0) errorMessageStr += ", ";
									errorMessageStr += node.getName ();
								}
							}
						}
						if (errorMessageStr.length () > 0)
						{
							if (node == null)
							{
								errorMessageStr += "[END]";
							}
							String messageStr = "XML parsing error - unexpected end tag:" + nameStr + " : " + errorMessageStr;
							System.err.println (messageStr);
						}
						// No match emptied the stack, so clearWhenError finds no node and the read
						// returns null.
						if (node == null)
						{
							return clearWhenError (str);
						}
					}
					else
					{
						// The name ends at the first whitespace inside the tag, or else at '>'
						// with a trailing '/' excluded: '<br/>' gives index 3 and the name 'br'.
						index = -1;
						for (int i = beginIndex+1; i < str.length (); i++)
						{
							if (Character.isWhitespace (str.charAt (i)))
							{
								index = i;
								break;
							}
						}
						if (index < 0 || index > endIndex)
						{
							index = str.indexOf ('>', beginIndex+1);
							if (str.charAt (index-1) == '/')
							{
								index--;
							}
						}
						String nodeNameStr = str.substring (beginIndex+1, index);
						nodeNameStr = nodeNameStr.trim ();
						node = new CVSXMLNode (nodeNameStr);
						// Reads name="value" pairs; only double quotes delimit values, and the
						// loop stops at the first pair whose quotes are missing or past '>'. For
						// '<a x="1" y="2">', index starts at the space (2), the first pair is x=1,
						// and index moves to the quote at 7 before y is read.
						while ((equalIndex = str.indexOf ('=', index+1)) >= 0 && equalIndex <= endIndex)
						{
							quoteBeginIndex = str.indexOf ('"', equalIndex+1);
							if (quoteBeginIndex < 0 || quoteBeginIndex > endIndex)
								break;
							
							quoteEndIndex = str.indexOf ('"', quoteBeginIndex+1);
							if (quoteEndIndex < 0 || quoteEndIndex > endIndex)
								break;
								
							node.addAttribute (str.substring (index+1, equalIndex).trim (), str.substring (quoteBeginIndex+1, quoteEndIndex));
							index = quoteEndIndex;
						}
						
						CVSXMLNode parentNode = null;
						if (!stack.isEmpty ())
						{
							parentNode = stack.peek ();
							parentNode.addChildNode (node);
						}
						// Only a tag ending in '/>' stays closed; every other start tag is pushed
						// and becomes the parent of what follows.
						if (!str.substring (endIndex-1, endIndex+1).equals ("/>"))
						{
							stack.push (node);
						}
					}
				}
				// The root has just closed: everything after its '>' goes back to the supplier for
				// the next call, and the root is returned.
				if (stack.isEmpty ())
				{
					if (tagIndex < str.length () - 1)
					{
						supplier.pushString (str.substring (tagIndex+1));
					}
					stack.clear ();
					return node;
				}
			}
		}
		catch (Throwable thr)
		{
			// On any failure the partly built root is returned, after clearWhenError tries to skip
			// the rest of its text.
			CVSXMLNode returnNode = clearWhenError (str);
			System.runFinalization ();
			System.gc ();
			System.err.println ("read XML node: " + thr.getLocalizedMessage ());
			return returnNode;
		}
	}
	
	/**
	 * Empties the stack and returns its bottom node, the root being built, or null. If that root
	 * has children, input is consumed through its end tag so the next read starts after it.
	 * Between chunks, only the last name-length-plus-two characters are kept, enough to find an
	 * end tag split across chunks.
	 */
	private CVSXMLNode clearWhenError (String str)
	{
		if (this.stack == null)
			return null;
		
		CVSXMLNode bottomNode = null;
		try
		{
			while (!stack.isEmpty ()) 
			{
				bottomNode = stack.pop ();
			}
		}
		catch (Throwable thr)
		{
			System.err.println ("read XML node - get bottom node: " + thr.getLocalizedMessage ());
		}
		stack.clear ();
		
		try
		{
			if ((bottomNode != null) && (bottomNode.getChildrenNodes ().size () > 0))
			{
				// search bottom closed node in string. If it is not exists use more string data
				String bottomStr = "</" + bottomNode.getName ();
				String suppliedStr;
				int beginIndex = -1;
				while ((beginIndex = str.indexOf (bottomStr)) < 0)
				{
					str = str.substring (Math.max (0, str.length () - bottomStr.length ()));
					suppliedStr = supplier.popString ();
					if (suppliedStr == null) break;
						
					str += suppliedStr;
				}
				if (beginIndex >= 0)
				{
					str = str.substring (beginIndex);
					int endIndex = -1;
					while ((endIndex = str.indexOf (">")) < 0)
					{
						suppliedStr = supplier.popString ();
						if (suppliedStr == null) break;
					
						// Once the end tag's start is found, each later chunk replaces str, so
						// only the '>' inside that chunk is searched.
						str = suppliedStr;
					}
					if (endIndex >= 0)
					{
						str = str.substring (endIndex+1);
						supplier.pushString (str);
					}
				}
			}
		}
		catch (Throwable thr)
		{
			System.err.println ("read XML node - clear socket: " + thr.getLocalizedMessage ());
		}
		return bottomNode;
	}
}
