/*
 * Serialises a CVSXMLNode tree as XML text through an ICVSStringReceiver, one tag per line.
 * writeXMLNode recurses over the children in order. For each element it writes the start tag with
 * its attributes, then any CDATA, then any content text, then the children and the end tag; an
 * element with none of these is written as a self-closing tag. An IOException from the receiver
 * reaches the caller, and release detaches the receiver so later writes do nothing.
 */
package CVS.ExtensionsManager.XML;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CVSXMLNodeWriter
{
	private ICVSStringReceiver receiver;
	public CVSXMLNodeWriter (ICVSStringReceiver receiver)
	{
		this.receiver = receiver;
	}
	public void release ()
	{
		this.receiver = null;
	}
	/**
	 * Does nothing after release or when built with a null receiver.
	 */
	public void writeXMLNode (CVSXMLNode node) throws IOException
	{
		if (this.receiver == null) return;
		
		writeXMLNode (node, this.receiver);
	}
	
	private void writeXMLNode (CVSXMLNode node, ICVSStringReceiver receiver) throws IOException
	{
		try
		{
			if (node == null || receiver == null) return;
			
			// A nameless node is written as '</>' alone, with its attributes and children left
			// out.
			if (node.getName () == null)
			{
				receiver.pushString ("</>\n");
				return;
			}
			
			receiver.pushString ("<");
			receiver.pushString (node.getName ());
			
			CVSXMLAttribute attribute;
			Enumeration<CVSXMLAttribute> attributesEnumeration = node.getAttributes ();
			if (attributesEnumeration != null)
			{
				while (attributesEnumeration.hasMoreElements ())
				{
					attribute = attributesEnumeration.nextElement ();
					if (attribute == null) continue;
						
					receiver.pushString (" ");
					receiver.pushString (attribute.getName ());
					receiver.pushString ("=\"");
					// Values go out between double quotes as given, the form the reader's
					// attribute scan expects.
					receiver.pushString (attribute.getValue ());
					receiver.pushString ("\"");
				}
			}
			Vector<CVSXMLNode> childrenNodesVector = node.getChildrenNodes ();
			String CDataStr = node.getCData ();
			String contentStr = node.getContent ();
			// A node with no children, no CDATA and no content becomes '<name .../>'; an empty
			// content string still counts as content and gives separate start and end tags.
			if (
			(childrenNodesVector == null || childrenNodesVector.size () == 0) && 
			CDataStr == null &&
			contentStr == null
			)
			{
				receiver.pushString ("/>\n");
				return;
			}
			else
			{
				receiver.pushString (">\n");
			}
			CVSXMLNode childNode;
			if (CDataStr != null)
			{
				receiver.pushString ("<![CDATA[");
				receiver.pushString (CDataStr);
				receiver.pushString ("]]>\n");
			}
			if (contentStr != null)
			{
				receiver.pushString (contentStr);
				receiver.pushString ("\n");
			}
			if (childrenNodesVector != null)
			{
				for (int i = 0; i < childrenNodesVector.size (); i++)
				{
					childNode = childrenNodesVector.elementAt (i);
					if (childNode == null) continue;
					
					writeXMLNode (childNode, receiver);
				}
			}
			receiver.pushString ("</");
			receiver.pushString (node.getName ());
			receiver.pushString (">\n");
		}
		// An output error of the receiver reaches the caller; a runtime failure leaves the output
		// partial.
		catch (RuntimeException e) {}
	}
}
