package CVS.ExtensionsManager.XML;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * class definition for a XML Node
 */
public class CVSXMLNode {

	/**
	 * constants for writing the CDATA section of a node
	 */
	private static final String CDATA_STRING = "![CDATA[";
	/**
	 * Together with "<" and ">" these produce <![CDATA[text]]>.
	 */
	private static final String CDATA_END_STRING = "]]";

	private static final String BEGINSTRING = "<";
	private static final String ENDSTRING = ">";
	private static final String SINGLEENDSTRING = "/>";
	private static final String EQUALSTRING = "=";
	private static final String BETWEENTAGSSTRING = "</";
	private static final String DOUBLEQUOTES = "\"";

	private static final String ENDLINE = "\n";

	/**
	 * Collects output in memory.
	 */
	private class StringBufferReceiver implements ICVSStringReceiver {

		private StringBuffer strBuffer;

		public StringBufferReceiver(int size) {
			strBuffer = new StringBuffer(size);
		}

		public void pushString(String str) {
			strBuffer.append(str);
		}

		public String toString() {
			return strBuffer.toString();
		}
	}

	// the node name
	private String nameStr;

	// the node children
	private Vector<CVSXMLNode> childrenNodesVector;

	// the map with all the node's attributes
	private Hashtable<String, CVSXMLAttribute> attributesHash;

	// the CDATA
	private String CDataStr;

	// the node content
	private String contentStr;

	private long creationTimestamp;

	{
		// Runs before every constructor body, so each node, clones included, is stamped when it is
		// created.
		creationTimestamp = System.currentTimeMillis();
	}


	/**
	 * constructs a XML Node with given name
	 * @param nameStr the name
	 */
	public CVSXMLNode(String nameStr) {

		// Replaced by the literal "null" so that nameStr is never null; getName comparisons and
		// the size estimate rely on this.
		if (nameStr == null)
			nameStr = "null";

		this.nameStr = nameStr;

		// Collections are created on first add; until then the getters return shared empty
		// instances.
		childrenNodesVector = null;
		attributesHash = null;
		CDataStr = null;
		contentStr = null;
	}

	/**
	 * returns the XML Node name
	 * @return the XML Node name
	 */
	public String getName() {
		return this.nameStr;
	}



	/**
	 * These characters become '_' in names and values, so written attributes cannot break the tag;
	 * nothing else is escaped.
	 */
	private static char[] ATRIBUTE_INVALID_CHARS = new char[] {'"', '=', '<', '>'};

	/**
	 * adds an XML Attribute Name and Value to the node attributes
	 * @param attributeNameStr the node attribute name
	 * @param attributeValueStr the node attribute value
	 */
	public synchronized void addAttribute(String attributeNameStr,
										  String attributeValueStr) {
		// A null name or null value is ignored and no attribute is added.
		if (attributeValueStr == null)
			return;
		if (attributeNameStr == null)
			return;
		if(attributesHash == null)
			attributesHash = new Hashtable<String, CVSXMLAttribute>(3);

		// Spaces are replaced in names only; values keep them. For example, "a b=c" is stored as
		// "a_b_c".
		attributeNameStr = attributeNameStr.indexOf(' ') >= 0 ? attributeNameStr.replace(' ', '_') : attributeNameStr;
		for(int i = 0; i < ATRIBUTE_INVALID_CHARS.length; i++) {
			char c = ATRIBUTE_INVALID_CHARS[i];
			attributeNameStr = attributeNameStr.indexOf(c) >= 0 ? attributeNameStr.replace(c, '_') : attributeNameStr;
			attributeValueStr = attributeValueStr.indexOf(c) >= 0 ? attributeValueStr.replace(c, '_') : attributeValueStr;
		}
		// An existing attribute with the same cleaned name is updated in place, so each name
		// appears at most once.
		CVSXMLAttribute attribute = attributesHash.get(attributeNameStr);
		if(attribute != null)
			attribute.setValue(attributeValueStr);
		else {
			attribute = new CVSXMLAttribute(attributeNameStr, attributeValueStr);
			attributesHash.put(attributeNameStr, attribute);
		}
	}

	/**
	 * removes an XML Attribute with given name
	 * @param attributeNameStr the attribute name
	 */
	public synchronized void removeAttribute(String attributeNameStr) {
		if (this.attributesHash == null)
			return;
		if (attributeNameStr == null)
			return;

		// The lookup uses the name as given, so a name that was cleaned when it was added must be
		// passed in its cleaned form. The same applies to getAttribute.
		attributesHash.remove(attributeNameStr);
	}

	/**
	 * returns a XML Attribute's value from its name
	 * @param attributeNameStr the attribute name
	 * @return the attribute value
	 */
	public synchronized String getAttribute(String attributeNameStr) {
		if (this.attributesHash == null)
			return null;
		if (attributeNameStr == null)
			return null;
		CVSXMLAttribute attribute = attributesHash.get(attributeNameStr);
		return attribute == null ? null : attribute.getValue();
	}

	/**
	 * A shared empty table, so getAttributes never returns null.
	 */
	private static final Hashtable<String, CVSXMLAttribute> EMPTY_ATTRS_HASH = new Hashtable<String, CVSXMLAttribute>(0);

	/**
	 * returns the XML Attributes
	 * @return enumeration with the XML Attributes
	 */
	public synchronized Enumeration<CVSXMLAttribute> getAttributes() {
		return attributesHash == null ? EMPTY_ATTRS_HASH.elements() : attributesHash.elements();
	}

	/**
	 * adds an XML Node to node children
	 * @param childNode the XML Node to be added
	 */
	public void addChildNode(CVSXMLNode childNode) {
		if (childNode == null)
			return;
		// Only direct self-addition is refused; the same child may be added more than once and is
		// then written more than once.
		if (childNode == this)
			return;
		if (childrenNodesVector == null)
			childrenNodesVector = new Vector<CVSXMLNode>(3);
		childrenNodesVector.addElement(childNode);
	}

	/**
	 * removes a XML Node from children nodes
	 * @param childNode the node to be removed
	 */
	public void removeChildNode(CVSXMLNode childNode) {
		if (childNode == null)
			return;
		if (childrenNodesVector == null)
			return;

		childrenNodesVector.removeElement(childNode);
	}

	/**
	 * removes all XML Children Nodes
	 */
	public void removeChildrenNodes() {
		if (childrenNodesVector == null)
			return;

		childrenNodesVector.clear();
	}

	/**
	 * returns the child node with given name
	 * @param nodeNameStr the name of the child node to be returned
	 * @return the XML Node child or null if it does not exist
	 */
	public CVSXMLNode getChildNode(String nodeNameStr) {
		if (childrenNodesVector == null)
			return null;
		for (int i = 0; i < childrenNodesVector.size(); i++) {
			CVSXMLNode childNode = childrenNodesVector.elementAt(i);
			// Returns the first match in insertion order; a null name matches nothing because
			// child names are never null.
			if (childNode.getName().equals(nodeNameStr))
				return childNode;
		}
		return null;
	}


	private static final Vector<CVSXMLNode> EMPTY_NODES_VECTOR = new Vector<CVSXMLNode>(0);

	/**
	 * returns All XML Nodes Children
	 * @return vector with XML Nodes Children
	 */
	public Vector<CVSXMLNode> getChildrenNodes() {
		// Returns the live list, not a copy. A childless node returns a shared empty vector, so
		// adding to it would affect every childless node.
		return this.childrenNodesVector == null ? EMPTY_NODES_VECTOR : this.childrenNodesVector;
	}

	//end methods for XMLNode management

	/**
	 * returns the string representation for the node
	 * @return the node string representation
	 */
	public String toString() {

		// Pre-sizes the buffer with the exact length so it never has to grow.
		int size = getStringRepresentationSize();
		StringBufferReceiver receiver = new StringBufferReceiver(size);
		try {
			this.writeToStringReceiver(receiver);
		}
		catch(IOException e) {
			// the in-memory receiver never throws
		}
		return receiver.toString();
	}

	/**
	 * write the string representation for the node to a string receiver
	 * 
	 * @param receiver the receiver to get the string representation of the 
	 * 		   	node
	 * @throws IOException when the receiver fails; its output is then partial
	 */
	public void writeToStringReceiver(ICVSStringReceiver receiver) throws IOException {
		
		writeString(0, receiver);
	}
	
	/**
	 * get an estimate for the string representation size
	 * 
	 * @return the estimated size of the string representation
	 */
	public int getStringRepresentationSize() {
		
		return getStringRepresentationSize(0);
	}
	
	/**
	 * get an estimate for the string representation size with some offset at 
	 * the beginning
	 * 
	 * @param offset the offset from the beginning
	 * @return the size of the string representation including any offset if 
	 * 		   specified
	 */
	private int getStringRepresentationSize(int offset) {
		
		// Must mirror writeString character for character. For a bare node "a" at offset 0: 1+1
		// for "<a" plus 2+1 for "/>\n" gives 5, the length of "<a/>\n".
		int size = 0;
		
		size += offset;
		size += BEGINSTRING.length() + nameStr.length();
		
		if(attributesHash != null) {
			Enumeration<CVSXMLAttribute> attributes = attributesHash.elements();
			while(attributes.hasMoreElements()) {
				CVSXMLAttribute attribute = attributes.nextElement();
				// the space before the attribute
				size++;
				size += attribute.getName().length() + EQUALSTRING.length() + 
					DOUBLEQUOTES.length() + attribute.getValue().length() + 
					DOUBLEQUOTES.length();
			}
		}
		
		// Children, CDATA or content force separate open and close tags; otherwise the tag is
		// self-closing.
		if (((childrenNodesVector != null) && (childrenNodesVector.size() != 0)) || (CDataStr != null) || (contentStr != null)) {
			size += ENDSTRING.length() + ENDLINE.length();
			if (CDataStr != null)
				size += BEGINSTRING.length() + CDATA_STRING.length() + CDataStr.length() + 
					CDATA_END_STRING.length() + ENDSTRING.length() + ENDLINE.length();
			if (contentStr != null)
				size += contentStr.length() + ENDLINE.length();
			if (childrenNodesVector != null) {
				for (int i = 0; i < childrenNodesVector.size(); i++) {
					CVSXMLNode childNode = childrenNodesVector.elementAt(i);
					// Children are indented five spaces more than their parent.
					size += childNode.getStringRepresentationSize(offset + 5);
				}
			}
			size += offset;
			size += BETWEENTAGSSTRING.length() + nameStr.length() + ENDSTRING.length() + ENDLINE.length();
		} else {
			size += SINGLEENDSTRING.length() + ENDLINE.length();
		}
		
		return size;
	}
	
	/**
	 * write in XML format all data regarding this node and it's children to
	 * a string supplier (implemented as a ICVSStringReceiver)
	 * 
	 * @param offset the offset of the tag in the XML child node representation
	 * @param receiver the receiver of the XML node string representation
	 * @throws IOException 
	 */
	private void writeString(int offset, ICVSStringReceiver receiver)
			throws IOException {
		
		// Offset spaces indent the opening tag; the closing tag gets the same indent below.
		for (int i = 0; i < offset; i++)
			receiver.pushString(" ");
		
		receiver.pushString(BEGINSTRING);
		receiver.pushString(nameStr);
		if (attributesHash != null) {
			Enumeration<CVSXMLAttribute> attributes = attributesHash.elements();
			while (attributes.hasMoreElements()) {
				CVSXMLAttribute attribute = attributes.nextElement();
				// Attribute values are written as stored, relying only on the replacements made in
				// addAttribute.
				if (attribute == null)
					continue;

				receiver.pushString(" ");
				receiver.pushString(attribute.getName());
				receiver.pushString(EQUALSTRING + DOUBLEQUOTES);
				receiver.pushString(attribute.getValue());
				receiver.pushString(DOUBLEQUOTES);
			}
		}

		if (((childrenNodesVector != null) && (childrenNodesVector.size() != 0)) || (CDataStr != null) || (contentStr != null)) {
			receiver.pushString(ENDSTRING + ENDLINE);
			// The order is fixed: CDATA first, then content, then children, each ending with a
			// newline.
			if (CDataStr != null) {
				receiver.pushString(BEGINSTRING+CDATA_STRING);
				receiver.pushString(CDataStr);
				receiver.pushString(CDATA_END_STRING + ENDSTRING + ENDLINE);
			}
			if (contentStr != null) {
				receiver.pushString(contentStr);
				receiver.pushString(ENDLINE);
			}
			if (childrenNodesVector != null) {
				// Vector methods lock the vector itself, so concurrent child adds and removes wait
				// until this loop ends.
				synchronized (childrenNodesVector) {
					for (int i = 0; i < childrenNodesVector.size(); i++) {
						CVSXMLNode childNode = childrenNodesVector.elementAt(i);
						childNode.writeString(offset + 5, receiver);
					}
				}
			}
			for (int i = 0; i < offset; i++)
				receiver.pushString(" ");
			receiver.pushString(BETWEENTAGSSTRING);
			receiver.pushString(nameStr);
			receiver.pushString(ENDSTRING + ENDLINE);
		} else {
			receiver.pushString(SINGLEENDSTRING + ENDLINE);
		}
	}

	/**
	 * get the CDATA string associated with the node
	 * 
	 * @return the CDATA string
	 */
	public String getCData() {

		return CDataStr;
	}

	/**
	 * sets the CDATA string associated with the node
	 * @param cDataStr the CDATA string
	 */
	public void setCData(String cDataStr) {

		this.CDataStr = cDataStr;
	}

	/**
	 * get the node string content
	 * 
	 * @return the content string
	 */
	public String getContent() {

		return this.contentStr;
	}

	/**
	 * sets the node string content
	 * 
	 * @param contentStr  the content string
	 */
	public void setContent(String contentStr) {

		this.contentStr = contentStr;
	}

	/**
	 * get the CVSXMLNode creation timestamp
	 * 
	 * @return the creation timestamp
	 */
	public long getCreationTimestamp() {
		return this.creationTimestamp;
	}

	/**
	 * makes an object clone
	 */
	public Object clone() {

		// Deep copy by writing the tree out and parsing it back, so the copy gets a new creation
		// timestamp.
		CVSXMLParser parser = new CVSXMLParser();
		CVSXMLNode node = parser.parseNode(this.toString());
		parser.release();
		return node;
	}

	/**
	 * checks the two trees (the one rooted in current node and the one rooted
	 * in a given node) are the same
	 * 
	 * @param node the node to be compared to
	 */
	public boolean same(CVSXMLNode node) {
		// Compares names, attributes and the child order recursively; CDATA and content are not
		// compared, and any exception gives false.
		try {
			if (node == null)
				return false;
			if (this == node)
				return true;
			
			if (!nameStr.equals(node.nameStr))
				return false;
			
			if (!sameAttributes(this, node))
				return false;
	
			return sameChildren(this, node);
		} catch (Throwable thr) {
		}
		
		return false;
	}
	
	private boolean sameAttributes(CVSXMLNode thisNode, CVSXMLNode thatNode) {
		
		if ((thisNode.attributesHash == null) && (thatNode.attributesHash == null))
			return true;
		// A null table and an empty table count as equal.
		if ((thisNode.attributesHash == null) && (thatNode.attributesHash != null) && (thatNode.attributesHash.size() == 0))
			return true;
		if ((thisNode.attributesHash != null) && (thatNode.attributesHash == null) && (thisNode.attributesHash.size() == 0))
			return true;
		
		if ((thisNode.attributesHash != null) && (thatNode.attributesHash != null)) {
			
			// Equal sizes plus every key of this table matching in the other means both hold the
			// same attribute set.
			if (thisNode.attributesHash.size() != thatNode.attributesHash.size())
				return false;
			
			Enumeration<String> attrsEnum = thisNode.attributesHash.keys();
			while (attrsEnum.hasMoreElements()) {
				
				String attrStr = attrsEnum.nextElement();
				CVSXMLAttribute thisAttr = thisNode.attributesHash.get(attrStr);
				CVSXMLAttribute thatAttr = thatNode.attributesHash.get(attrStr);
				
				if ((thisAttr == null) || (thatAttr == null))
					return false;
				
				if (!thisAttr.same(thatAttr))
					return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	private boolean sameChildren(CVSXMLNode thisNode, CVSXMLNode thatNode) {
		
		if ((thisNode.childrenNodesVector == null) && (thatNode.childrenNodesVector == null))
			return true;
		if ((thisNode.childrenNodesVector == null) && (thatNode.childrenNodesVector != null) && (thatNode.childrenNodesVector.size() == 0))
			return true;
		if ((thisNode.childrenNodesVector != null) && (thatNode.childrenNodesVector == null) && (thisNode.childrenNodesVector.size() == 0))
			return true;
		
		if ((thisNode.childrenNodesVector != null) && (thatNode.childrenNodesVector != null)) {
			
			if (thisNode.childrenNodesVector.size() != thatNode.childrenNodesVector.size())
				return false;
			
			// Children are compared by position, so the same children in a different order are not
			// the same.
			for (int i = 0; i < thisNode.childrenNodesVector.size(); i++) {
				
				CVSXMLNode thisChildNode = thisNode.childrenNodesVector.elementAt(i);
				CVSXMLNode thatChildNode = thatNode.childrenNodesVector.elementAt(i);
				
				if (!thisChildNode.same(thatChildNode))
					return false;
			}
			
			return true;
		}
		
		return false;
	}
}
