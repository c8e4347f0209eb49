/*
 * Reads a partner header XML document from a MIME body part, and builds a new one into that part
 * for sending. On the read side, setMessage passes the part's stream to a PathParser loaded with
 * eight element paths and copies each matched value into the str* fields that the getters return.
 * On the write side, callers set the sender, receiver and content division, and optionally the
 * contact details, then call setRequireItem with a vector of Properties. makeHeaderTag turns those
 * values into a DOM tree, writes it out as EUC-JP and puts the bytes, with fixed MIME headers,
 * into the held body part. Both sides share the held part and the four contact fields, so contact
 * values read by setMessage are reused by a later build unless their setters overwrite them.
 */
package net.fenrilor.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.fenrilor.commons.log.LogFormat;
import net.fenrilor.commons.parser.PathParser;

import org.apache.crimson.tree.XmlDocument;
import org.apache.log4j.Category;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Builds and reads the FenriLorHeader XML part. setMessage reads an existing header from a body
 * part, and setRequireItem builds a new one into the held body part. The element names written in
 * makeHeaderTag must match the X_PATH_ constants, or setMessage cannot read back a header built
 * here.
 */
public class XMLPart implements InfMimePart {

  /** CVS Revision */
  private static final String rcsid =
    "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/com/XMLPart.java,v 1.31 2004/11/29 06:32:38 devuser Exp $";

  /**
   * One log4j category is shared by every instance, and each failure below is logged as a warning
   * before it is rethrown.
   */
  static Category log =
    Category.getInstance (XMLPart.class.getName());

  /** Content Type */
  private static final String CONTENT_TYPE = "Content-Type";
  /** Content Encoding */
  private static final String CONTENT_ENCODING = "Content-Transfer-Encoding";
  /** Content-ID */
  private static final String CONTENT_ID = "Content-ID";
  /** Content Location */
  private static final String CONTENT_LOCATION = "Content-Location";
  /** Content Length */
  private static final String CONTENT_LENGTH = "Content-Length";
  /** binary */
  private static final String BINARY = "binary";
  /** PM-Header */
  private static final String PM_HEADER = "PM-Header";

  /**
   * From Duns No.
   */
  private static final String X_PATH_FROMDUNS =
    "FenriLorHeader/fromRole/PartnerRoleDescription/GlobalBusinessIdentification";

  /**
   * To Duns No.
   */
  private static final String X_PATH_TODUNS =
    "FenriLorHeader/toRole/PartnerRoleDescription/GlobalBusinessIdentification";

  /**
   * content Division
   */
  private static final String X_PATH_CONTENTDIVISION =
    "FenriLorHeader/thisDocumentDescription/ContentDescription/ContentDivision";

  /**
   * Document ID
   */
  private static final String X_PATH_DOCUMENTID =
    "FenriLorHeader/thisDocumentIdentifier/ProprietaryDocumentIdentifier";

  /**
   * Company Name
   */
  private static final String X_PATH_COMPANYNAME =
    "FenriLorHeader/fromRole/PartnerRoleDescription/ContactInformation/CompanyName";

  /**
   * Contact Name
   */
  private static final String X_PATH_CONTACTNAME =
    "FenriLorHeader/fromRole/PartnerRoleDescription/ContactInformation/ContactName";

  /**
   * EMail Address
   */
  private static final String X_PATH_EMAILADDRESS =
    "FenriLorHeader/fromRole/PartnerRoleDescription/ContactInformation/EmailAddress";

  /**
   * Tel Number
   */
  private static final String X_PATH_TELNUMBER =
    "FenriLorHeader/fromRole/PartnerRoleDescription/ContactInformation/telephoneNumber";

  /**
   * Keys read from the Properties given to setRequireItem. The slip keys are looked up in element
   * 0 only, except that slip.count is tested on every element when the message size is summed, to
   * pick slip.ContentDataSize.
   */
  private static final String SLIP_COUNT = "slip.count";
  private static final String SLIP_CONTENTID = "slip.ContentID";
  private static final String SLIP_CONTENTFILENAME = "slip.ContentFileName";
  private static final String SLIP_CONTENTDATASIZE = "slip.ContentDataSize";
  private static final String SLIP_DOCUMENTID = "slip.DocumentID";
  /**
   * The attachment keys describe one attachment per element from index 1 on. attachment.count is
   * read only from the last element, to fill numberOfAttachments.
   */
  private static final String ATTACH_COUNT = "attachment.count";
  private static final String ATTACH_CONTENTID = "attachment.ContentID";
  private static final String ATTACH_CONTENTFILENAME = "attachment.ContentFileName";
  private static final String ATTACH_CONTENTDATASIZE = "attachment.ContentDataSize";

  /**
   * Starts as an empty part, so makeHeaderTag can fill it without setMessage. setMessage swaps in
   * the caller's part, and later builds write into that same object.
   */
  private MimeBodyPart mbp = new MimeBodyPart();
  /**
   * Sender, receiver and content division used only when building. setMessage never fills them, so
   * getFromDuns, getToDuns and getContentDivision return what was read, not what was set here.
   */
  private String sfrom;
  private String sto;
  private String scontentDivision = null;
  /**
   * Filled by setMessage. The four contact fields from strCompanyName on are also written by their
   * setters and read by makeHeaderTag.
   */
  private String strFromDuns;
  private String strToDuns;
  private String strContentDivision;
  private String strDocumentID = null;
  private String strCompanyName;
  private String strContactName;
  private String strEmailAddress;
  private String strTelNumber = null;

  /** Vector for xml header */
  private Vector requireItemVector = new Vector();

  /**
   * set starndard object of message.
   * @param pmbp MimeBodyPart holding the header XML
   */
  public void setMessage(MimeBodyPart pmbp)
    throws MessagingException, MimePackException {

    // Declared outside the try so the finally block can close whatever stream was opened, even
    // when parsing fails.
    InputStream ins = null;
    // The part is stored before reading, so createMimeBodyPart returns it even if parsing then
    // throws.
    mbp = pmbp;
    try {
      ins = mbp.getInputStream ();
      PathParser parser = new PathParser ();
      parser.setValidating (false);
      // Each path matches an element chain that makeHeaderTag writes; for example, the sender
      // value from setFromDuns lands under
      // fromRole/PartnerRoleDescription/GlobalBusinessIdentification.
      parser.setPath (X_PATH_FROMDUNS);
      parser.setPath (X_PATH_TODUNS);
      parser.setPath (X_PATH_CONTENTDIVISION);
      parser.setPath (X_PATH_DOCUMENTID);
      parser.setPath (X_PATH_COMPANYNAME);
      parser.setPath (X_PATH_CONTACTNAME);
      parser.setPath (X_PATH_EMAILADDRESS);
      parser.setPath (X_PATH_TELNUMBER);
      parser.parse (ins);
      // These assignments run only after parse returns, so a failed parse leaves every field with
      // its earlier value.
      strFromDuns = parser.getValue (X_PATH_FROMDUNS);
      strToDuns = parser.getValue (X_PATH_TODUNS);
      strContentDivision = parser.getValue (X_PATH_CONTENTDIVISION);
      strDocumentID = parser.getValue (X_PATH_DOCUMENTID);
      strCompanyName = parser.getValue (X_PATH_COMPANYNAME);
      strContactName = parser.getValue (X_PATH_CONTACTNAME);
      strEmailAddress = parser.getValue (X_PATH_EMAILADDRESS);
      strTelNumber = parser.getValue (X_PATH_TELNUMBER);
    } catch (MessagingException me) {
      log.warn(LogFormat.mainMsg (
        "00101101", "MessagingException: mbp.getInputStream()", me.toString()));
      throw me;
    } catch (IOException ioe) {
      log.warn(LogFormat.mainMsg (
        "00101102", "IOException: XML parse InputStream error.", ioe.toString()));
      throw new MimePackException (
        "IOException:XML parse InputStream error");
    } catch (SAXException saxe) {
      log.warn(LogFormat.mainMsg (
        "00101103", "SAXException: XML parse error.", saxe.toString()));
      throw new MimePackException (
        "SAXException:XML parse error: " + saxe);
    } catch (Exception e) {
      log.warn(LogFormat.mainMsg (
        "00101104", "Exception: XML parse error.", e.toString()));
      throw new MimePackException (
        "Exception:XML parse error: " + e);
    } finally {
      // ins stays null when getInputStream failed, so there is nothing to close. An exception
      // thrown from this finally block replaces any exception already leaving the try.
      if (ins != null) {
        try {
          ins.close ();
        } catch (IOException ioe) {
          log.warn (LogFormat.mainMsg (
            "00101112", "IOException: finally close() error.", ioe.toString()));
          throw new MimePackException (
            "IOException:finally close() error: " + ioe);
        }
      }
    }
  }

  /**
   * This method returns FromDuns No.
   */
  public String getFromDuns() {
    // Returns the value read by setMessage, not the one passed to setFromDuns; it is null until
    // setMessage has run.
    return strFromDuns;
  }

  /**
   * This method returns ToDuns No.
   */
  public String getToDuns() {
    return strToDuns;
  }

  /**
   * This method returns Content Division
   */
  public String getContentDivision() {
    // Returns the ContentDivision text read by setMessage. A value given to setContentDivision is
    // not returned here.
    return strContentDivision;
  }

  /**
   * This method returns Document ID
   */
  public String getDocumentID() {
    // Read from ProprietaryDocumentIdentifier, which makeHeaderTag fills from slip.DocumentID of
    // element 0.
    return strDocumentID;
  }

  /**
   * Each contact getter returns its field as last written by setMessage or by the matching setter,
   * whichever ran later.
   */
  public String getCompanyName() {
    return strCompanyName;
  }

  public String getContactName() {
    return strContactName;
  }

  public String getEmailAddress() {
    return strEmailAddress;
  }

  public String getTelNumber() {
    return strTelNumber;
  }

  /**
   * Content ID is not used by this part; this method does nothing.
   * @param cid Content ID
   */
  public void setContentID(String cid) throws MessagingException, MimePackException {
  }

  /**
   * this method returns the MimeBodyPart held by this part.
   * @return MimeBodyPart object
   */
  public MimeBodyPart createMimeBodyPart () {
    // Returns the held part itself, so a build run after this call is visible through the returned
    // reference.
    return mbp;
  }

  /**
   * this method set From Duns
   * @param pfrom From Duns
   */
  public void setFromDuns(String pfrom) {
    // Stored in sfrom, which only makeHeaderTag reads; getFromDuns does not see it.
    sfrom = pfrom;
  }

  /**
   * this method set To Duns
   * @param pto To Duns
   */
  public void setToDuns(String pto) {
    sto = pto;
  }

  /**
   * this method set Content Division
   * @param pcdiv Content Division
   */
  public void setContentDivision(String pcdiv) {
    // Together with sfrom and sto, this must be non-null before setRequireItem is called.
    scontentDivision = pcdiv;
  }

  /**
   * this method set Company Name
   * @param p_companyname Company Name
   */
  public void setCompanyName(String p_companyname) {
    // Shares strCompanyName with setMessage, so after a header is read, this call overrides the
    // read value for the next build.
    strCompanyName = p_companyname;
  }

  /**
   * this method set Contact Name
   * @param p_contactname Contact Name
   */
  public void setContactName(String p_contactname) {
    strContactName = p_contactname;
  }

  /**
   * this method set Email Address
   * @param p_emailaddress Email Address
   */
  public void setEmailAddress(String p_emailaddress) {
    strEmailAddress = p_emailaddress;
  }

  /**
   * this method set Telephone Number
   * @param p_telnumber Telephone Number
   */
  public void setTelNumber(String p_telnumber) {
    strTelNumber = p_telnumber;
  }

  /**
   * this method set head tag of xml document.
   * @param p_requireItemVector Property object Array
   */
  public void setRequireItem(Vector p_requireItemVector)
    throws MimePackException {

    // The build is refused when any of the three is null, so through this method the Null
    // fallbacks in makeHeaderTag are not reached. Calling makeHeaderTag directly skips this check.
    if (sfrom == null || sto == null || scontentDivision == null) {
      log.warn (LogFormat.mainMsg("00101112",
        "setRequireItem(): FromDuns=" + sfrom + ";ToDus=" + sto + ";ContentDivision=" + scontentDivision, ""));
      throw new MimePackException (
        "setRequireItem():FromDuns,ToDus,ContentDivision is null.");
    }

    // The zero-length typed array only tells toArray the element type. toArray returns a new
    // Properties array sized to the vector, e.g. three elements give length 3. An element that is
    // not a Properties makes toArray throw ArrayStoreException, which is not caught here.
    Properties[] prop = new Properties[0];
    // The field is replaced before conversion, so it holds the new vector even when conversion
    // fails.
    requireItemVector = p_requireItemVector;

    try {
      // A null vector makes toArray throw NullPointerException, which is reported as
      // MimePackException.
      prop = (Properties[])requireItemVector.toArray(prop);
    } catch (NullPointerException ne) {
      log.warn(LogFormat.mainMsg (
        "00101104", "NullPointerException: requireItemVector is null.", ne.toString()));
      throw new MimePackException (
        "NullPointerException:requireItemVector is null.");
    }
    try {
      // makeHeaderTag's I/O and messaging failures are wrapped, so callers of this method see only
      // MimePackException.
      makeHeaderTag(prop);
    } catch (MessagingException me) {
      log.warn (LogFormat.mainMsg (
        "00101105", "MessagingException in makeHeaderTag()",me.toString()));
      throw new MimePackException (
        "MessagingException:makeHeaderTag()");
    } catch (IOException ioe) {
      log.warn (LogFormat.mainMsg (
        "00101106", "IOException in makeHeaderTag()",ioe.toString()));
      throw new MimePackException (
        "IOException:makeHeaderTag()");
    }
  }

  /**
   * this method make head tag of xml document.
   * @param p_prop Property object Array
   */
  public void makeHeaderTag(Properties[] p_prop)
    throws MessagingException, IOException, MimePackException {
    // Element 0 of p_prop describes the main slip and must exist. Each element from 1 on describes
    // one attachment.
    try {
      // The tree is later cast to Crimson's XmlDocument to write it, so the factory must produce
      // Crimson documents or that cast fails.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.newDocument();
      Element root = doc.createElement("FenriLorHeader");
      doc.appendChild(root);

      // From
      Element fenriLorIdentification = doc.createElement("FenriLorIdentification");
      // A DOM node can have only one parent, so the same value needs two text nodes, one for
      // GlobalBusinessIdentification and one for FenriLorIdentification.
      Text textFrom;
      Text textFrom2;
      // When sfrom is null, the literal text Null is written into both elements.
      if (sfrom == null) {
        textFrom = doc.createTextNode("Null");
        textFrom2 = doc.createTextNode("Null");
      } else {
        textFrom = doc.createTextNode(sfrom);
        textFrom2 = doc.createTextNode(sfrom);
      }
      fenriLorIdentification.appendChild(textFrom);
      Element globalBusinessIdentification = doc.createElement("GlobalBusinessIdentification");
      globalBusinessIdentification.appendChild(textFrom2);

      // ContactInformation
      Element contactInfomation = doc.createElement("ContactInformation");
      // Each contact child is written even when its value is null, as an empty element, so the
      // header always carries all four.
      Element companyName = doc.createElement("CompanyName");
      contactInfomation.appendChild(companyName);
      Text textCompanyName = null;
      if (strCompanyName == null) {
        textCompanyName = doc.createTextNode("");
      } else {
        textCompanyName = doc.createTextNode(strCompanyName);
      }
      companyName.appendChild(textCompanyName);
      Element contactName = doc.createElement("ContactName");
      contactInfomation.appendChild(contactName);
      Text textContactName = null;
      if (strContactName == null) {
        textContactName = doc.createTextNode("");
      } else {
        textContactName = doc.createTextNode(strContactName);
      }
      contactName.appendChild(textContactName);
      Element emailAddress = doc.createElement("EmailAddress");
      contactInfomation.appendChild(emailAddress);
      Text textEmailAddress = null;
      if (strEmailAddress == null) {
        textEmailAddress = doc.createTextNode("");
      } else {
        textEmailAddress = doc.createTextNode(strEmailAddress);
      }
      emailAddress.appendChild(textEmailAddress);
      Element telNumber = doc.createElement("telephoneNumber");
      contactInfomation.appendChild(telNumber);
      Text textTelNumber = null;
      if (strTelNumber == null) {
        textTelNumber = doc.createTextNode("");
      } else {
        textTelNumber = doc.createTextNode(strTelNumber);
      }
      telNumber.appendChild(textTelNumber);

      // GlobalBusinessIdentification is appended first under fromRole/PartnerRoleDescription,
      // which is the path X_PATH_FROMDUNS reads back.
      Element from = doc.createElement("fromRole");
      Element partnerRoleDesciption = doc.createElement("PartnerRoleDescription");
      from.appendChild(partnerRoleDesciption);
      partnerRoleDesciption.appendChild(globalBusinessIdentification);
      partnerRoleDesciption.appendChild(fenriLorIdentification);
      partnerRoleDesciption.appendChild(contactInfomation);
      root.appendChild(from);

      // To
      Element fenriLorIdentification_to = doc.createElement("FenriLorIdentification");
      // Same two-node pattern as the sender. The receiver's role gets no ContactInformation.
      Text textTo;
      Text textTo2;
      if (sto == null) {
        textTo = doc.createTextNode("Null");
        textTo2 = doc.createTextNode("Null");
      } else {
        textTo = doc.createTextNode(sto);
        textTo2 = doc.createTextNode(sto);
      }
      fenriLorIdentification_to.appendChild(textTo);
      Element globalBusinessIdentification_to = doc.createElement("GlobalBusinessIdentification");
      globalBusinessIdentification_to.appendChild(textTo2);

      Element to = doc.createElement("toRole");
      Element partnerRoleDesciption_to = doc.createElement("PartnerRoleDescription");
      to.appendChild(partnerRoleDesciption_to);
      partnerRoleDesciption_to.appendChild(globalBusinessIdentification_to);
      partnerRoleDesciption_to.appendChild(fenriLorIdentification_to);
      root.appendChild(to);

      // thisDocumentDescription
      String documentID = p_prop[0].getProperty(SLIP_DOCUMENTID);
      // documentID is used twice, here and in ProprietaryDocumentIdentifier at the end. A DOM text
      // node cannot have two parents, so each use creates its own node.
      Element messageIdentification = doc.createElement("MessageIdentification");
      Text textMessageID = doc.createTextNode(documentID);
      messageIdentification.appendChild(textMessageID);
      Element numberOfContents = doc.createElement("numberOfContents");
      // slip.count is copied as text without being parsed.
      Text textNumberOfContents = doc.createTextNode(p_prop[0].getProperty(SLIP_COUNT));
      numberOfContents.appendChild(textNumberOfContents);

      // ContentDescription
      Element contentDescription = doc.createElement("ContentDescription");

      Element contentId = doc.createElement("ContentId");
      contentDescription.appendChild(contentId);
      Text txContentId = null;
      txContentId = doc.createTextNode(p_prop[0].getProperty(SLIP_CONTENTID));
      contentId.appendChild(txContentId);

      Element contentFileName = doc.createElement("ContentFileName");
      contentDescription.appendChild(contentFileName);
      Text txContentFileName = doc.createTextNode(p_prop[0].getProperty(SLIP_CONTENTFILENAME));
      contentFileName.appendChild(txContentFileName);

      Element contentFormat = doc.createElement("ContentFormat");
      contentDescription.appendChild(contentFormat);
      // ContentFormat is always the constant XML, whatever the slip file name.
      Text txContentFormat = doc.createTextNode("XML");
      contentFormat.appendChild(txContentFormat);

      Element cdiv = doc.createElement("ContentDivision");
      contentDescription.appendChild(cdiv);
      Text txCdiv = null;
      // A null content division gives an empty element here, unlike the Null text used for sender
      // and receiver.
      if (scontentDivision == null) {
        txCdiv = doc.createTextNode("");
      } else {
        txCdiv = doc.createTextNode(scontentDivision);
      }
      cdiv.appendChild(txCdiv);

      Element contentDataSize = doc.createElement("ContentDataSize");
      contentDescription.appendChild(contentDataSize);
      Text txContentDataSize = doc.createTextNode(p_prop[0].getProperty(SLIP_CONTENTDATASIZE));
      contentDataSize.appendChild(txContentDataSize);

      Element numberOfAttachments = doc.createElement("numberOfAttachments");
      contentDescription.appendChild(numberOfAttachments);
      Text txNumberOfAttachments;
      // With only the slip element the count is 0. Otherwise it comes from attachment.count of the
      // last element, not from the array length; for example, three elements whose last says 2
      // give 2.
      if (p_prop.length < 2) {
        txNumberOfAttachments = doc.createTextNode("0");
      } else {
        txNumberOfAttachments = doc.createTextNode(p_prop[p_prop.length - 1].getProperty(ATTACH_COUNT));
      }
      numberOfAttachments.appendChild(txNumberOfAttachments);

      // Starts at 1 to skip the slip. Each attachment description goes inside ContentDescription
      // after numberOfAttachments, in array order.
      for (int i = 1; i < p_prop.length; i++) {
        contentDescription.appendChild(makeAttachmentTag(doc, p_prop[i]));
      }

      // MessageDataSize
      int msgDataSize = 0;
      // An element's count key chooses which size is added: slip.count picks slip.ContentDataSize
      // and wins if both keys are present, attachment.count picks attachment.ContentDataSize, and
      // an element with neither adds nothing. Example: a slip of 1200 and attachments of 300 and
      // 500 give 2000. A missing or non-numeric size makes parseInt throw NumberFormatException,
      // and a total above Integer.MAX_VALUE wraps to a negative value.
      for (int j = 0; j < p_prop.length; j++) {
        if (p_prop[j].containsKey(SLIP_COUNT)) {
          msgDataSize += Integer.parseInt(p_prop[j].getProperty(SLIP_CONTENTDATASIZE));
        } else if (p_prop[j].containsKey(ATTACH_COUNT)) {
          msgDataSize += Integer.parseInt(p_prop[j].getProperty(ATTACH_CONTENTDATASIZE));
        }
      }
      Element messageDataSize = doc.createElement("MessageDataSize");
      messageDataSize.appendChild(doc.createTextNode(Integer.toString(msgDataSize)));

      // thisDocumentDescription
      Element thisDocDescription = doc.createElement("thisDocumentDescription");
      // Children are appended in this order, which fixes their order in the written XML.
      thisDocDescription.appendChild(messageIdentification);
      thisDocDescription.appendChild(numberOfContents);
      thisDocDescription.appendChild(contentDescription);
      thisDocDescription.appendChild(messageDataSize);
      root.appendChild(thisDocDescription);

      // thisDocumentGenerationDateTime
      SimpleDateFormat format = new SimpleDateFormat ("yyyyMMddHHmmss");
      // The timestamp is the build time in the default time zone, as 14 digits running from the
      // four-digit year down to seconds.
      Element dataTimeStamp = doc.createElement("DataTimeStamp");
      dataTimeStamp.appendChild(doc.createTextNode(
        format.format(new Date())));
      Element thisDocumentGenerationDateTime = doc.createElement("thisDocumentGenerationDateTime");
      thisDocumentGenerationDateTime.appendChild(dataTimeStamp);
      root.appendChild(thisDocumentGenerationDateTime);

      // thisDocumentIdentification
      Element proprietaryDocumentIdentifier = doc.createElement("ProprietaryDocumentIdentifier");
      // Same documentID as MessageIdentification. This element is what X_PATH_DOCUMENTID reads
      // back.
      proprietaryDocumentIdentifier.appendChild(doc.createTextNode(documentID));
      Element thisDocumentIdentifier = doc.createElement("thisDocumentIdentifier");
      thisDocumentIdentifier.appendChild(proprietaryDocumentIdentifier);
      root.appendChild(thisDocumentIdentifier);

      // change coding
      XmlDocument xdoc = (XmlDocument)doc;
      // The header is written to memory first, so its byte length is known before Content-Length
      // is set.
      ByteArrayOutputStream byteos = new ByteArrayOutputStream();
      // The bytes are encoded in the EUC-JP that the XML declaration names.
      OutputStreamWriter osw = new OutputStreamWriter(byteos, "EUC-JP");
      xdoc.write(osw, "EUC-JP");
      ByteArrayDataSource bds = new ByteArrayDataSource(byteos.toByteArray());
      // setDataHandler replaces whatever content the held part had, including a header read
      // earlier by setMessage.
      mbp.setDataHandler(new DataHandler(bds));
      mbp.setHeader (CONTENT_LOCATION, PM_HEADER);
      // byteos.size() counts encoded bytes, so for EUC-JP text with multibyte characters it
      // exceeds the character count.
      mbp.setHeader (CONTENT_LENGTH, String.valueOf(byteos.size()));
      // The binary transfer encoding carries the EUC-JP bytes as they are, without base64 or
      // quoted-printable conversion.
      mbp.setHeader (CONTENT_ENCODING, BINARY);
      mbp.setHeader (CONTENT_TYPE, "text/xml");

    } catch (ParserConfigurationException pce) {
      // Parser setup errors, DOM errors and bad sizes become MimePackException. IOException and
      // MessagingException are rethrown unchanged, for setRequireItem to wrap.
      log.warn (LogFormat.mainMsg (
        "00101107", "ParserConfigurationException: Dom error.", pce.toString()));
      throw new MimePackException (
        "ParserConfigurationException:makeHeaderTag()");
    } catch (DOMException dome) {
      log.warn (LogFormat.mainMsg (
        "00101108", "DOMException: Dom error.", dome.toString()));
      throw new MimePackException (
        "DOMException:makeHeaderTag()");
    } catch (NumberFormatException nfe) {
      log.warn (LogFormat.mainMsg (
        "00101109", "NumberFormatException: Integer.parseInt() error.", nfe.toString()));
      throw new MimePackException (
        "NumberFormatException:makeHeaderTag()");
    } catch (IOException ioe) {
      log.warn(LogFormat.mainMsg (
        "00101110", "IOException: XmlDocument xdoc write error.", ioe.toString()));
      throw ioe;
    } catch (MessagingException me) {
      log.warn (LogFormat.mainMsg (
        "00101111", "MessagingException: in makeHeaderTag().", me.toString()));
      throw me;
    }
  }

  /**
   * make Attachment Tag.
   * @param doc Document object
   * @param prop Property object
   */
  public Element makeAttachmentTag(Document doc, Properties prop)
    throws MessagingException, IOException, MimePackException {

    // doc must be the document the result will be appended to, since a DOM node can only be
    // inserted into the document that created it.
    Element ret_attachmentDescription = doc.createElement("AttachmentDescription");
    Element contentId_attach = doc.createElement("ContentId");
    ret_attachmentDescription.appendChild(contentId_attach);
    Text txContentId_attach = doc.createTextNode(prop.getProperty(ATTACH_CONTENTID));
    contentId_attach.appendChild(txContentId_attach);
    Element attachmentFileName = doc.createElement("AttachmentFileName");
    ret_attachmentDescription.appendChild(attachmentFileName);
    String attachFileName = prop.getProperty(ATTACH_CONTENTFILENAME);
    Text txAttachmentFileName = doc.createTextNode(attachFileName);
    attachmentFileName.appendChild(txAttachmentFileName);
    Element attachmentFormat = doc.createElement("AttachmentFormat");
    ret_attachmentDescription.appendChild(attachmentFormat);
    Text txAttachmentFormat;
    // The format is the text after the last dot: report.pdf gives pdf, data.tar.gz gives gz, and
    // both README and name. give an empty string. A missing file name makes lastIndexOf throw
    // NullPointerException, which makeHeaderTag does not catch.
    if (attachFileName.lastIndexOf(".") != -1) {
      String attachFormat = attachFileName.substring(attachFileName.lastIndexOf(".") + 1, attachFileName.length());
      txAttachmentFormat = doc.createTextNode(attachFormat);
    } else {
      txAttachmentFormat = doc.createTextNode("");
    }
    attachmentFormat.appendChild(txAttachmentFormat);
    Element attachmentFileDataSize = doc.createElement("AttachmentFileDataSize");
    ret_attachmentDescription.appendChild(attachmentFileDataSize);
    Text txAttachmentFileDataSize = doc.createTextNode(prop.getProperty(ATTACH_CONTENTDATASIZE));
    attachmentFileDataSize.appendChild(txAttachmentFileDataSize);

    // The caller appends the returned element. Nothing is attached to the tree here.
    return ret_attachmentDescription;
  }


  /**
   * Header tags are not set by this part; this method does nothing.
   * @param pfrom From Duns
   * @param value header value
   */
  public void setHeaderTag(String pfrom, String value)
    throws MessagingException, MimePackException {
  }
}
