/*
 * Loads an XML instance file into a DOM and reads data from it. The sender DUNS, receiver DUNS and
 * document ID come from XPath suffixes held in a classpath configuration file. Content ID and
 * object name pairs come from ProductInformationObject elements. Either setFile overload must run
 * first, because it calls readConfig and fills root, rootElement and jxpath, which all the getters
 * read. The three-argument overload adds DTD validation, with ReportError deciding which problems
 * abort the load. Checked parse and configuration failures are printed, logged and rethrown as a
 * MimePackException that carries only a short message.
 */
package net.fenrilor.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.fenrilor.com.MimePackException;
import net.fenrilor.commons.log.LogFormat;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class RosettaNetXmlHandle implements InfXmlHandle {
	
    private static final String rcsid =
        "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/xml/RosettaNetXmlHandle.java,v 1.16 2004/11/29 06:32:38 jdoe Exp $";

    /**
     * One logger shared by every instance of this handler.
     */
    static org.apache.log4j.Category log =
        org.apache.log4j.Category.getInstance(
            net.fenrilor.xml.RosettaNetXmlHandle.class.getName());
    
    /**
     * XPath suffixes filled by readConfig and appended to the root element name by the getters.
     * They stay null if the configuration resource is never found.
     */
    private String x_path_fromduns = null;
    private String x_path_toduns = null;
    private String x_path_documentid = null;
    
    /**
     * State of the last successful setFile; getPIOEntity and the DUNS and document ID getters fail
     * with NullPointerException before any load.
     */
    Element root;
    String rootElement;
    JXPathContext jxpath = null;
    private PIOEntity pio = null;
    
    /**
     * Empty result shared by all calls. It is also passed to toArray so that the returned array
     * has the PIOEntity element type.
     */
    private static final PIOEntity[] NULL_PIO_ARRAY = new PIOEntity[0];
    /**
     * Entries of the document last loaded; getPIOEntity fills it anew on each call.
     */
    private Vector pioVector = new Vector();
    
    
    /**
     * XMLInstanceファイルをDom形式で読み込む
     */
    public void setFile( String filename, String dtdpath )
    throws MimePackException {
    	
    	try {

        // Example on Windows: C:\dtd\a.dtd becomes C:/dtd/a.dtd and then file:C:/dtd/a.dtd. The
        // instance file only gets the separator change, because it is opened with FileInputStream,
        // not as a URI.
        filename = getFilepath( filename );
        dtdpath = getFilepath( dtdpath );
        dtdpath = getFileuri( dtdpath );
        
        // Configuration is reloaded before every parse. A failure there leaves setFile through
        // readConfig's own MimePackException, which the clauses below do not catch.
        this.readConfig();
    	    	

        // newDefaultInstance uses the JDK's built-in parser implementation rather than one looked
        // up on the classpath.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        // Must come before newDocumentBuilder, because a builder takes the factory's feature
        // settings at the moment it is created.
        disableExternalEntities( factory );
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc;
        // The system ID passed to parse is the base against which relative references in the
        // instance, such as its DTD, are resolved; try-with-resources closes the file even when
        // parsing throws.
        try ( InputStream in = new BufferedInputStream( new FileInputStream(filename) ) ) {
            doc = builder.parse( in, dtdpath );
        }
        // These fields are replaced only after a successful parse, so a failed load leaves the
        // previous document's state in place.
        root = doc.getDocumentElement();
        rootElement = root.getNodeName();
		jxpath = JXPathContext.newContext(doc);
        
    	} catch ( SAXParseException spe ) {
        	// This clause sits ahead of the broader SAXException clause because SAXParseException
        	// extends it; malformed input ends up here.
        	spe.printStackTrace();
	 		log.error(LogFormat.mainMsg("00200101",
				"SAXParseException occurred: FILE=" + filename + ", DTD=" + dtdpath, 
	 			spe.toString() ) );
			throw new MimePackException( "setFile() SAXParseException" );
    	} catch ( IOException ioe ) {
        	ioe.printStackTrace();
	 		log.error(LogFormat.mainMsg("00200102",
	 			"IOException occurred: FILE=" + filename + ", DTD=" + dtdpath, 
	 			ioe.toString() ) );
			throw new MimePackException( "setFile() IOException" );
    	} catch (SAXException saxe) {
        	saxe.printStackTrace();
	 		log.error(LogFormat.mainMsg("00200103",
	 			"SAXException occurred: FILE=" + filename + ", DTD=" + dtdpath, 
	 			saxe.toString() ) );
			throw new MimePackException( "setFile() SAXException" );
    	} catch (ParserConfigurationException e) {
        	e.printStackTrace();
	 		log.error(LogFormat.mainMsg("00200104",
	 			"ParserConfigurationException occurred: FILE=" + filename + ", DTD=" + dtdpath, 
	 			e.toString() ) );
			throw new MimePackException( "setFile() ParserConfigurationException" );
    	}

    }

    /**
     * XMLInstanceファイルをDom形式で読み込む
     */
    public void setFile( String filename, String dtdpath, int validlevel )
    throws MimePackException {
    	
    	try {
    	
        filename = getFilepath( filename );
        dtdpath = getFilepath( dtdpath );
        dtdpath = getFileuri( dtdpath );
        
        this.readConfig();
        

        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        disableExternalEntities( factory );
        // Any non-zero level turns on DTD validation. At level 0 the document is parsed without
        // validation, and ReportError is still installed, though at level 0 it throws nothing.
        if( validlevel != 0 ){
        	factory.setValidating(true);
        }
        
        DocumentBuilder builder = factory.newDocumentBuilder();
        ReportError objReport = new ReportError(); 
        objReport.setValidationLevel(validlevel);
        // This replaces the builder's default error handler, so a problem below the level's
        // threshold is neither logged nor fatal.
        builder.setErrorHandler(objReport);
        Document doc;
        try ( InputStream in = new BufferedInputStream( new FileInputStream(filename) ) ) {
            doc = builder.parse( in, dtdpath );
        }
        // As in the two-argument overload, state changes only after parse succeeds.
        root = doc.getDocumentElement();
        rootElement = root.getNodeName();
		jxpath = JXPathContext.newContext(doc);

    	} catch ( SAXParseException spe ) {
        	spe.printStackTrace();
        	log.error(LogFormat.mainMsg("00200105",
	 			"SAXParseException occurred: File=" + filename +
	 			", Dtd=" + dtdpath + ", Validation=" + validlevel, 
	 			spe.toString() ) );
			throw new MimePackException( "setFile() SAXParseException" );
    	} catch ( IOException ioe ) {
        	ioe.printStackTrace();
	 		log.error(LogFormat.mainMsg("00200106",
	 			"IOException occurred: File=" + filename +
	 			", Dtd=" + dtdpath + ", Validation=" + validlevel, 
	 			ioe.toString() ) );
			throw new MimePackException( "setFile() IOException" );
    	} catch (SAXException saxe) {
        	// A SAXException thrown by ReportError arrives in this clause, not the
        	// SAXParseException one, and is logged together with the validation level.
        	saxe.printStackTrace();
        	log.error(LogFormat.mainMsg("00200107",
	 			"SAXException occurred: File=" + filename +
	 			", Dtd=" + dtdpath + ", Validation=" + validlevel, 
	 			saxe.toString() ) );
			throw new MimePackException( "setFile() SAXException" );
    	} catch (ParserConfigurationException e) {
        	e.printStackTrace();
        	log.error(LogFormat.mainMsg("00200108",
	 			"ParserConfigurationException occurred: File=" + filename +
	 			", Dtd=" + dtdpath + ", Validation=" + validlevel, 
	 			e.toString() ) );
			throw new MimePackException( "setFile() ParserConfigurationException" );
    	}
    	
    }

    /**
     * DOMように読み込ませたXMLInstanceファイルから<ProductInformationObject>
     * の<ObjectName>とそれに付随する<vc:ContentID>のattributeを取り出す
     */
	public PIOEntity[] getPIOEntity() {
		
		Node list;
		Node n;
        
        // Matches elements anywhere below the root, in document order. The tag name is compared
        // literally, so a prefixed name such as p:ProductInformationObject does not match.
        NodeList nodelist = root.getElementsByTagName( "ProductInformationObject" );
        // Cleared first so each call returns only its own entries; every call builds new PIOEntity
        // objects.
        pioVector.removeAllElements();
        int num = nodelist.getLength();
        if( num != 0 ) {
            for( int i = 0; i < num; i++ ) {
            	
	        	pio = new PIOEntity();
	        	
				list = nodelist.item( i );
				
				if( list.hasAttributes() ) {
					// Only the first attribute in the element's attribute map is read, whatever
					// its name. DOM does not fix the order of that map.
					n = list.getAttributes().item( 0 );
	            	// Example: an attribute value of cid:abc is stored as abc.
	            	pio.setPIOContentID( getCID( ((Attr)n).getValue() ) );
				}

				NodeList nl = list.getChildNodes();
				
				// Only direct element children named ObjectName are examined; deeper descendants
				// are ignored.
				for ( int j = 0; j < nl.getLength(); j ++ ) {
					if ( Node.ELEMENT_NODE == nl.item( j ).getNodeType() ) {
						Element el = (Element)nl.item( j );
						if ( "ObjectName".equals( el.getNodeName() ) ) {
							NodeList elN1 = el.getChildNodes();
							// Each child node overwrites the name, so the last one wins; an empty
							// ObjectName leaves the name null.
							for ( int k = 0; k < elN1.getLength(); k ++ ) {
								Text text = (Text)elN1.item( k );
								pio.setPIOObjectName( text.getNodeValue() );
							}
						}
					}
				}
				pioVector.addElement( pio );
            }
            // Returns the entries of this call alone.
            return (PIOEntity[])pioVector.toArray( NULL_PIO_ARRAY );
           
        }
        // No matching elements yields the shared empty array, never null.
        return NULL_PIO_ARRAY;
	}

    /**
     * 設定XMLからFrom/To/DocumentIDのXPathを読み込む
     */
    public void readConfig() 
    throws MimePackException {
    	
    	String CONFIG_XML = "net/fenrilor/xml/RosettaNetXmlHandle.xml";
		String FROM = "default/from";
		String TO = "default/to";
		String DOCID = "default/docID";

		try {
				
	        // Only resources visible to the system class loader are searched, not those of this
	        // class's own loader.
	        ClassLoader loader = ClassLoader.getSystemClassLoader();
	        InputStream is = loader.getResourceAsStream(
	        		CONFIG_XML );
			// A missing resource is not treated as an error. The three suffixes keep their
			// previous values, null on first use, and the getters then fail.
			if(is != null){ 
				DocumentBuilderFactory conf_factory = DocumentBuilderFactory.newDefaultInstance();
				disableExternalEntities( conf_factory );
				DocumentBuilder conf_builder = conf_factory.newDocumentBuilder();
				Document conf_doc;
				try {
					conf_doc = conf_builder.parse(is);
				} finally {
					// The resource stream is closed here even if parsing the configuration throws.
					is.close();
				}
				JXPathContext conf_jxpath = JXPathContext.newContext(conf_doc);
				
		        // JXPath evaluates these paths from the configuration document node, so its top
		        // element must be default, with children from, to and docID. The text of each
		        // child becomes a suffix.
		        x_path_fromduns = (String) conf_jxpath.getValue( FROM );
				x_path_toduns = (String) conf_jxpath.getValue( TO );
				x_path_documentid  = (String) conf_jxpath.getValue( DOCID );
			}
	        
		} catch ( ParserConfigurationException pce ) {
		 		pce.printStackTrace();
		 		log.error(LogFormat.mainMsg("00200109",
					"readConfig() ParserConfigurationException: ", 
					pce.toString() ) );
				throw new MimePackException( "readConfig() ParserConfigurationException" );
		} catch ( IOException ioe ) {
		 		ioe.printStackTrace();
		 		log.error(LogFormat.mainMsg("00200110",
					"readConfig() IOException: ", 
					ioe.toString() ) );
				throw new MimePackException( "readConfig() IOException" );
		} catch ( SAXException saxe ) {
		 		saxe.printStackTrace();
		 		log.error(LogFormat.mainMsg("00200111",
					"readConfig() SAXException: ", 
					saxe.toString() ) );
				throw new MimePackException( "readConfig() SAXException" );
		} catch ( JXPathException jpe ) {
		 		jpe.printStackTrace();
		 		log.error(LogFormat.mainMsg("00200112",
					"readConfig() JXPathException: ", 
					jpe.toString() ) );
				throw new MimePackException( "readConfig() JXPathException" );
			}
    	
    }
    
    /**
     * 外部実体の解決を行わないようにパーサを設定する
     */
    private static void disableExternalEntities( DocumentBuilderFactory factory )
    throws ParserConfigurationException {
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    }
    
    /**
     * ContentIDから先頭のcid:の部分を取り除く
     */
    public String getCID( String p_cid ) {
    	String cid = null;
    	// Example: cid:abc gives abc. Any other value, including one with an uppercase CID:
    	// prefix, is returned unchanged; a null argument throws NullPointerException.
    	if( p_cid.startsWith( "cid:" ) ) {
    		cid = p_cid.substring( "cid:".length() );
    		return cid;
    	} else {
			return p_cid;
    	}
    	
    }
    
    /**
     * ファイルパスの区切りをWindowsの場合、"\"→"/"にする
     */
    public String getFilepath( String filepath ) {
    	// Converts only where the separator is a backslash. On other platforms the path is
    	// returned as given, including any backslashes it contains.
    	if ( File.separatorChar == '\\' ) {
    		filepath = filepath.replace( File.separatorChar, '/' );
    	}
    	return filepath;
    }
    
    /**
     * ファイルURIの前方に"file:"が無いときに付け加える
     */
    public String getFileuri( String filepath ) {
    	// Example: /dtd/a.dtd becomes file:/dtd/a.dtd. A value that already starts with file: is
    	// left alone, so the prefix is never doubled.
    	if ( !filepath.startsWith("file:") ) {
    		filepath = "file:".concat( filepath );
    	}
    	return filepath;
    }
    
    /**
     * Fromで指定されたDUNSを返す
     */
    public String getFromDuns() 
    throws MimePackException {
    	// Only a placeholder: each path through this method either assigns the query result or
    	// throws.
    	String fromduns = "";
		try {
	    	// Example: root element Order with suffix /From/Id gives the path Order/From/Id,
	    	// evaluated from the document node.
	    	fromduns = (String) jxpath.getValue( 
	    	 		rootElement.concat( x_path_fromduns ) );
		} catch ( NullPointerException npe ) {
			// NullPointerException means setFile has not run, so jxpath or rootElement is null, or
			// readConfig found no configuration, so the suffix is null.
			log.error( LogFormat.mainMsg("00200113",
				"getFromDuns().getValue() is null.",
				npe.toString() ) );
			throw new MimePackException( "getFromDuns().getValue() is null." );
		} catch ( JXPathException jpe ) {
	 		// With JXPath's default non-lenient context, a path that matches nothing also lands in
	 		// this clause.
	 		jpe.printStackTrace();
	 		log.error(LogFormat.mainMsg("00200114",
				"getFromDuns().getValue() error: ", 
				jpe.toString() ) );
			throw new MimePackException( "getFromDuns().getValue() error" );
		}

    	return fromduns;

    }
    
    /**
     * Toで指定されたDUNSを返す
     */
    public String getToDuns() 
    throws MimePackException {
    	String toduns = "";
		try {
			// Same lookup as getFromDuns but with the to suffix; the same null and no-match
			// failures apply.
			toduns = (String) jxpath.getValue(
					rootElement.concat( x_path_toduns ) );
		} catch ( NullPointerException npe ) {
			log.error( LogFormat.mainMsg("00200115",
				"getToDuns().getValue() is null.",
				npe.toString() ) );
			throw new MimePackException( "getToDuns().getValue() is null." );
		} catch ( JXPathException jpe ) {
	 		jpe.printStackTrace();
	 		log.error(LogFormat.mainMsg("00200116",
				"getToDuns().getValue() error: ", 
				jpe.toString() ) );
			throw new MimePackException( "getToDuns().getValue() error" );
		}

    	return toduns;

    }

    /**
     * DocumentIDを返す
     */
	public String getDocumentID()
	throws MimePackException {
		String documentid = "";
		try {
			// Same lookup as getFromDuns but with the document ID suffix; the same null and
			// no-match failures apply.
			documentid = (String) jxpath.getValue(
					rootElement.concat( x_path_documentid ) );
		} catch ( NullPointerException npe ) {
			log.error( LogFormat.mainMsg("00200117",
					"getDocumentID().getValue() is null.",
					npe.toString() ) );
			throw new MimePackException( "getDocumentID().getValue() is null." );
		} catch ( JXPathException jpe ) {
		 		jpe.printStackTrace();
				log.error(LogFormat.mainMsg("00200118",
					"getDocumentID().getValue() error: ", 
					jpe.toString() ) );
				throw new MimePackException( "getDocumentID().getValue() error" );
		}
		return documentid;
	}
}
