/*
 * A SAX error handler that stops parsing on warnings, errors or fatal errors, depending on a
 * configured level. Call setValidationLevel before parsing starts. Each callback compares the
 * level with its own threshold: warnings stop parsing at 3 or more, errors at 2 or more, and fatal
 * errors at 1 or more. At or above the threshold the callback logs the problem and throws. Below
 * it the callback returns silently, nothing is logged, and the parser is free to carry on.
 */
package net.fenrilor.xml;

import net.fenrilor.commons.log.LogFormat;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ValidateでParseエラーの際に出力するエラーレポーター
 */
public class ReportError extends DefaultHandler {
	
    private static final String rcsid =
        "@(#) $Header: /prj01/CVSROOT/service/edi/mimepack/src/net/fenrilor/xml/ReportError.java,v 1.3 2004/11/29 06:32:37 jdoe Exp $";

    /**
     * One logger shared by every instance of this handler.
     */
    static org.apache.log4j.Category log =
        org.apache.log4j.Category.getInstance(net.fenrilor.xml
            .ReportError.class.getName());

/*=============================================================================
  =========== インスタンス情報 ================================================
  =============================================================================*/
    /** Validation Level */
    private int validationLevel = 0;

	/*=============================================================================
	=========== コンストラクタ ==================================================
	 =============================================================================*/
	/**
	 * デフォルト・コンストラクタ
	 */
    public ReportError() {
        super();
    }

	/* (非 Javadoc)
	 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
	 */
    public void warning (SAXParseException saxe) throws SAXException {
        // Example: at level 3 a warning is logged and rethrown; at level 2 or lower the same
        // warning is ignored and parsing continues.
        if ( validationLevel >= 3 ) {
			log.warn( LogFormat.mainMsg("00200301",
            	"Parsing Warning: " +
                "Line=" + saxe.getLineNumber() + ", " +
        	   	"URI=" + saxe.getSystemId() + ", " +
        	   	"Validation=" + this.validationLevel + ", " +
        	   	"Message=" + saxe.getMessage(),
                saxe.toString()) );
            // Throwing from the callback is what makes parse() give up. The caller receives this
            // plain SAXException, not the SAXParseException passed in.
            throw new SAXException( "Warning encountered" );
        }
    }


	/* (非 Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
    public void error (SAXParseException saxe) throws SAXException {
    	// Errors, which include validity violations reported by a validating parser, stop parsing
    	// only from level 2 upward.
    	if ( validationLevel >= 2 ) {
			log.error( LogFormat.mainMsg("00200302",
            	"Parsing Error: " +
                "Line=" + saxe.getLineNumber() + ", " +
        	   	"URI=" + saxe.getSystemId() + ", " +
        	   	"Validation=" + this.validationLevel + ", " +
        	   	"Message=" + saxe.getMessage(),
                saxe.toString()) );
            throw new SAXException( "Error encountered" );
        }
    }


	/* (非 Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
    public void fatalError (SAXParseException saxe) throws SAXException {
        // At level 0 this returns even for a fatal error, so what happens next is left to the
        // parser.
        if ( validationLevel >= 1 ) {
			log.error( LogFormat.mainMsg("00200303",
            	"Parsing Fatal Error: " +
                "Line=" + saxe.getLineNumber() + ", " +
        	   	"URI=" + saxe.getSystemId() + ", " +
        	   	"Validation=" + this.validationLevel + ", " +
        	   	"Message=" + saxe.getMessage(),
                 saxe.toString()) );
            throw new SAXException( "Fatal Error encountered" );
        }
    }
    
    /**
     * Validationレベルを設定する 
     * 0:validationなし
     * 1:Fatal Errorでエラーとする
     * 2:Errorでエラーとする
     * 3:Warnningでエラーとする
     * @param validlevel の設定
     */
    public void setValidationLevel(int validlevel){
    	// The value is not range-checked: anything above 3 acts like 3, and any negative value
    	// acts like 0.
    	this.validationLevel = validlevel;
    }
}
