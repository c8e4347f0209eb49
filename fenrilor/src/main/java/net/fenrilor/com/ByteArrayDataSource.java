package net.fenrilor.com;

/**
 * DataSource over a byte array, used by AttachmentPart.setByteData and XMLPart.makeHeaderTag.
 * The work is done by the JavaMail class of the same name; the content type is left to the part's
 * own Content-Type header.
 */
public class ByteArrayDataSource extends javax.mail.util.ByteArrayDataSource {

    /**
     * @param data the bytes of the part
     */
    public ByteArrayDataSource(byte[] data) {
        super(data, "application/octet-stream");
    }
}
