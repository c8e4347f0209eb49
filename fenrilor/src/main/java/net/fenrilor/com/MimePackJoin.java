/*
 * Builds a multipart/related MIME file from parts supplied one at a time. Each setContent call
 * turns an InfMimePart into a body part and adds it to an ordered list, with PM-Header parts kept
 * at the front. For PM-Content and PM-Attachment parts it also records a Properties entry of
 * counter, Content-ID, file name and size, which getRequireItem hands back. getMimeMessage must
 * follow the setContent calls: it copies the list into a fresh multipart, sets that on the message
 * and writes the message to a file.
 */
package net.fenrilor.com;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import net.fenrilor.commons.log.LogFormat;

import org.apache.log4j.Category;

/**
 * MIME合成クラス
 */
public class MimePackJoin {
    private static final String rcsid =
      "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/com/MimePackJoin.java,v 1.24 2004/11/29 06:32:38 devuser Exp $";
    /** ロガー */
    static Category log = Category.getInstance(MimePackJoin.class.getName());	 //$NON-NLS-1$
  
    /** Content-LocationのKEY(HeaderName) */
    private static final String CONTENT_LOCATION = "Content-Location"; //$NON-NLS-1$
    /** Content-Length */
    private static final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$
    
    /** Content-LocationのKEY(値:原紙) */
    private static final String PM_HEADER = "PM-Header"; //$NON-NLS-1$
    /** Content-LocationのKEY(値:原紙添付) */
    private static final String PM_CONTENT = "PM-Content"; //$NON-NLS-1$
    /** Content-LocationのKEY(値:添付ファイル) */
    private static final String PM_ATTACHMENT = "PM-Attachment"; //$NON-NLS-1$
    /** 原紙添付のKEY(件数) */
    private static final String SLIP_COUNT = "slip.count"; //$NON-NLS-1$
    /** 原紙添付のKEY(ContentID) */
    private static final String SLIP_CONTENTID = "slip.ContentID"; //$NON-NLS-1$
    /** 原紙添付のKEY(ファイル名) */
    private static final String SLIP_CONTENTFILENAME = "slip.ContentFileName"; //$NON-NLS-1$
    /** 原紙添付のKEY(データボディーサイズ) */
    private static final String SLIP_CONTENTDATASIZE = "slip.ContentDataSize"; //$NON-NLS-1$
    /** 原紙添付のKEY(管理用ID) */
    private static final String SLIP_DOCUMENTID = "slip.DocumentID"; //$NON-NLS-1$

    /** 添付ファイルのKEY(件数) */
    private static final String ATTACH_COUNT = "attachment.count"; //$NON-NLS-1$
    /** 添付ファイルのKEY(ContentID) */
    private static final String ATTACH_CONTENTID = "attachment.ContentID"; //$NON-NLS-1$
    /** 添付ファイルのKEY(ファイル名) */
    private static final String ATTACH_CONTENTFILENAME = "attachment.ContentFileName"; //$NON-NLS-1$
    /** 添付ファイルのKEY(データボディーサイズ) */
    private static final String ATTACH_CONTENTDATASIZE = "attachment.ContentDataSize"; //$NON-NLS-1$
    
    /** 添付ファイル最大数 */
    private static final int ATTACH_MAX_COUNT = 96;
    /** MIMEDocumentID(デフォルト値使用時) = MIME00001  */
    private static final String DEFAULT_DOC_ID = "MIME00001"; //$NON-NLS-1$

    /** MimeMessageオブジェクト */
    private MimeMessage msg           = null;
    /** マルチパート */
    private Multipart mp              = null;
    /** MimeBodyPart オブジェクト */
    private MimeBodyPart mbp          = null;
    
    /** マルチパートベクター領域 */
    private Vector multipartVector        = new Vector();
    /** 必須パラメータベクター領域 */
    private Vector requireItemVector      = new Vector();

    /** 原紙添付IDカウンター */
    private int slipCount            = 0;
    /** 添付ファイルIDカウンター */
    private int attachmentCount      = 0;
    /** ID最大数充足チェック(true=(default):チェックする false=チェックしない） */
    private boolean maxCountFlag     = true;


    /**
     * コンストラクタ
     */
    public MimePackJoin(){
      // getDefaultInstance shares one session per JVM, so system properties changed after the
      // first such call anywhere are not seen.
      msg = new MimeMessage(Session.getDefaultInstance(System.getProperties(),null));
      // This multipart is replaced in getMimeMessage before anything is added to it; until then
      // the parts live in multipartVector.
      mp = new MimeMultipart("related");	 //$NON-NLS-1$
    }
  
    /**
     * コンテント設定 （単体・複数コンテント設定）
     * 
     * @param infmimepart   :設定するコンテント
     */
    public void setContent( InfMimePart infmimepart )
                    throws MessagingException,MimePackException, Exception 
    {
        
        // Both Properties objects are new on each call, so every required-item entry describes
        // exactly one part, and later calls never change earlier entries.
        Properties propsSlip       = new Properties();
        Properties propsAttachment = new Properties();
        String strContentLocation  = null;

        try{
          mbp = infmimepart.createMimeBodyPart();
          strContentLocation = mbp.getHeader(CONTENT_LOCATION,null); 
          // Inserting at index 0 puts a PM-Header part first whatever the call order, and a second
          // PM-Header part would go ahead of the first. Header parts add no required-item entry.
          if(PM_HEADER.equals(strContentLocation)){
            // *** ./div/原紙
            multipartVector.insertElementAt(mbp,0);
          } else {
            multipartVector.addElement(mbp);
            // Parts with any other Content-Location, or none, still go into the message but get no
            // counter and no required-item entry.
            if(PM_CONTENT.equals(strContentLocation)){
              // *** ./div/原紙添付
              slipCount++;
              // Properties rejects null values, so a part without a Content-ID or Content-Length
              // header fails here with a NullPointerException. The size is that header's text, not
              // a measured length. The count is a running number: the third PM-Content part gets
              // slip.count 3.
              propsSlip.put(SLIP_COUNT,Integer.toString(slipCount));
              propsSlip.put(SLIP_CONTENTID,mbp.getContentID());
              propsSlip.put(SLIP_CONTENTFILENAME,MimeUtility.decodeText(mbp.getFileName()));
              propsSlip.put(SLIP_CONTENTDATASIZE,mbp.getHeader(CONTENT_LENGTH,null));

              // Every PM-Content part must be an AttachmentPart, or a ClassCastException is
              // thrown.
              AttachmentPart ap = (AttachmentPart)infmimepart;
              // Each slip entry records the document ID set on its own part.
              String slip_docID = ap.documentID;
              if(slip_docID != null)
                propsSlip.put(SLIP_DOCUMENTID,slip_docID);
              else 
                propsSlip.put(SLIP_DOCUMENTID,DEFAULT_DOC_ID);
              
              requireItemVector.addElement(propsSlip);
            } else if(PM_ATTACHMENT.equals(strContentLocation)){
                // *** ./div/添付ファイル
                attachmentCount++;
                // With the check on, the 97th attachment is rejected. The counter is not rolled
                // back, so every later attachment on this object is rejected as well. After
                // setMaxcount(false) there is no limit.
                if( maxCountFlag && attachmentCount > ATTACH_MAX_COUNT ){
                  log.warn(LogFormat.mainMsg("00100102","AttachmentPart is MAX count over: MAX="+ATTACH_MAX_COUNT,"YOURS="+attachmentCount));	 //$NON-NLS-1$	 //$NON-NLS-2$	 //$NON-NLS-3$	 //$NON-NLS-4$
                  // The rejected part does not go into the message.
                  multipartVector.removeElement(mbp);
                  throw new MimePackException("setContent() MimePackJoin AttachmentPart is MAX count over.");	 //$NON-NLS-1$
                }
                // An attachment entry has the same four kinds of key as a slip entry, but no
                // document ID.
                propsAttachment.put(ATTACH_COUNT,Integer.toString(attachmentCount));
                propsAttachment.put(ATTACH_CONTENTID,mbp.getContentID());
                propsAttachment.put(ATTACH_CONTENTFILENAME,MimeUtility.decodeText(mbp.getFileName()));
                propsAttachment.put(ATTACH_CONTENTDATASIZE,mbp.getHeader(CONTENT_LENGTH,null));
                requireItemVector.addElement(propsAttachment);
            }
          }
        }catch(MessagingException me){
          // Only MessagingException is wrapped here; other exceptions, such as the
          // ClassCastException above, propagate unchanged through the broad throws clause.
          log.warn(LogFormat.mainMsg("00100104","MessagingException",me.toString()));	 //$NON-NLS-1$	 //$NON-NLS-2$
          throw new MimePackException("setContent() MessagingException");	 //$NON-NLS-1$
        }
    }

    /**
     * 添付ファイル数チェック（MAX数Validation機能) -- 複数コンテント設定最大値チェック設定
     * 
     * @param p_maxCountFlag :true=(default):チェックする false=チェックしない
     * 
     */
    public void setMaxcount( boolean p_maxCountFlag ){
      // Takes effect only for later setContent calls; attachments already counted are not checked
      // again.
      this.maxCountFlag = p_maxCountFlag;
    }


    /**
     * 必須パラメータ情報取得（Document・添付ファイル)
     * 
     * 
     * @return Vector
     */
    public Vector getRequireItem() throws MimePackException {
      // Fails when no PM-Content or PM-Attachment part has been set, even if a PM-Header part has.
      // The vector returned is the internal one, so changes made by the caller show up in later
      // calls.
      if( requireItemVector.size() == 0 )  {
        log.warn(LogFormat.mainMsg("00100105","MimePackException: requireItem is invalid.",""));	 //$NON-NLS-1$	 //$NON-NLS-2$
        throw new MimePackException("requireItem is invalid.");	 //$NON-NLS-1$
      }
      return requireItemVector;
    }
  
    /**
     *  Mimemessageの取得
     * 
     * @param  String  :outputFileName<br>
     */
    public void getMimeMessage(String outputFileName)
                        throws MessagingException,IOException,MimePackException,Exception {

      // *** ファイルの作成
      try{
        // A new multipart on each call, so a second call does not add the parts twice.
        mp = new MimeMultipart("related");	 //$NON-NLS-1$
        // Parts are added in list order, so a PM-Header part comes first and the rest follow in
        // the order setContent was called.
        Enumeration e = multipartVector.elements();
        while(e.hasMoreElements()){
          MimeBodyPart embp = (MimeBodyPart)e.nextElement();
          mp.addBodyPart(embp);
        }
        // This replaces whatever content an earlier call set, so each output file holds the whole
        // current list.
        msg.setContent(mp);
      }catch(MessagingException me){
        log.warn(LogFormat.mainMsg("00100107","MessagingException",me.toString()));	 //$NON-NLS-1$	 //$NON-NLS-2$
        throw new MimePackException("getMimeMessage() MessagingException");	 //$NON-NLS-1$
      }
      // *** ファイル出力
      try{
        FileOutputStream fos = new FileOutputStream(outputFileName);
        try {
          // The outer catch of Exception also catches the MimePackExceptions thrown by the inner
          // handlers, logs them again and throws a new MimePackException with a generic message. A
          // FileNotFoundException from opening the file, or an IOException from close, ends up
          // there as well.
          msg.writeTo(fos);
        } catch (MessagingException me ){
          log.warn(LogFormat.mainMsg("00100108","MessagingException: outputFileName="+outputFileName,me.toString()));	 //$NON-NLS-1$	 //$NON-NLS-2$	 //$NON-NLS-3$
          throw new MimePackException("getMimeMessage() MessagingException");	 //$NON-NLS-1$
        } catch (IOException ioe) {
          log.warn(LogFormat.mainMsg("00100109","IOException: outputFileName="+outputFileName,ioe.toString()));	 //$NON-NLS-1$	 //$NON-NLS-2$	 //$NON-NLS-3$
          throw new MimePackException("getMimeMessage() IOException");	 //$NON-NLS-1$
        } finally {
          // outputstreamの確実なClose処理
          fos.close();
        }
      }catch(Exception e) {
          log.warn(LogFormat.mainMsg("00100110","Exception",e.toString()));	 //$NON-NLS-1$	 //$NON-NLS-2$
          throw new MimePackException("getMimeMessage() Exception");	 //$NON-NLS-1$
      }
    }


}
