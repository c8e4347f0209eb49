/*
 * Declares one operation: load an XML instance file, given a DTD location, and report any failure
 * as a MimePackException.
 */
package net.fenrilor.xml;

import net.fenrilor.com.MimePackException;

public interface InfXmlHandle {
	
    static final String rcsid =
        "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/xml/InfXmlHandle.java,v 1.3 2004/07/22 00:20:38 jdoe Exp $";


    public void setFile( String filename, String dtdpath )
        	throws net.fenrilor.com.MimePackException;

}
