/*
 * Runs a RosettaNet HTTP send or receive job from the command line. It first validates the
 * arguments, loads a properties file, checks that the working directories exist and takes a lock,
 * then runs one of three modes. In snd mode it repeatedly takes the first file in SENDFILE whose
 * name starts with the fileid and packs it, with the attachments it references, into a MIME
 * message under BASEDIR/snd. It then moves the source files away and launches a separate
 * PmartClient JVM. With SENDCOLLECT on, the messages are concatenated into one file and
 * PmartClient runs once at the end. In rcv and rcm modes PmartClient runs first, then each fetched
 * message is split by MimeFileDivide and archived. checkArgs and getProperty fill the static
 * fields every other method reads, so they must run before anything else.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import net.fenrilor.com.AttachmentPart;
import net.fenrilor.com.MimeFileDivide;
import net.fenrilor.com.MimePackJoin;
import net.fenrilor.com.XMLPart;
import net.fenrilor.xml.PIOEntity;
import net.fenrilor.xml.RosettaNetXmlHandle;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class RNHTTPClient
{
    private static final String   rcsid =
        "@(#) $Header: /prj01/CVSROOT/service/edi/htf/rnhttpclient/src/RNHTTPClient.java,v 1.8 2005/05/02 04:47:55 devuser Exp $";

    /**
     * Holds the JVM heap flags after getProperty, e.g. "-Xmx128M -Xms128M", spliced verbatim into
     * the PmartClient command line.
     */
    private static String extendMemory; // JVM Extended memory
    private static String configfile;   // Config information file information
    /**
     * One of snd, rcv or rcm. checkArgs rejects anything else, so main's dispatch always takes one
     * of its three branches.
     */
    private static String mode;         // Snd/Rcv/RCM Mode
    /**
     * Exactly 8 characters, checked in checkArgs. It is used as the filename prefix when matching
     * files, and its first six characters become the content division of each send message.
     */
    private static String fileid;       // File ID
    /**
     * Empty for snd and rcv. In rcm mode it is the required fourth argument and must be exactly 8
     * characters.
     */
    private static String sequence_no;  // SequenceNumber Updated

    /**
     * These directory paths come from the config file. getProperty fails if SENDFILE, SENDATTACH,
     * RECVFILE, RECVATTACH or BASEDIR is missing, and checkSystem then requires each to be
     * readable.
     */
    private static String SENDFILE    ; // Send File     Directory
    private static String SENDATTACH  ; // Send Attachment Directory
    private static String RECVFILE    ; // Recv File      Directory
    private static String RECVATTACH  ; // Recv Attachment Directory
    private static String BASEDIR     ; // Work Directory
    /**
     * Derived in getProperty as BASEDIR/dtd. It is passed with a trailing separator to
     * RosettaNetXmlHandle whenever a send file is parsed.
     */
    private static String DTDDIR      ; // HTTPClient dtd Directory

    /**
     * Printed only in the usage banner by checkArgs.
     */
    private static  String VERSION    = "version1.3.2 2006-03-31" ;

    /**
     * Changed only when the config value is "true" or "false" in any letter case. Any other value,
     * or no key, leaves it false.
     */
    private static boolean SENDCOLLECT  = false;  // collect send files into one message
    /**
     * Its output setup comes from BASEDIR/etc/PmartClient.properties, which main loads only after
     * getProperty. checkArgs and getProperty run before that, so they report to standard output
     * instead.
     */
    private static Category cat = 
        Category.getInstance(RNHTTPClient.class.getName());


    /**
     * The order of steps is required: getProperty reads configfile set by checkArgs, logging and
     * the lock both need BASEDIR from getProperty, and the mode methods need the checked
     * directories. Each failing step exits with status 1.
     */
    public static void main( String[] args )
    {
        // Argument check 
        if( checkArgs(args) == 1 )
        {
            System.exit(1);
        }
        // Get config file contents
        if( getProperty() == 1)
        {
            System.exit(1);
        }
        // Logger Configurator
        PropertyConfigurator.configure
            (BASEDIR + File.separator + "etc" + File.separator + 
                "PmartClient.properties");

        // Directory check
        if( checkSystem() == 1)
        {
            log(
                "error",
                "Directory check error" );
            System.exit(1);
        }
        // Lock check

        PmartLock lock = PmartLock.getInstance
                (".RNHTTPClient");
        // The lock named .RNHTTPClient is registered under BASEDIR. A false result from Lock(true)
        // is treated as another run already holding it, and the program exits with 1 before any
        // mode runs.
        lock.RegisterLockDir(BASEDIR);
        if( !lock.Lock(true)   )
        {
            log(
                "error",
                "  [err]                      ERROR: The program has already started." );
            System.exit(1);
        }
        // Each mode method returns 1 on failure, which becomes exit status 1. A run that returns
        // normally falls through to exit status 0.
        if( mode.equals("snd"))
        {
            if( snd(configfile,fileid) == 1 )
            {
                System.exit(1);
            }
        }else
        if( mode.equals("rcv"))
        {
            if( rcv(configfile,fileid) == 1)
            {
                System.exit(1);
            }
        }else
        if( mode.equals("rcm"))
        {
            if( rcm(configfile,fileid,sequence_no) == 1)
            {
                System.exit(1);
            }
        }
    
        // Send/Receive/Resend control
        // complete
        System.exit(0);
    }
    /**
     * Validates the command line and stores configfile, mode, fileid and sequence_no in the static
     * fields as it goes. It returns 1 with a message at the first problem. Example: "cfg snd
     * ABCDEF01" passes. "cfg snd ABCDEF01 00000001" passes every field check but fails the
     * 3-argument rule for snd. "cfg rcm ABCDEF01" fails the 4-argument rule for rcm.
     */
    private static int checkArgs(String[] args)
    {
        // Argument length check
        if( args.length < 3 || args.length > 4 )
        {
            System.out.println("RosettaNet HTTP client "+VERSION );
            System.out.println("Usage:java RNHTTPClient config snd | rcv fileid");
            System.out.println("      java RNHTTPClient config rcm fileid sequencce_no");
            return 1;
        }
        // configfile OK?
        configfile = args[0] ;
        File x = new File(configfile);
        // Only readability is tested here; getProperty later checks that the path exists before
        // loading it.
        if(!x.canRead())
        {
            System.out.println("Cannot get configfile info");
            return 1;
        }
        // Mode   
        mode = args[1];
        if     (    (!mode.equals("snd")) 
                 && (!mode.equals("rcv")) 
                 && (!mode.equals("rcm")) ){
            System.out.println("RosettaNet HTTP client "+VERSION );
            System.out.println("Usage:java RNHTTPClient config snd | rcv fileid");
            System.out.println("      java RNHTTPClient config rcm fileid sequencce_no");
            return 1;
        }
        // fileid 8 byte check
        fileid=args[2];
        // Length is counted in chars. getContentDivision relies on this to take six characters
        // without going out of range.
        if( fileid.length() != 8  ){
            System.out.println("ERROR : fileid is not 8 characters");
            return 1;
        }
        sequence_no = "";
        // The sequence number is stored only for rcm. A fourth argument with snd or rcv is ignored
        // here and then rejected by the count check below.
        if( args.length == 4 && mode.equals("rcm"))
        {
            sequence_no=args[3];
            if( sequence_no.length() != 8  ){
                System.out.println("ERROR : sequence number is not 8 characters");
                return 1;
            }
        }

        // The exact argument count per mode is checked last, after the individual field checks
        // have already run.
        if(  (args.length != 3) 
           && (  (mode.equals("snd")) || (mode.equals("rcv")) ) ){
            System.out.println("RosettaNet HTTP client "+VERSION );
            System.out.println("Usage:java RNHTTPClient config snd | rcv fileid");
            System.out.println("      java RNHTTPClient config rcm fileid sequencce_no");
            return 1;
        }

        if(  (args.length != 4) 
           && (  (mode.equals("rcm"))  ) ){
            System.out.println("RosettaNet HTTP client "+VERSION );
            System.out.println("Usage:java RNHTTPClient config snd | rcv fileid");
            System.out.println("      java RNHTTPClient config rcm fileid sequencce_no");
            return 1;
        }
         
        return 0; // completion
    }

    /**********************************************************
     *   config file get
     **********************************************************/
    private static int getProperty(){

        // Only these three are reset before loading. The other directory fields keep any earlier
        // values until they are assigned below.
        SENDFILE   = "";      
        SENDATTACH = "";
        BASEDIR    = "";

        Properties prop = new Properties();  
        try {
            File f = new File(configfile);
            if(!f.exists()){
                System.out.println("ERROR: No such file. filename = " + configfile);
                return 1;
            }
            // The try-with-resources block closes the stream even when load throws. The exception
            // then reaches the outer catch, which returns 1.
            try (FileInputStream conf = new FileInputStream(configfile)) {
                prop.load(conf);
            }
            SENDFILE   = prop.getProperty("SENDFILE");
            // Properties.getProperty returns null only for an absent key, so an empty value such
            // as "SENDFILE=" passes this check and fails later in checkSystem. The message here
            // can only ever print null.
            if(SENDFILE == null){
                System.out.println("ERROR: SENDFILE is " + SENDFILE);
                return 1;
            }
            SENDATTACH = prop.getProperty("SENDATTACH");
            if(SENDATTACH == null){
                System.out.println("ERROR: SENDATTACH is " + SENDATTACH);
                return 1;
            }

            RECVFILE   = prop.getProperty("RECVFILE");
            if(RECVFILE == null){
                System.out.println("ERROR: RECVFILE is " + RECVFILE);
                return 1;
            }
            RECVATTACH = prop.getProperty("RECVATTACH");
            if(RECVATTACH == null){
                System.out.println("ERROR: RECVATTACH is " + RECVATTACH);
                return 1;
            }

            BASEDIR = prop.getProperty("BASEDIR");
            if(BASEDIR == null){
                System.out.println("ERROR: BASEDIR is " + BASEDIR);
                return 1;
            } 
            // Depends on BASEDIR, so it is set only after BASEDIR has been checked for null.
            DTDDIR = BASEDIR + File.separator + "dtd";

            // Example: extendMemory=256M becomes "-Xmx256M -Xms256M". With no key, both sizes
            // default to 128M.
            extendMemory = prop.getProperty("extendMemory");
            if(extendMemory == null){
                extendMemory = "128M";
            }
            extendMemory = "-Xmx"+extendMemory+" -Xms"+extendMemory;

            // snd temporary directory 
            //   if SENDCOLLECT is true then temporary (wk_) files are created
            //   and the files of the fileid are gathered by snd mode.
            String SC = prop.getProperty("SENDCOLLECT");
            if(SC != null ){
                // Example: "TRUE" sets SENDCOLLECT to true. "yes" fails this test, leaving
                // SENDCOLLECT at its previous value, which is false at start.
                if( SC.toLowerCase().equals("true") || SC.toLowerCase().equals("false") )
                {
                    SENDCOLLECT=Boolean.valueOf(SC.toLowerCase()).booleanValue();
                }
            }
        }catch(Exception ex){
            // Any exception, including one from Properties.load on bad input, is printed and
            // turned into return 1.
            System.out.println("Exception Error : " + ex);
            return 1;
        }
        return 0; // completion
    }
    /**********************************************************
     *   Directory check
     **********************************************************/
    private static int checkSystem(){

        // SENDFILE
        File x = new File(SENDFILE);
        // Each directory is tested with canRead only, in the order listed. Checking stops at the
        // first failure, and each failure logs its own message code.
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory SENDFILE not found  (03450200)" );
            return 1;
        }
        // SENDATTACH
        x = new File(SENDATTACH);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory SENDATTACH not found  (03450210)" );
            return 1;
        }
        // SndFileBack
        String DIR = "SndFileBack";
        // The fixed subdirectories under BASEDIR must already exist; nothing in this class creates
        // them.
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450220)" );
            return 1;
        }
        // SndAttachBack
        DIR = "SndAttachBack";
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450230)" );
            return 1;
        }
        // snd
        DIR = "snd";
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450240)" );
            return 1;
        }
        // sndwork
        DIR = "sndwork";
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450250)" );
            return 1;
        }
        // sndback
        DIR = "sndback";
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450260)" );
            return 1;
        }



        // RECVFILE
        x = new File(RECVFILE);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory RECVFILE not found  (03450270)" );
            return 1;
        }
        // RECVATTACH
        x = new File(RECVATTACH);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory RECVATTACH not found  (03450280)" );
            return 1;
        }
        // rcv
        DIR = "rcv";
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450290)" );
            return 1;
        }
        // rcverr
        DIR = "rcverr";
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450295)" );
            return 1;
        }
        // rcvback
        DIR = "rcvback";
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450296)" );
            return 1;
        }
        // SndFileWork
        DIR = "SndFileWork";
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450297)" );
            return 1;
        }
        // SndAttachWork
        DIR = "SndAttachWork";
        x = new File(BASEDIR + File.separator + DIR);
        if(!x.canRead())
        {
            log(
                "error",
                "  [err]                      ERROR : Directory " + DIR + " not found (03450298)" );
            return 1;
        }
        return 0;
    }
    /**********************************************************
     *  Send Mode
     *     (1) Making Send MIME message from Send File 
     **********************************************************/
    private static int snd(String configfile,String fileid){
        // Prefix for generated message names. It is empty in normal mode and "wk_" in collect
        // mode, so makeSendFile then writes snd/wk_<name> for later concatenation.
        String wk ="";
        // Stays null until the first catSendFile call opens the combined output. sndFileName
        // becomes the first matched file's name and names that combined file.
        BufferedOutputStream sndbuff = null;
        String sndFileName="";
        // In collect mode, preSndAll runs once before the loop. In normal mode, preSnd runs at the
        // start of every pass instead.
        if(SENDCOLLECT){
            if( preSndAll() == 1)
            {
                log(
                    "error",
                    "  [err]                      ERROR : preSnd error (03450305)" );
                return 1;
            }
            wk = "wk_";
        }
        // The loop ends when no file in SENDFILE starts with fileid. Each pass moves the matched
        // file out of SENDFILE through moveSnd, so the next pass picks the next name in sorted
        // order.
        for(;;)
        {
            File f = new File(SENDFILE);
            if(!SENDCOLLECT){
                // preSnd moves already-generated files aside and runs PmartClient again if snd or
                // sndwork still holds anything, so leftovers are handled before a new message is
                // built.
                if( preSnd()  != 0 ){ 
                    log(
                        "error",
                        "  [err]                      ERROR : preSnd error (03450310)" );
                    return 1;
                }
            }
            // Job search of Send File receive directory 
            String matchFileName=getMatchFileName(f,fileid);
            // An empty name means no match remains. In collect mode this is where the combined
            // file is finished, the work copies go to the back directories and PmartClient runs
            // once. If nothing matched at all, sndbuff is null and writeSndBuff returns 0 at once,
            // but the move and the PmartClient run still happen.
            if(matchFileName.equals("")){
                    // fileid match file is none

                if(SENDCOLLECT){
                    // Send File Cat
                    if( writeSndBuff(sndFileName,sndbuff) == 1)
                    {
                        log(
                        "error",
                        "  [err]                      ERROR : catFile create error (03450327)" );
                        return 1;
                    }

                    if( moveFileWork2Back() == 1 )
                    {
                        log(
                            "error",
                            "  [err]                      ERROR : File move error (03450330)" );
                        return 1;
                    }
                    //PmartClient exec
                    if(!PmartClient(configfile,"snd",fileid,"")){
                        log(
                            "error",
                            "  [err]                      ERROR : PmartClient error (03450340)" );
                        return 1;
                    }
                }
                break;
            }
            // fileid match file found
            if( makeSendFile(matchFileName,wk) == 1)
            {
                log(
                        "error",
                        "  [err]                      ERROR : Send File create error (03450320)" );
                return 1;
            }

            if(SENDCOLLECT){
                // The first match names the combined file, and later matches are appended to the
                // same stream. Example: matches ABCDEF01a and ABCDEF01b both end up in
                // snd/ABCDEF01a.
                if( sndFileName.equals("") ) sndFileName = matchFileName;
                // catSendFile copies snd/wk_<name> into the combined stream, deletes the piece and
                // returns the stream for the next pass, or null on failure.
                sndbuff=catSendFile("wk_"+matchFileName,sndFileName,sndbuff);
                if( sndbuff==null )
                {
                    log(
                        "error",
                        "  [err]                      ERROR : Send File cat error (03450325)" );
                    return 1;
                }
            }
            //    Send File move 
            if( moveSnd(matchFileName) == 1)
            {
                log(
                        "error",
                        "  [err]                      ERROR : File move error ("+matchFileName+") (03450326)" );
                return 1;
            }
            // In normal mode, each generated message is handed to PmartClient right after it is
            // built: one child process per message.
            if(!SENDCOLLECT){
                // PmartClient exec
                if(!PmartClient(configfile,"snd",fileid,""))
                {
                    log(
                            "error",
                            "  [err]                      ERROR : PmartClient error (03450340)" );
                    return 1;
                }
            }
        }
        return 0;
    }
/*********************************************************
 *  Send directory Pre-processing
 *      (1) is snd directory file none?
 *      (2) Execution of PmartClient when files remain in
 *          snd or sndwork directory
 ************************************************************/
    private static int preSnd(){

        // sndwork directory
        File wk   = new File(BASEDIR + File.separator + "sndwork");
        // snd directory
        File snd  = new File(BASEDIR + File.separator + "snd");
        // Both listings are taken before moveFile and before the ZERO file is created. The checks
        // below therefore use these earlier counts, not the directory's state after those steps.
        String[] wkList  = wk.list();
        String[] sndList = snd.list();

        // fils that exist in SENDFILE is moved to SendFileBack
        if( moveFile() == 1){
            log(
                "error",
                "  [err]                      ERROR : moveFile error (03450400)" );
            return 1;
        }

        // files exist in sndwork but none in snd: create a ZERO file in snd directory
        if( wkList.length > 0 && sndList.length == 0 ){
            File zerofile = new File(BASEDIR + File.separator + "snd" + File.separator + fileid + "ZERO");
            try{
                zerofile.createNewFile();
            }catch (IOException ex)
            {
                log(
                    "error",
                    "  [err]                      ERROR : "+ex+" (03450410)" );
                return 1;
            }
        }
        // In snd directory, executes PmartClient when extra files exist
        if(sndList .length > 0 || wkList.length > 0)
        {
            if(!PmartClient(configfile,"snd",fileid,""))
            {
                log(
                    "error",
                    "  [err]                      ERROR : PmartClient error (03450420)" );
                return 1;
            }
        }
        return 0;
    }
    /**********************************************************
     *   Files in the SendFile directory that also exist in the
     *   snd directory are moved to SendFileBack directory
     **********************************************************/
    private static int moveFile(){

		// Compares names in BASEDIR/snd against SENDFILE. In normal mode makeSendFile writes its
		// message under the same name as the send file, so a name present in both is a send file
		// that already has a message. That send file is moved to SndFileBack, replacing any backup
		// of the same name.
		File snd  = new File(BASEDIR + File.separator + "snd");
		File wk = new File(SENDFILE);

		String[] sndList = snd.list();
		String[] wkList = wk.list();

		// Every snd name is compared with every SENDFILE name. Each SENDFILE entry matches at most
		// one snd entry, because names within a directory are unique.
		for(int ii=0;ii<sndList.length;ii++){
			for(int jj=0;jj<wkList.length;jj++){
    			if(sndList[ii].equals(wkList[jj])){

					// rename file
                    File s = new File(SENDFILE + File.separator + wkList[jj]);
                    File d = new File(BASEDIR + File.separator + "SndFileBack" + File.separator + wkList[jj]);
                    if(d.exists()){ 
                        d.delete(); 
                    }
                    // The first failed rename returns 1, and earlier moves stay in place.
                    if (!s.renameTo(d)){ 
                            log(
                                "error",
                                "  [err]                      ERROR : can not move file from "+s+"to"+d+" (03450500)" );
                        	return 1;
                    }
				}
			}
		}
    	return 0;
    }
    /**********************************************************
     *   From Send File search, the very first transport object file of
     *   that regards
     **********************************************************/
    private static String getMatchFileName(File f, String fileid){

        // Sorting makes the pick deterministic: it is the lexicographically smallest name that
        // starts with fileid. Example: with ABCDEF01_2, ABCDEF01_1 and XYZ, the result is
        // ABCDEF01_1. The result is an empty string when nothing matches.
        String[] list = f.list();
        Arrays.sort(list);
        String  matchFileName="";
        for(int ii=0;ii<list.length; ii++){
            if ( list[ii].startsWith(fileid)){   // This file It is necessary to send
                matchFileName=list[ii];
                break;
            }
        }
        return matchFileName;
    }
    /**********************************************************
     *   Making SendFile each from send File directory
     **********************************************************/
    private static int makeSendFile(String fileName,String wk){
        // Builds one MIME message in three steps. The send file becomes the PM-Content part, each
        // PIO entity named in its XML adds a PM-Attachment part, and the XMLPart is added last.
        // The XMLPart reads mpack.getRequireItem() only after the other parts are in place.
        try{
            MimePackJoin mpack = new MimePackJoin();
        	XMLPart xmlp = new XMLPart();
            AttachmentPart content = new AttachmentPart();

            RosettaNetXmlHandle r = new RosettaNetXmlHandle();
            PIOEntity [] pioEntity = null;
            content.setFile( SENDFILE +  File.separator + fileName );
            r.setFile(SENDFILE + File.separator + fileName ,DTDDIR + File.separator);
            content.setContentLocation("PM-Content");
            // The document ID comes from parsing the send file, so setFile on the handle must run
            // before this call.
            content.setDocumentID(r.getDocumentID());
            mpack.setContent(content);

            pioEntity = r.getPIOEntity();
            // The array is sized from the parsed entities. A file naming no entities produces a
            // message with only content and XML parts.
            AttachmentPart [] attachment = new AttachmentPart[pioEntity.length];
            for(int ii=0;ii<attachment.length;ii++)
            {
                PIOEntity tmp = pioEntity[ii];
                attachment[ii] = new AttachmentPart();
                attachment[ii].setContentID (tmp.getPIOContentID ());

                // Attachment files are looked up in SENDATTACH by each entity's object name, so
                // they must be there before snd runs.
                attachment[ii].setFile ( (SENDATTACH + File.separator)
                                .concat(tmp.getPIOObjectName ()));

                attachment[ii].setContentLocation("PM-Attachment");
                mpack.setContent(attachment[ii]);
            }
            xmlp.setFromDuns(r.getFromDuns());
            xmlp.setToDuns(r.getToDuns());
            // Uses the static fileid, not the file name. Example: ABCDEF01 gives ABCDEF.
            xmlp.setContentDivision(getContentDivision(fileid));
            xmlp.setRequireItem(mpack.getRequireItem());
            mpack.setContent(xmlp);
            // The output path is snd/<wk><fileName>, e.g. snd/wk_ABCDEF01a in collect mode. Any
            // existing file at that path is deleted before the message is written.
            String wkname=BASEDIR + File.separator + "snd" + File.separator+wk+fileName;
            File f2 = new File(wkname);
            if(f2.exists()){
                f2.delete();
            }
            mpack.getMimeMessage(wkname);
        }catch(Exception ex)
        {
            // Any exception from parsing or MIME building is logged and returned as 1. snd then
            // stops without moving the source files.
            log(
                "error",
                "  [err]                      ERROR : Can not make SendFile "+ex+" (03450600)" );
            return 1;
        }
        return 0;
    }
    /**********************************************************
     *   Moves the Send File and its attachments to the
     *   SndFileBack and SndAttachBack directories
     *   (SndFileWork and SndAttachWork when SENDCOLLECT is on).
     **********************************************************/
    private static int moveSnd(String fileName){
        try{
            // The file is parsed a second time only to get the attachment list. It must still be
            // in SENDFILE, so this runs before the file is moved.
            RosettaNetXmlHandle r = new RosettaNetXmlHandle();
            PIOEntity [] pioEntity = null;
            r.setFile(SENDFILE + File.separator + fileName ,DTDDIR + File.separator);

            pioEntity = r.getPIOEntity();
    // Moves send File Origin file
            File file = new File ( SENDFILE + File.separator + fileName );
            PIOEntity tmp = null;

            File dst  = null;
            // In collect mode, sources are held in SndFileWork until the combined send finishes;
            // moveFileWork2Back then moves them to SndFileBack.
            if(SENDCOLLECT)
            {
                dst  = new File ( BASEDIR + File.separator + "SndFileWork" + File.separator + fileName );
            }else{
                dst  = new File ( BASEDIR + File.separator + "SndFileBack" + File.separator + fileName );
            }
            if(dst.exists()){
                dst.delete();
            }
            file.renameTo(dst);
            // Success is judged by whether the destination is readable after the rename. An
            // existing destination was deleted first, so an old backup cannot count as success.
            if(!dst.canRead()){
                    log(
                        "error",
                        "  [err]                      ERROR : can not move file from "+file+"to"+dst+" (03450700)" );
                return 1;
            }

    // Moves the Origin file of send Attachment
            for(int ii=0;ii<pioEntity.length;ii++){
                tmp = pioEntity[ii];

                File fileattach=null;
                File dstattach=null;

                fileattach  = new File          ( (SENDATTACH + File.separator)
                                .concat(tmp.getPIOObjectName ()));

                if(SENDCOLLECT){
                    dstattach   = new File ( (BASEDIR + File.separator+"SndAttachWork"
                                  + File.separator)
                                .concat(tmp.getPIOObjectName ()));
                }else{
                    dstattach   = new File ( (BASEDIR + File.separator+"SndAttachBack"
                                  + File.separator)
                                .concat(tmp.getPIOObjectName ()));
                }
                if(dstattach.exists()){
                    dstattach.delete();
                }
                fileattach.renameTo(dstattach);
                if(!dstattach.canRead()){
                    log(
                        "error",
                        "  [err]                      ERROR : can not move file from "+fileattach+"to"+dstattach+" (03450710)" );
                    return 1;
                }
            }
        }catch(Exception ex){
            log(
                "error",
                "  [err]                      ERROR : "+ex+" (03450720)" );
            return 1;
        }
        return 0;
    }
    /**********************************************************
     *   Rcv mode executed by start extensions Java Pmart Client
     *   (1) send Mode Correponds
     *   (2) MIME divides file and makes RecvFile and attachment
     *       file
     **********************************************************/
    private static int rcv(String configfile,String fileid){
        // PmartClient exec
        if(!PmartClient(configfile,"rcv",fileid,""))
        {
            log(
                        "error",
                        "  [err]                      ERROR : PmartClient error (03451000)" );
            return 1;
        }
        // PmartClient runs once, before this loop. The loop then processes each message in
        // BASEDIR/rcv whose name starts with fileid, in sorted order.
        for(;;)
        {
        // MIME format file search
            File messages  =new File(BASEDIR + File.separator + "rcv");
            String matchFileName = getMatchFileName(messages,fileid);
            if(matchFileName.equals("") ){
                    break;
            }
            MimeFileDivide mbreak = new MimeFileDivide(matchFileName,BASEDIR,RECVFILE,RECVATTACH);
            File rcvfile  = new File(BASEDIR + File.separator + "rcv" + File.separator
                                                    + matchFileName);
            // A result of 1 moves the message to rcverr, replacing any file of the same name, and
            // the loop continues. The error is logged, but rcv still returns 0. Either branch
            // moves the message out of rcv, which is what lets the loop reach the next name.
            if( mbreak.DivideFile() == 1 ){
                File rcverr = new File(BASEDIR + File.separator + "rcverr" 
                                               + File.separator + matchFileName);
                if(rcverr.exists()){
                    rcverr.delete();
                }

                rcvfile.renameTo(rcverr);
                log(
                    "error",
                    "  [err]                      ERROR : MimeFileDivide error (03451500)" );
            }else{

                File rcvback  = new File(BASEDIR + File.separator + "rcvback" 
                                                 + File.separator + matchFileName);
                if(rcvback.exists()){
                    rcvback.delete();
                }
                rcvfile.renameTo(rcvback);
                // Runs only after a successful split, so received files become visible under their
                // final names only once the message has been archived to rcvback.
                renameTo();
            }
        }
        return 0;
    }
    /**
     * Removes a leading dot from each name in RECVFILE and RECVATTACH, e.g. .order.xml becomes
     * order.xml. RECVFILE renames are tried without checking the target. In RECVATTACH, a name
     * that is already taken gets a timestamp suffix.
     */
    private static void renameTo(){

        // RCVFILE Directory
        File ufile  = new File(RECVFILE);
        String[] ulist;
        File bfile=null;
        File dstfile=null;

        ulist = ufile.list();

        // Only dot-prefixed names are touched. Files already renamed on earlier passes are left
        // alone.
        for(int ii=0;ii<ulist.length; ii++){

            // strip the leading "." from received files
            if ( ulist[ii].startsWith(".") ){
                bfile  =
                    new File(RECVFILE + File.separator
                    + ulist[ii]);
                dstfile  =
                    new File(RECVFILE + File.separator
                    + ulist[ii].substring(1));

                bfile.renameTo(dstfile);
            }
        }
        // Recv Attachment Directory
        ufile  = new File(RECVATTACH);

        ulist = ufile.list();
        String date  ;

        for(int ii=0;ii<ulist.length; ii++){

            if ( ulist[ii].startsWith(".") ){
                bfile  =
                    new File(RECVATTACH + File.separator
                    + ulist[ii]);
                dstfile  =
                    new File(RECVATTACH + File.separator
                    + ulist[ii].substring(1));

                // name already taken: append a timestamp
                if( dstfile.exists()){
                    Date d = new Date();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyMMddHHmmssSSS");
                    date =sdf2.format(d);
                    dstfile  =
                        new File(RECVATTACH + File.separator
                        + ulist[ii].substring(1) + "." + date);
                }
                bfile.renameTo(dstfile);
            }
        }
    }
    /**********************************************************
     *  Start PmartClient
     **********************************************************/
    private static boolean PmartClient(String cnf,String mode,String fileid,String seq){

        // Starts a separate JVM running PmartClient with the same config, mode and fileid, adding
        // seq only when it is non-empty. It returns true only if the child exits with status 0,
        // and any exception returns false. exec(String) splits the command on whitespace, so the
        // two heap flags in extendMemory become separate arguments.
        try{
        String line;
        Process ph;
        InputStream is ;
        BufferedReader in ;
        InputStream is_err ;
        BufferedReader in_err ;

        log(
                "info",
                "  [trc]                      INFO : java "+extendMemory+" PmartClient "+cnf+" "+mode+" "+fileid+" "+seq+ " (03450810)" );
        // snd and rcv pass an empty seq, giving three PmartClient arguments. rcm passes its
        // sequence number as the fourth.
        if(seq.equals("")){
            ph = Runtime.getRuntime().exec("java "+extendMemory+" PmartClient "+cnf+" "+mode+" "+fileid);
        }else{
            ph = Runtime.getRuntime().exec("java "+extendMemory+" PmartClient "+cnf+" "+mode+" "+fileid+ " "+ seq);
        }


        is = ph.getInputStream();
        in = new BufferedReader(new InputStreamReader(is));
        is_err = ph.getErrorStream();
        // stderr is taken in whole on its own thread while stdout is read, so a child that fills
        // either pipe cannot block.
        FutureTask<byte[]> err_all = new FutureTask<byte[]>(is_err::readAllBytes);
        new Thread(err_all).start();

        // The child's stdout lines are handled first, then its stderr lines. Each stdout line is
        // echoed and logged at info level, and each stderr line is logged as an error.
        while((line=in.readLine())!=null)
        {
            System.out.println(line);
        log(
                "info",
                "  [trc]                      INFO :"+line+" (03450820)" );
        }
        // get() blocks until the reader thread has reached the end of stderr. stderr is therefore
        // logged only after all stdout lines have been handled.
        in_err = new BufferedReader(new InputStreamReader(
            new ByteArrayInputStream(err_all.get())));
        while((line=in_err.readLine())!=null)
        {
            System.out.println(line);
        log(
                "error",
                "  [err]                      ERROR : "+line+" (03450830)" );
        }

        // waitFor must come before exitValue, because exitValue throws if the process is still
        // running.
        ph.waitFor();
        in.close();
        is_err.close();
        ph.getOutputStream().close();

        // A non-zero exit status is logged and reported as false, even though its output was
        // already echoed and logged.
        if(ph.exitValue() != 0)
        {
            log(
                "error",
                "  [err]                      ERROR : PmartClient process runtime error (03450840)" );
            return false;
        }
        }catch(Exception ex)
        {
            log(
                "error",
                "  [err]                      ERROR : "+ex+" (03450800)" );
            return false;
        }

        return true;
    }
    /**
     * Returns the first six characters, e.g. ABCDEF01 gives ABCDEF. checkArgs ensures fileid has 8
     * characters, so the substring stays in range.
     */
    private static String getContentDivision(String fileid){

        return fileid.substring(0,6);
    }


    /**
     * Maps a level name to the matching log4j call. Any type other than error, info or debug is
     * dropped without output.
     */
    private static void log(String type, String msg){

        if (type.equals("error"))
        {
           cat.error(msg);
        }
        else if (type.equals("info"))
        {
           cat.info(msg);
        }
        else if (type.equals("debug"))
        {
           cat.debug(msg);
        }
    }
/**********************************************************
 * catSendFile
 * Description:
    本メソッドは、送信ファイルを結合するために使用する。
    本メソッドの処理は、以下とする。

    1）本運用では、BufferedOutputStreamオブジェクトは、新規生成時はの              対象ファイルがが無い場合もあるので、Parameterでnullを許容し
       なければならない。
 * Input  : fileName     ... the data file name
 *        : collect_name ... output file name
 *        : out          ... BufferedOutputStream object
 * Output : BufferdOutputStream Object (writer)
 **********************************************************/
    private static BufferedOutputStream catSendFile(String fileName, String collect_name,BufferedOutputStream out){

        // Opens snd/<collect_name> only when out is null, which truncates any existing file of
        // that name. Later calls reuse the caller's stream, so every piece goes into one file.
        // Example: the first call with wk_A and A creates snd/A, copies snd/wk_A into it and
        // deletes snd/wk_A.
        BufferedOutputStream outw = null;
    try {
            String _wridir = BASEDIR + File.separator+"snd"+File.separator;
            if(out==null){
                outw=new BufferedOutputStream(new FileOutputStream(_wridir+collect_name));
            }else{

                outw=out;
            }


            FileInputStream in = null;

            try
            {
                in = new FileInputStream(
                    BASEDIR + File.separator+"snd"+File.separator+fileName);

                // Copies in 1024-byte chunks and writes exactly the c bytes each read returned, so
                // the last partial chunk is not padded.
                byte[] buff = new byte[1024];
                int c;

                while ((c = in.read(buff)) != -1)
                {
                    outw.write(buff, 0, c);
                }
            }
            catch (IOException ex)
            {
                log(
                    "error",
                    "  [err]                      ERROR : can not read file from snd to "+fileName+" (03450900)" );
                return null;
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                    log(
                        "error",
                        "  [err]                      ERROR : can not close file from snd to "+fileName+" (03450910)" );
                    return null;
                }
            }
            // The piece is deleted only after it has been fully copied and its input stream
            // closed.
            new File(
                BASEDIR + File.separator+"snd"+File.separator+fileName).delete();


        }
        catch (FileNotFoundException e)
        {
            // Reached when the combined output file cannot be opened. A piece that cannot be read
            // is handled by the inner catch instead.
            log(
                "error",
                "  [err]                      ERROR : can not read file from snd to "+fileName+" (03450930)" );
            return null;
        }
        catch (IOException e)
        {
            log(
                "error",
                "  [err]                      ERROR : can not write file from snd to "+collect_name+" (03450951)" );
            return null;
        }
        return outw;
    }
/**********************************************************
 * writeSndBuffer
 * Description:
    本メソッドは、バッファを書き出すために使用する。
 * Input  : collect_name ... sendbuffer name
 *        : out          ... BufferedOutputStream object
 **********************************************************/
    private static int writeSndBuff(String collect_name,BufferedOutputStream out){

        try {
            // A null stream means no piece was collected, which counts as success.
            if(out==null)
            {
                return 0;
            }
            // Closing the stream is what completes snd/<collect_name> on disk before PmartClient
            // is launched.
            out.flush();
            out.close();

            if(!new File(
                BASEDIR + File.separator+"snd"+File.separator+collect_name).
                renameTo(new File(
                BASEDIR + File.separator+"snd"+File.separator+collect_name))){
                  log(
                      "error",
                      "  [err]                      ERROR : can not move file from wk_fileid to fileid (03450950)" );
                      return 1;
            }

        }
        catch (IOException e)
        {
            log(
                "error",
                "  [err]                      ERROR : can not write file from snd to "+collect_name+" (03450951)" );
            return 1;
        }

        return 0;
    }

/********************************************************
 * moveFileWork2Back    SndFileWork -> SndFileBack
 *********************************************************/
    private static int moveFileWork2Back(){

        // Moves every entry from SndFileWork to SndFileBack and from SndAttachWork to
        // SndAttachBack, replacing backups of the same name. The first failed rename returns 1,
        // and earlier moves are kept.
        File work = new File( BASEDIR + File.separator+"SndFileWork"); //Rename Target Directory
        File work_a = new File(BASEDIR + File.separator+"SndAttachWork"); 
        String[] wkList = work.list();
        String[] wkaList = work_a.list();
        File s = null;
        File d = null;

        // Rename file  SndFileWork
        for (int i = 0; i < wkList.length; i++)
        {
            s = new File(BASEDIR + File.separator+"SndFileWork"+ File.separator + wkList[i]);
            d = new File(BASEDIR + File.separator+"SndFileBack"+ File.separator + wkList[i]);
            if (d.exists())
            {
                d.delete();
            }
            if (!s.renameTo(d))
            {
                log(
                    "error",
                    "  [err]                      ERROR : can not move file from SndFileWork to "+d+" (03450960)" );                return 1;
            }
        }
        // Rename file  SndAttachWork
        for (int j = 0; j < wkaList.length; j++)
        {
            s = new File(BASEDIR + File.separator+"SndAttachWork"+ File.separator + wkaList[j]);
            d = new File(BASEDIR + File.separator+"SndAttachBack"+ File.separator + wkaList[j]);
            if (d.exists())
            {
                d.delete();
            }

            if (!s.renameTo(d ))
            {
                log(
                    "error",
                    "  [err]                      ERROR : can not move file from SndAttachWork to "+d+" (03450961)" );
                return 1;
            }
        }
        return 0;
    }
/********************************************************
 * moveFileWork2SndFile    SndFileWork -> SndFile
 *********************************************************/
    private static int moveFileWork2SndFile(){

        // Same steps as moveFileWork2Back, but the work files go back to SENDFILE and SENDATTACH.
        // The send loop that follows will match them and collect them again in this run.
        File work = new File( BASEDIR + File.separator+"SndFileWork"); //Rename Target Directory
        File work_a = new File(BASEDIR + File.separator+"SndAttachWork"); 
        String[] wkList = work.list();
        String[] wkaList = work_a.list();
        File s = null;
        File d = null;

        // Rename file  SndFileWork
        for (int i = 0; i < wkList.length; i++)
        {
            s = new File(BASEDIR + File.separator+"SndFileWork"+ File.separator + wkList[i]);
            d = new File(SENDFILE+ File.separator + wkList[i]);
            if (d.exists())
            {
                d.delete();
            }
            if (!s.renameTo(d))
            {
                log(
                    "error",
                    "  [err]                      ERROR : can not move file from SndFileWork to "+d+" (03450960)" );                return 1;
            }
        }
        // Rename file  SndAttachWork
        for (int j = 0; j < wkaList.length; j++)
        {
            s = new File(BASEDIR + File.separator+"SndAttachWork"+ File.separator + wkaList[j]);
            d = new File(SENDATTACH+ File.separator + wkaList[j]);
            if (d.exists())
            {
                d.delete();
            }

            if (!s.renameTo(d ))
            {
                log(
                    "error",
                    "  [err]                      ERROR : can not move file from SndAttachWork to "+d+" (03450961)" );
                return 1;
            }
        }
        return 0;
    }
/**********************************************************
 *  Send directory Pre-processing when collect flag is ON
 *  (1) deletes wk_ files in snd directory
 *  (2) moves file from SndFileWork to SndFileBack, executes
 *      PmartClient
  **********************************************************/
    private static int preSndAll(){

        // SndFileWork directory
        File wk    = new File(BASEDIR + File.separator + "SndFileWork");
        // SndAttachWork directory
        File wk_a  = new File(BASEDIR + File.separator + "SndAttachWork");
        // snd directory
        File snd   = new File(BASEDIR + File.separator + "snd");

        // These listings are taken before the wk_ deletions. snd is listed again below, so its
        // emptiness test sees the state after the deletions.
        String[] wkList    = wk.list();
        String[] wkaList   = wk_a.list();
        String[] sndList   = snd.list();

//        (1)
        for(int ii=0;ii<sndList.length;ii++)
        {
            // Leftover wk_ pieces are deleted before anything else, so they cannot be mistaken for
            // a finished message.
            if (sndList[ii].startsWith("wk_"))
            {
                new File
                    (BASEDIR + File.separator+"snd"+File.separator+sndList[ii]).delete();
            }
        }

        // If anything remains in snd after the deletions, the work files go to the back
        // directories and PmartClient runs to send what is in snd. If snd is empty, the work files
        // go back to SENDFILE and SENDATTACH for the main loop. Example: snd holds A and wk_B;
        // wk_B is deleted, A remains, so the first branch runs.
        if(snd.list().length > 0 ){
            if(wkList.length > 0 ||
               wkaList.length > 0)
            {
//        (2)
                if( moveFileWork2Back() == 1 ) // SndFileWork -> SndFileBack
                {
                    log(
                        "error",
                        "  [err]                      ERROR : File move error (03450970)" );
                    return 1;
                }
            }
//       (2)-2
            // resend
            if(!PmartClient(configfile,"snd",fileid,"")){
                log(
                    "error",
                    "  [err]                      ERROR : PmartClient error (03450973)" );
                return 1;
            }
        }else{
            if(wkList.length > 0 ||
               wkaList.length > 0)
            {

//       (2)-3 SndFileWork -> SndFile
                if( moveFileWork2SndFile() == 1 ) // SndFileWork -> SndFile
                {
                    log(
                        "error",
                        "  [err]                      ERROR : File move error (03450975)" );
                    return 1;
                }
            }
        }
        return 0;
    }
    /**********************************************************
     *  rcm mode executed by start extensions Java Pmart Client
     *   (1) send Mode Correponds
     *   (2) MIME divides file and makes RecvFile and attachment
     *       file
     **********************************************************/
    private static int rcm(String configfile,String fileid,String seqno){
        // PmartClient exec
        if(!PmartClient(configfile,"rcm",fileid,seqno))
        {
            log(
                        "error",
                        "  [err]                      ERROR : PmartClient error (03451000)" );
            return 1;
        }
        // Same loop as rcv, except it reads BASEDIR/rcm and calls DivideFile("rcm"). Results are
        // still archived to rcverr or rcvback, and a failed split is logged without changing the
        // return value.
        for(;;)
        {
        // MIME format file search

            File messages  =new File(BASEDIR + File.separator + "rcm");
            String matchFileName = getMatchFileName(messages,fileid);
            if(matchFileName.equals("") ){
                    break;
            }
            MimeFileDivide mbreak = new MimeFileDivide(matchFileName,BASEDIR,RECVFILE,RECVATTACH);
            File rcmfile  = new File(BASEDIR + File.separator + "rcm" + File.separator
                                                    + matchFileName);
            if( mbreak.DivideFile("rcm") == 1 ){

                File rcverr = new File(BASEDIR + File.separator + "rcverr" 
                                               + File.separator + matchFileName);
                if(rcverr.exists()){
                    rcverr.delete();
                }

                rcmfile.renameTo(rcverr);
                log(
                    "error",
                    "  [err]                      ERROR : MimeFileDivide error (03451500)" );
            }else{
                File rcvback  = new File(BASEDIR + File.separator + "rcvback" 
                                                 + File.separator + matchFileName);
                if(rcvback.exists()){
                    rcvback.delete();
                }
                rcmfile.renameTo(rcvback);
                // As in rcv, dot-prefixed received files are renamed only after the message has
                // moved to rcvback.
                renameTo();
            }
        }
        return 0;
    }
}
