/*
 * Holds one content ID and one object name as a mutable pair. RosettaNetXmlHandle.getPIOEntity
 * creates one per ProductInformationObject element and fills it through the setters; a value that
 * is never set stays null.
 */
package net.fenrilor.xml;

public class PIOEntity {
	
    private static final String rcsid =
        "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/xml/PIOEntity.java,v 1.2 2004/07/22 00:20:38 jdoe Exp $";

	
	private String strContentID;
	private String strObjectName = null;
	
	public void setPIOContentID(String p_strContentID) {
		strContentID = p_strContentID;
	}

	public void setPIOObjectName(String p_strObjectName) {
		strObjectName = p_strObjectName;
	}
	
	public String getPIOContentID() {
		return strContentID;
	}

	public String getPIOObjectName() {
		return strObjectName;
	}	

}
