/*
 * Checked exception thrown by the MIME split and join classes, with an optional message and no
 * cause.
 */
package net.fenrilor.com;

public class MimePackException extends Exception {
  private static final String rcsid =
    "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/com/MimePackException.java,v 1.3 2004/07/22 00:20:17 devuser Exp $";

  public MimePackException(){
    super();
  }

  public MimePackException(String message){
    super(message);
  }
}
