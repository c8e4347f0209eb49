/*
 * Runs RNHTTPClient as a separate java process in a fresh copy of the example folder and checks
 * the folders and output it leaves. Before each test, example/ is copied into a temporary base
 * folder and the working folders are added; a test may then edit rnhttpclient.properties and calls
 * run with a mode (snd, rcv or rcm) and a file id. run keeps the combined output in a field that
 * the assertions read afterwards. PmartClient, found on the same CLASSPATH, moves messages through
 * the PMARTBOX folder, so a snd followed by rcv or rcm makes a round trip without a network.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs RNHTTPClient as its own process in a copy of example/, with the PmartClient stand-in
 * on CLASSPATH as the README starts it.
 */
public class RNHTTPClientTest {

    /**
     * The working folders the tests rely on; each is made after the copy, and mkdir leaves a
     * folder that the copy already made as it is.
     */
    private static final String[] DIRS = {"SndFileBack", "SndAttachBack", "snd", "sndwork",
        "sndback", "SndFileWork", "SndAttachWork", "rcv", "rcverr", "rcvback", "rcm", "dtd",
        "RECVFILE", "RECVATTACH", "PMARTBOX"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;
    private String output;
    /**
     * Starts as this JVM's class path; JUnit makes a new test object for each test, so a change
     * made by one test is gone in the next.
     */
    private String classPath = System.getProperty("java.class.path");

    @Before
    public void copyExample() throws Exception {
        base = tmp.getRoot();
        Path example = new File("example").toPath();
        try (Stream<Path> files = Files.walk(example)) {
            // Only files are copied and their folders are made through createDirectories, so an
            // empty folder of example/ is not reproduced, which DIRS makes up for.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = base.toPath().resolve(example.relativize(p).toString());
                if (!Files.isDirectory(p)) {
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
            }
        }
        for (String dir : DIRS) {
            new File(base, dir).mkdir();
        }
    }

    private int run(String... args) throws Exception {
        // The command is java RNHTTPClient rnhttpclient.properties followed by args, e.g.
        // run("rcm", "ABCDEFGH", "00000001") gives six words.
        String[] cmd = new String[args.length + 3];
        cmd[0] = "java";
        cmd[1] = "RNHTTPClient";
        cmd[2] = "rnhttpclient.properties";
        System.arraycopy(args, 0, cmd, 3, args.length);
        // The child works in the base folder, so the relative config name resolves there; merging
        // stderr into stdout lets a single read collect everything.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(base).redirectErrorStream(true);
        pb.environment().put("CLASSPATH", classPath);
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot block on a full output pipe while
        // this side waits for it.
        output = new String(p.getInputStream().readAllBytes());
        System.out.print(output);
        return p.waitFor();
    }

    private File file(String path) {
        return new File(base, path);
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(file(path).toPath());
    }

    /** Adds ABCDEFGH002.xml, which names its own attachment packinglist2.txt. */
    private void secondSendFile() throws Exception {
        String doc = new String(read("SENDFILE/ABCDEFGH001.xml"), "UTF-8");
        Files.write(file("SENDFILE/ABCDEFGH002.xml").toPath(),
            doc.replace("packinglist.txt", "packinglist2.txt").getBytes("UTF-8"));
        Files.write(file("SENDATTACH/packinglist2.txt").toPath(), "second".getBytes());
    }

    private void setConfig(String key, String value) throws Exception {
        Path config = file("rnhttpclient.properties").toPath();
        String text = new String(Files.readAllBytes(config), "UTF-8");
        // Multiline mode anchors the pattern to the key's own line; a null value blanks the line
        // and so removes the key, e.g. setConfig("RECVFILE", null) turns "RECVFILE=..." into an
        // empty line.
        text = text.replaceAll("(?m)^" + key + "=.*$", value == null ? "" : key + "=" + value);
        Files.write(config, text.getBytes("UTF-8"));
    }

    private static int count(String text, String part) {
        // With limit -1 trailing empty pieces are kept, so the number of pieces minus one is the
        // number of occurrences, e.g. "axbx" split on "x" gives "a", "b" and "", so the count is
        // 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void sndSendsEachSendFileAndBacksItUp() throws Exception {
        secondSendFile();
        assertEquals(0, run("snd", "ABCDEFGH"));
        // Without SENDCOLLECT, the two send files are expected to give two separate mailbox
        // messages.
        assertEquals(2, file("PMARTBOX").list().length);
        // the header and the document of each message, the second one too, go as text/xml
        for (String name : file("PMARTBOX").list()) {
            String message = new String(read("PMARTBOX/" + name), "ISO-8859-1");
            assertEquals(2, count(message, "Content-Type: text/xml"));
        }
        assertTrue(file("SndFileBack/ABCDEFGH001.xml").exists());
        assertTrue(file("SndFileBack/ABCDEFGH002.xml").exists());
        assertTrue(file("SndAttachBack/packinglist.txt").exists());
        assertTrue(file("SndAttachBack/packinglist2.txt").exists());
        assertEquals(0, file("SENDFILE").list().length);
    }

    @Test
    public void sndCollectSendsAllSendFilesInOneMessageFile() throws Exception {
        secondSendFile();
        setConfig("SENDCOLLECT", "true");
        assertEquals(0, run("snd", "ABCDEFGH"));
        // With SENDCOLLECT true, PmartClient is expected to be started only once for snd, and the
        // single message holds two PM-Header parts, one for each send file.
        assertEquals(1, count(output, "PmartClient rnhttpclient.properties snd"));
        String[] box = file("PMARTBOX").list();
        assertEquals(1, box.length);
        String message = new String(read("PMARTBOX/" + box[0]), "ISO-8859-1");
        assertEquals(2, count(message, "Content-Location: PM-Header"));
        assertTrue(file("SndFileBack/ABCDEFGH002.xml").exists());
        assertTrue(file("SndAttachBack/packinglist2.txt").exists());
    }

    @Test
    public void rcvSplitsMessagesBackAndSetsAsideOneThatCannotBeSplit() throws Exception {
        byte[] doc = read("SENDFILE/ABCDEFGH001.xml");
        byte[] attachment = read("SENDATTACH/packinglist.txt");
        assertEquals(0, run("snd", "ABCDEFGH"));
        // a message whose PM-Header is not well-formed, left in rcv by an earlier transfer
        String sent = new String(read("sndback/ABCDEFGH001.xml"), "ISO-8859-1");
        Files.write(file("rcv/ABCDEFGH009.xml").toPath(),
            sent.replace("</FenriLorHeader>", "</Broken>").getBytes("ISO-8859-1"));
        // and one whose attachment part has no file name
        Files.write(file("rcv/ABCDEFGH008.xml").toPath(), sent.replace("; name=packinglist.txt", "")
            .replace("Content-Disposition: attachment; filename=packinglist.txt\r\n", "")
            .getBytes("ISO-8859-1"));
        // and one with no PM-Header part
        Files.write(file("rcv/ABCDEFGH007.xml").toPath(), sent.replace("Content-Location: PM-Header",
            "Content-Location: PM-Other").getBytes("ISO-8859-1"));

        assertEquals(0, run("rcv", "ABCDEFGH"));
        // The received document is expected under its own name with the suffix .0001.
        assertArrayEquals(doc, read("RECVFILE/ABCDEFGH001.xml.0001"));
        assertArrayEquals(attachment, read("RECVATTACH/packinglist.txt"));
        assertTrue(file("rcvback/ABCDEFGH001.xml").exists());
        assertTrue(file("rcverr/ABCDEFGH009.xml").exists());
        assertTrue(file("rcverr/ABCDEFGH008.xml").exists());
        assertTrue(file("rcverr/ABCDEFGH007.xml").exists());
        // Every message is expected to leave rcv: the good one goes to rcvback and the three
        // broken ones to rcverr.
        assertEquals(0, file("rcv").list().length);
    }

    @Test
    public void rcmFetchesTheMessageOfASequenceNumberAgain() throws Exception {
        byte[] doc = read("SENDFILE/ABCDEFGH001.xml");
        assertEquals(0, run("snd", "ABCDEFGH"));
        // PmartClient prints "sequence name" for each delivered message, e.g. "00000001
        // ABCDEFGH001.xml", and RNHTTPClient's output is expected to carry that line, which gives
        // the sequence number for rcm.
        Matcher seq = Pattern.compile("(?m)^([0-9]{8}) ABCDEFGH001.xml$").matcher(output);
        assertTrue(seq.find());

        assertEquals(0, run("rcm", "ABCDEFGH", seq.group(1)));
        assertArrayEquals(doc, read("RECVFILE/ABCDEFGH001.xml.0001"));
        assertTrue(file("rcvback/ABCDEFGH001.xml").exists());
        // PmartClient fails on a sequence number the mailbox does not hold
        assertEquals(1, run("rcm", "ABCDEFGH", "99999999"));
    }

    @Test(timeout = 120000)
    public void aTransportProgramThatFillsItsErrorPipeDoesNotHangTheProgram() throws Exception {
        // a PmartClient that writes one line of 100,000 characters to stderr, more than a pipe
        // holds, before it closes stdout, and then fails
        File noisy = tmp.newFolder("noisy");
        File source = new File(noisy, "PmartClient.java");
        Files.write(source.toPath(), ("public class PmartClient { public static void main(String[] a) {"
            + " System.err.println(\"e\".repeat(100000)); System.exit(1); } }").getBytes("US-ASCII"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
        // Put first on the class path so that this compiled PmartClient is found before the usual
        // one.
        classPath = noisy + File.pathSeparator + classPath;

        assertEquals(1, run("rcv", "ABCDEFGH"));
        // The whole stderr line is expected after "ERROR : "; the timeout ends the test if the
        // program blocks because one pipe filled while it was reading the other.
        assertTrue(output.contains("ERROR : " + "e".repeat(100000)));
    }

    @Test
    public void secondRunOnTheSameBasedirStops() throws Exception {
        // This JVM holds an operating-system lock on .RNHTTPClient in the base folder, so the
        // child cannot take it and is expected to stop with status 1 rather than wait.
        try (RandomAccessFile f = new RandomAccessFile(file(".RNHTTPClient"), "rw");
             FileLock held = f.getChannel().lock()) {
            assertEquals(1, run("snd", "ABCDEFGH"));
        }
        assertTrue(output.contains("The program has already started"));
        // Nothing reaches the mailbox when the lock is already held.
        assertEquals(0, file("PMARTBOX").list().length);
    }

    @Test
    public void startChecksStopTheProgram() throws Exception {
        // File ids must be 8 characters long; ABCDEFG has 7.
        assertEquals(1, run("snd", "ABCDEFG"));
        assertTrue(output.contains("fileid is not 8 characters"));

        // Deleting rcverr makes the rcv start check fail; setConfig then removes RECVFILE for the
        // next check.
        file("rcverr").delete();
        assertEquals(1, run("rcv", "ABCDEFGH"));
        assertTrue(output.contains("rcverr not found"));

        setConfig("RECVFILE", null);
        assertEquals(1, run("rcv", "ABCDEFGH"));
        assertTrue(output.contains("RECVFILE is null"));
    }
}
