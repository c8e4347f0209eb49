/*
 * Builds a message with MimePackJoin from a document file, a binary attachment and a header,
 * writes it to a file, then reads it back with MimePackDivide and checks that the header fields
 * and the attachment bytes come back unchanged. The header gets its required items from the joiner
 * through getRequireItem, which is called only after both attachment parts have been set on it.
 */
package net.fenrilor.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's job: a message joined by MimePackJoin is divided again by MimePackDivide.
 */
public class MimePackJoinTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void joinedMessageIsDividedBack() throws Exception {
        File doc = tmp.newFile("order.xml");
        Files.write(doc.toPath(), "<order>1</order>".getBytes("US-ASCII"));
        File attach = tmp.newFile("drawing.bin");
        // The bytes include a zero, 0xff and a CR LF pair, so the byte comparison at the end
        // catches any text-mode or charset change of the attachment on the way through.
        byte[] bytes = {0, 1, 2, (byte) 0xff, '\r', '\n', 'x'};
        Files.write(attach.toPath(), bytes);

        MimePackJoin mpack = new MimePackJoin();
        AttachmentPart content = new AttachmentPart();
        content.setFile(doc.getPath());
        content.setContentLocation("PM-Content");
        // The document ID is set only on the content part, yet it is asserted later on the read
        // header, so it reaches the header through getRequireItem.
        content.setDocumentID("DOC0001");
        mpack.setContent(content);
        AttachmentPart attachment = new AttachmentPart();
        attachment.setContentID("drawing01");
        attachment.setFile(attach.getPath());
        attachment.setContentLocation("PM-Attachment");
        mpack.setContent(attachment);
        XMLPart header = new XMLPart();
        // The company name uses non-ASCII characters, so the round trip also checks that the
        // header keeps its encoding.
        header.setCompanyName("\u682a\u5f0f\u4f1a\u793e\u898b\u672c");
        header.setFromDuns("123456789");
        header.setToDuns("987654321");
        header.setContentDivision("ABCDEF");
        // Read after the content and attachment parts are set, so the items can reflect them.
        header.setRequireItem(mpack.getRequireItem());
        mpack.setContent(header);
        File message = new File(tmp.getRoot(), "message");
        mpack.getMimeMessage(message.getPath());

        MimePackDivide divide = new MimePackDivide(message.getPath());
        // The header is looked up by the Content-Location "PM-Header", which this test never sets
        // on the header part itself.
        XMLPart read = (XMLPart) divide.getContent("PM-Header");
        assertEquals("123456789", read.getFromDuns());
        assertEquals("987654321", read.getToDuns());
        assertEquals("ABCDEF", read.getContentDivision());
        assertEquals("DOC0001", read.getDocumentID());
        assertEquals("\u682a\u5f0f\u4f1a\u793e\u898b\u672c", read.getCompanyName());
        InfMimePart[] parts = divide.getContents("PM-Attachment");
        assertEquals(1, parts.length);
        // getFile is expected to write into this folder under the attachment's own file name,
        // drawing.bin, which is the name read back on the next lines.
        File out = tmp.newFolder("out");
        ((AttachmentPart) parts[0]).getFile(out.getPath());
        assertArrayEquals(bytes, Files.readAllBytes(new File(out, "drawing.bin").toPath()));
    }
}
