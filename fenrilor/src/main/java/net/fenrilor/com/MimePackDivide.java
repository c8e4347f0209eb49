/*
 * Splits a MIME file into its parts by each part's Content-Location header. The constructor runs
 * parseMime at once. parseMime reads the file as a multipart message and wraps a PM-Header part as
 * an XMLPart, a PM-Content part as an AttachmentPart, and each PM-Attachment part as its own
 * AttachmentPart. The getters only read the state that parseMime filled: the two single parts
 * through getContent, and the attachments and their file names through getContents and
 * getAttachmentList, in file order.
 */
package net.fenrilor.com;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import net.fenrilor.commons.log.LogFormat;

import org.apache.log4j.Category;

/**
 * MIME取り分けクラス.
 */
public class MimePackDivide {
  private static final String rcsid =
    "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/com/MimePackDivide.java,v 1.15 2004/11/29 06:32:38 devuser Exp $";
    /** ロガー */
    static Category log = Category.getInstance(MimePackDivide.class.getName());	 //$NON-NLS-1$
  
    /** Content-LocationのKEY(HeaderName) */
    private static final String CONTENT_LOCATION = "Content-Location"; //$NON-NLS-1$
    /** Content-LocationのKEY(値:原紙) */
    private static final String PM_HEADER = "PM-Header"; //$NON-NLS-1$
    /** Content-LocationのKEY(値:原紙添付) */
    private static final String PM_CONTENT = "PM-Content"; //$NON-NLS-1$
    /** Content-LocationのKEY(値:添付ファイル) */
    private static final String PM_ATTACHMENT = "PM-Attachment"; //$NON-NLS-1$

    /** 戻値：NullInf領域 */
    private static final InfMimePart[] NULL_INF_MIME_PART_ARRAY = new InfMimePart[0];
    /** 戻値：NullFile領域 */
    private static final String[] NULL_FILE_NAME_ARRAY = new String[0];
    
    /** MimeMessageオブジェクト */
    private MimeMessage msg           = null;
    /** マルチパート */
    private Multipart mp              = null;
    /** MimeBodyPart オブジェクト */
    private MimeBodyPart mbp          = null;
    
    
    /** XMLPartオブジェクト */
    private XMLPart orgheader         = null;
    /** AttachmentPartオブジェクト */
    private AttachmentPart slip       = null;
    /** AttachmentPartオブジェクト */
    private AttachmentPart attachment = null;

    /** マルチパートベクター領域 */
    private Vector multipartVector        = new Vector();
    /** 添付ファイルネームベクター領域 */
    private Vector attachFileNameVector   = new Vector();

    /**
     * コンストラクタ
     */
    public MimePackDivide(String inputFile) throws MessagingException,IOException,MimePackException{
      // Parsing happens inside the constructor, so a failure means the caller gets no object at
      // all.
      parseMime(inputFile);
    }
  
    /**
     * getContent（単体コンテント取得)
     * 
     * @param String        :Content-Location
     */
    public InfMimePart getContent( String clocation ) throws MimePackException {
      // Only the two single-part locations are answered here, and anything else gives null. The
      // field returned is itself null when the file had no part with that location. If the file
      // had several such parts, it is the last one parseMime saw.
      if(PM_HEADER.equals(clocation)){
        log.debug(LogFormat.mainMsg("00100202","getContent()",clocation));	 //$NON-NLS-1$
        return orgheader;
      } else if(PM_CONTENT.equals(clocation)){
        log.debug(LogFormat.mainMsg("00100203","getContent()",clocation));	 //$NON-NLS-1$
        return slip;
      } else {
        log.warn(LogFormat.mainMsg("00100204","getContent(): "+clocation+" don't Hit.",""));	 //$NON-NLS-1$	 //$NON-NLS-2$	 //$NON-NLS-3$
        return null;
      }
    }
   
    /**
     * getContents（複数コンテント取得)
     * 
     * @param String        :Content-Location
     */
    public InfMimePart[] getContents( String clocation ) throws MimePackException {
      // The zero-length array passed to toArray makes each call build a new array of the vector's
      // size. Any other location gets the shared empty array rather than null.
      if(PM_ATTACHMENT.equals(clocation)){
        log.debug(LogFormat.mainMsg("00100205","getContents()",clocation));	 //$NON-NLS-1$
        return (InfMimePart[])multipartVector.toArray(NULL_INF_MIME_PART_ARRAY);
      } else {
        log.warn(LogFormat.mainMsg("00100206","getContents(): "+clocation+" don't Hit.",""));	 //$NON-NLS-1$	 //$NON-NLS-2$	 //$NON-NLS-3$
        return NULL_INF_MIME_PART_ARRAY;
      }
    }

    /**
     * parseMime（MIMEメッセージのパース)
     * 
     * @param String  :inputFilename<br>
     *
     */
    public void parseMime(String inputFilename)throws MessagingException,IOException,MimePackException {
      
      // input stream
      FileInputStream fis = null;
      
      // FileNotFoundException, MessagingException and MimePackException are logged and replaced by
      // a MimePackException with a fixed message, which carries no cause. Other IOExceptions, for
      // example from reading the part contents, pass through unchanged.
      try {
        fis = new FileInputStream(inputFilename);
        this.msg = new MimeMessage(null, fis);

        String clocation = null;
        MimeBodyPart mbp = null;
        // The cast requires the top-level content to be a multipart. A single-part file fails here
        // with a ClassCastException, which none of the catch blocks handle.
        Multipart multipart = (Multipart)this.msg.getContent();

        // MimeMessageから一つずつ取り出す
        for( int i = 0; i < multipart.getCount(); i++ ) {
          mbp = (MimeBodyPart)multipart.getBodyPart(i);
          // With a null delimiter only the first Content-Location value is returned. A part
          // without the header gives null, matches no branch below and is skipped.
          clocation = mbp.getHeader(CONTENT_LOCATION, null);

          // *** ./div/原紙
          if(PM_HEADER.equals(clocation)){
            orgheader = new XMLPart();
            orgheader.setMessage(mbp);
            log.debug(LogFormat.mainMsg("00100207","parseMime()",clocation));	 //$NON-NLS-1$
          } else if(PM_CONTENT.equals(clocation)){
            // *** ./div/原紙添付
            slip = new AttachmentPart();
            slip.setMessage(mbp);
            log.debug(LogFormat.mainMsg("00100208","parseMime()",clocation));	 //$NON-NLS-1$
          } else if(PM_ATTACHMENT.equals(clocation)){
            // *** ./div/添付ファイル
            attachment = new AttachmentPart();
            attachment.setMessage(mbp);
            log.debug(LogFormat.mainMsg("00100209","parseMime()",clocation));	 //$NON-NLS-1$
            // The part and its name are appended together, so index i of getContents matches index
            // i of getAttachmentList. The vectors are never cleared, so a second parseMime call on
            // the same object adds to the parts already held.
            multipartVector.addElement(attachment);
            attachFileNameVector.addElement(attachment.getFileName());
          } 
        }
        log.debug(LogFormat.mainMsg("00100210","parseMime() called.",""));	 //$NON-NLS-1$	 //$NON-NLS-2$
      } catch(FileNotFoundException fe) {  
        log.error(LogFormat.mainMsg("00100211","FileNotFoundException:parseMime(): inputFilename="+inputFilename,fe.toString()));	 //$NON-NLS-1$	 //$NON-NLS-2$
        fe.printStackTrace();
        throw new MimePackException("parseMime() FileNotFoundException");	 //$NON-NLS-1$
      } catch(MessagingException me) {
        log.error(LogFormat.mainMsg("00100212","MessagingException:parseMime()",me.toString()));	 //$NON-NLS-1$	 //$NON-NLS-2$
        me.printStackTrace();
        throw new MimePackException("parseMime() MessagingException");	 //$NON-NLS-1$
      } catch(MimePackException mpe) {
        log.error(LogFormat.mainMsg("00100213","MimePackException:parseMime()",mpe.toString()));	 //$NON-NLS-1$	 //$NON-NLS-2$
        mpe.printStackTrace();
        throw new MimePackException("parseMime() MimePackException");	 //$NON-NLS-1$
      } finally {
        // ****** Streamのclose *********************
        if( fis != null ) {
          // If close itself throws, its IOException replaces any exception already being rethrown.
          fis.close();
          log.debug(LogFormat.mainMsg("00100214","00100299:fis close.",""));	 //$NON-NLS-1$	 //$NON-NLS-2$
        }
      }
    }
  
    /**
     * 添付ファイルリスト取得(getAttachmentList())<br>
     * @return String[] 添付ファイルリストの戻り値
     */
    public String[] getAttachmentList() throws MimePackException {
      // The result is an empty array, not null, when the file had no PM-Attachment parts.
      return (String[])attachFileNameVector.toArray(NULL_FILE_NAME_ARRAY);
    }

}
