/*
 * Checks RosettaNetXmlHandle on a Pip3B2 instance: the DUNS numbers of both roles, the document ID
 * and the ProductInformationObject entries, with the DTD looked up in a folder given apart from
 * the instance. Each test writes the instance into the temporary folder and builds its own dtd
 * folder, so it controls whether the DTD is there and what it allows.
 */
package net.fenrilor.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import net.fenrilor.com.MimePackException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RosettaNetXmlHandleTest {

    /**
     * Both GlobalBusinessIdentifier elements have the same name and differ only by their fromRole
     * or toRole ancestor, so the reader has to tell them apart by path; the ContentID attribute
     * carries a "cid:" prefix.
     */
    private static final String INSTANCE =
        "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE Pip3B2AdvanceShipmentNotification SYSTEM \"Pip3B2.dtd\">\n"
        + "<Pip3B2AdvanceShipmentNotification>\n"
        + " <fromRole><PartnerRoleDescription><PartnerDescription><BusinessDescription>"
        + "<GlobalBusinessIdentifier>123456789</GlobalBusinessIdentifier>"
        + "</BusinessDescription></PartnerDescription></PartnerRoleDescription></fromRole>\n"
        + " <toRole><PartnerRoleDescription><PartnerDescription><BusinessDescription>"
        + "<GlobalBusinessIdentifier>987654321</GlobalBusinessIdentifier>"
        + "</BusinessDescription></PartnerDescription></PartnerRoleDescription></toRole>\n"
        + " <thisDocumentIdentifier><ProprietaryDocumentIdentifier>ASN0001"
        + "</ProprietaryDocumentIdentifier></thisDocumentIdentifier>\n"
        + " <ProductInformationObject vc:ContentID=\"cid:drawing01\">"
        + "<ObjectName>drawing.pdf</ObjectName></ProductInformationObject>\n"
        + "</Pip3B2AdvanceShipmentNotification>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as US-ASCII under the temporary folder and makes missing parent folders, so
     * a name such as "dtd/Pip3B2.dtd" also creates the dtd folder.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("US-ASCII"));
        return f;
    }

    @Test
    public void readsDunsDocumentIdAndProductInformationObjects() throws Exception {
        File instance = write("ABCDEFGH001.xml", INSTANCE);
        // An empty DTD declares nothing, yet the two-argument setFile is expected to load the
        // instance, so that form must not reject it against the DTD; the file only has to exist
        // for the SYSTEM id to resolve.
        write("dtd/Pip3B2.dtd", "");
        RosettaNetXmlHandle r = new RosettaNetXmlHandle();
        // The DTD folder is given with a trailing separator.
        r.setFile(instance.getPath(), tmp.getRoot() + File.separator + "dtd" + File.separator);
        assertEquals("123456789", r.getFromDuns());
        assertEquals("987654321", r.getToDuns());
        assertEquals("ASN0001", r.getDocumentID());
        PIOEntity[] pio = r.getPIOEntity();
        assertEquals(1, pio.length);
        // Expected without the "cid:" prefix that the attribute has.
        assertEquals("drawing01", pio[0].getPIOContentID());
        assertEquals("drawing.pdf", pio[0].getPIOObjectName());
        // a second call gives the same entries, not the first call's again
        assertEquals(1, r.getPIOEntity().length);
    }

    @Test
    public void dtdMissingFromDtdDirFails() throws Exception {
        File instance = write("ABCDEFGH001.xml", INSTANCE);
        // The dtd folder exists but is empty, so the Pip3B2.dtd named by the DOCTYPE cannot be
        // found and setFile is expected to throw MimePackException.
        tmp.newFolder("dtd");
        try {
            new RosettaNetXmlHandle().setFile(
                instance.getPath(), tmp.getRoot() + File.separator + "dtd" + File.separator);
            fail("a DTD that is not in dtddir must fail");
        } catch (MimePackException expected) {
        }
    }

    @Test
    public void validatingLoadFailsAtLevelTwoAndLoadsAtLevelZero() throws Exception {
        // The DTD declares a as EMPTY, so the child b breaks it while the document stays
        // well-formed.
        File instance = write("broken.xml",
            "<?xml version=\"1.0\"?>\n<!DOCTYPE a SYSTEM \"a.dtd\">\n<a><b/></a>\n");
        write("dtd/a.dtd", "<!ELEMENT a EMPTY>\n");
        String dtddir = tmp.getRoot() + File.separator + "dtd" + File.separator;
        try {
            // At level 2 the DTD is expected to be enforced; level 0 below is expected to load the
            // same file and still give a non-null entry array.
            new RosettaNetXmlHandle().setFile(instance.getPath(), dtddir, 2);
            fail("an instance that breaks its DTD must fail at level 2");
        } catch (MimePackException expected) {
        }
        RosettaNetXmlHandle r = new RosettaNetXmlHandle();
        r.setFile(instance.getPath(), dtddir, 0);
        assertNotNull(r.getPIOEntity());
    }
}
