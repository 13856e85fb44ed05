package CVS.ExtensionsManager.XML;

/**
 * A name/value pair whose name is fixed at construction and whose value can change.
 */
public class CVSXMLAttribute {

	// the name of the attribute
	private String nameStr;

	// the value of the attribute
	private String valueStr;


	/**
	 * constructs a CVSXMLAttribute
	 * @param nameStr the name of the attribute
	 * @param valueStr the value of the attribute
	 */
	public CVSXMLAttribute(String nameStr, String valueStr) {

		this.nameStr = nameStr;
		this.valueStr = valueStr;
	}

	/**
	 * sets the value of the attibute
	 * @param valueStr the value of the attribute
	 */
	public void setValue(String valueStr) {
		this.valueStr = valueStr;
	}

	/**
	 * gets the attribute name
	 * @return the name of the attribute
	 */
	public String getName() {
		return nameStr;
	}

	/**
	 * gets the attribute value
	 * @return the value of the attribute
	 */
	public String getValue() {
		return valueStr;
	}


	/**
	 * checks if two CVSXMLAttribute objects are the same
	 * @param attribute the other CVSXMLAttribute object to be compared to
	 * @return a boolean saying if two <b>attribute</b>s are the same according to their name and value
	 */
	public boolean same(CVSXMLAttribute attribute) {
		
		// A null argument never matches; otherwise names and values must both match, and two nulls
		// count as matching.
		if (attribute == null)
			return false;
		if (this == attribute)
			return true;

		return sameName(this, attribute) && sameValue(this, attribute);
	}

	/**
	 * checks if two CVSXMLAttribute objects have the same name
	 * @param thisAttr "this" CVSXMLAttribute object
	 * @param thatAttr "that" CVSXMLAttribute object
	 * @return a boolean say if two attributes have the same name
	 */
	private boolean sameName(CVSXMLAttribute thisAttr, CVSXMLAttribute thatAttr) {
		
		// Two nulls match; one null and one non-null never do.
		if (thisAttr.nameStr == null && thatAttr.nameStr == null)
			return true;
		if (thisAttr.nameStr != null && thatAttr.nameStr != null)
			return thisAttr.nameStr.equals(thatAttr.nameStr);
		
		return false;
	}
	
	/**
	 * checks if two CVSXMLAttribute objects have the same value
	 * @param thisAttr "this" CVSXMLAttribute object
	 * @param thatAttr "that" CVSXMLAttribute object
	 * @return a boolean say if two attributes have the same value
	 */
	private boolean sameValue(CVSXMLAttribute thisAttr, CVSXMLAttribute thatAttr) {
		
		if (thisAttr.valueStr == null && thatAttr.valueStr == null)
			return true;
		if (thisAttr.valueStr != null && thatAttr.valueStr != null)
			return thisAttr.valueStr.equals(thatAttr.valueStr);
		
		return false;
	}
	
}
