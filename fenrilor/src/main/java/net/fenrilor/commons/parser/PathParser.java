package net.fenrilor.commons.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the text of chosen elements from an XML document with SAX. Each element is registered
 * with setPath as the slash-separated element names from the root element down, e.g.
 * "FenriLorHeader/fromRole/PartnerRoleDescription/GlobalBusinessIdentification", and its text is
 * read with getValue after parse. The platform's own parser is used, whatever other JAXP factory
 * the class path registers.
 */
public class PathParser extends DefaultHandler {

    /** Whether the parser validates against the document's DTD. */
    private boolean validating = false;
    /** The registered element paths. */
    private Set<String> paths = new HashSet<String>();
    /** Text of the registered elements found by the last parse, by path. */
    private Map<String, String> values = new HashMap<String, String>();
    /** Path of the element being read. */
    private String path = "";
    /** Text gathered for the registered element being read, null outside one. */
    private StringBuilder text = null;

    /**
     * @param pvalidating true to validate against the document's DTD
     */
    public void setValidating(boolean pvalidating) {
        validating = pvalidating;
    }

    /**
     * Registers an element whose text parse should keep.
     * @param ppath element names from the root element down, joined by "/"
     */
    public void setPath(String ppath) {
        paths.add(ppath);
    }

    /**
     * Reads a document and keeps the text of each registered element in it.
     * @param ins the document
     * @throws SAXException the document is not well-formed XML
     * @throws IOException the stream cannot be read
     */
    public void parse(InputStream ins) throws SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setValidating(validating);
        values.clear();
        path = "";
        try {
            factory.newSAXParser().parse(ins, this);
        } catch (ParserConfigurationException pce) {
            throw new SAXException(pce);
        }
    }

    /**
     * @param ppath a registered path
     * @return the element's text, or null where the document has no such element
     */
    public String getValue(String ppath) {
        return values.get(ppath);
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        path = path.length() == 0 ? qName : path + "/" + qName;
        text = paths.contains(path) ? new StringBuilder() : null;
    }

    public void characters(char[] ch, int start, int length) {
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName) {
        if (text != null) {
            values.put(path, text.toString());
            text = null;
        }
        path = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
    }
}
