/*
 * Common contract for MIME parts: callers can set a part's Content-ID and obtain the MimeBodyPart
 * holding its headers and data.
 */
package net.fenrilor.com;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public interface InfMimePart {

    /**
     * RCS ID
     */
    String rcsid =
        "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/com/InfMimePart.java,v 1.7 2004/07/22 00:20:18 dev01 Exp $";

    void setContentID(String str)
        throws javax.mail.MessagingException, MimePackException;

    MimeBodyPart createMimeBodyPart();
}
