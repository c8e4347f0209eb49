/*
 * STAND-IN for PmartClient, the transport program that RNHTTPClient starts, and for the
 * partner's server behind it; neither can be had here. Instead of sending, it moves the files
 * through a mailbox folder named by the key PMARTBOX of the same config file:
 *
 *   java PmartClient config snd fileid      every file of BASEDIR/sndwork and BASEDIR/snd goes
 *                                           into the mailbox, then into BASEDIR/sndback
 *   java PmartClient config rcv fileid      each mailbox message of the file id that no earlier
 *                                           rcv delivered is copied into BASEDIR/rcv
 *   java PmartClient config rcm fileid seq  the message with that sequence number is copied
 *                                           again into BASEDIR/rcm
 *
 * A mailbox message is the file "sequence number.original name", e.g. 00000001.ABCDEFGH001.xml;
 * the mailbox file .rcv lists the sequence numbers that rcv has delivered. Exit status is 0 on
 * success; on failure one line goes to stderr and the status is 1.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Transport program for RNHTTPClient: moves its messages through the mailbox folder.
 */
public class PmartClient
{
    private static String BASEDIR;  // Work Directory
    private static File   box;      // Mailbox Directory

    public static void main( String[] args )
    {
        try
        {
            Properties prop = new Properties();
            FileInputStream in = new FileInputStream(args[0]);
            prop.load(in);
            in.close();
            BASEDIR = prop.getProperty("BASEDIR");
            String PMARTBOX = prop.getProperty("PMARTBOX");
            if( PMARTBOX == null || !new File(PMARTBOX).isDirectory() )
            {
                throw new IOException("mailbox PMARTBOX=" + PMARTBOX + " not found");
            }
            box = new File(PMARTBOX);
            if( args[1].equals("snd") )
            {
                snd(args[2]);
            }else
            if( args[1].equals("rcv") )
            {
                rcv(args[2]);
            }else
            {
                rcm(args[3]);
            }
        }catch(Exception ex)
        {
            System.err.println("PmartClient: " + ex);
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Moves every file of snd into sndwork, where a failed transfer may have left others, and
     * delivers all of them. The fileid + "ZERO" marker that RNHTTPClient leaves in snd is only
     * deleted.
     */
    private static void snd( String fileid ) throws IOException
    {
        File sndwork = new File(BASEDIR + File.separator + "sndwork");
        File snd     = new File(BASEDIR + File.separator + "snd");
        String[] sndList = snd.list();
        for( int ii = 0; ii < sndList.length; ii++ )
        {
            File f = new File(snd, sndList[ii]);
            if( sndList[ii].equals(fileid + "ZERO") )
            {
                f.delete();
            }else
            {
                Files.move(f.toPath(), new File(sndwork, sndList[ii]).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String[] wkList = sndwork.list();
        Arrays.sort(wkList);
        for( int ii = 0; ii < wkList.length; ii++ )
        {
            deliver(new File(sndwork, wkList[ii]));
        }
    }

    /**
     * Copies a file of sndwork into the mailbox under the next sequence number, then moves it
     * into sndback.
     */
    private static void deliver( File w ) throws IOException
    {
        String[] list = messages();
        int last = list.length == 0 ? 0 : Integer.parseInt(list[list.length - 1].substring(0, 8));
        String seq = String.format("%08d", last + 1);
        Files.copy(w.toPath(), new File(box, seq + "." + w.getName()).toPath());
        Files.move(w.toPath(), new File(BASEDIR + File.separator + "sndback" + File.separator
            + w.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println(seq + " " + w.getName());
    }

    /**
     * Copies each undelivered mailbox message of the file id into rcv. A message whose name is
     * still waiting in rcv stays in the mailbox for the next call rather than overwrite it.
     */
    private static void rcv( String fileid ) throws IOException
    {
        File done = new File(box, ".rcv");
        List<String> delivered = done.exists()
            ? Files.readAllLines(done.toPath()) : new ArrayList<String>();
        String[] list = messages();
        for( int ii = 0; ii < list.length; ii++ )
        {
            String seq  = list[ii].substring(0, 8);
            String name = list[ii].substring(9);
            File dst = new File(BASEDIR + File.separator + "rcv" + File.separator + name);
            if( name.startsWith(fileid) && !delivered.contains(seq) && !dst.exists() )
            {
                Files.copy(new File(box, list[ii]).toPath(), dst.toPath());
                Files.write(done.toPath(), (seq + "\n").getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.println(seq + " " + name);
            }
        }
    }

    /**
     * Copies the message with the given sequence number into rcm again.
     */
    private static void rcm( String seq ) throws IOException
    {
        String[] list = messages();
        for( int ii = 0; ii < list.length; ii++ )
        {
            if( list[ii].startsWith(seq + ".") )
            {
                String name = list[ii].substring(9);
                Files.copy(new File(box, list[ii]).toPath(),
                    new File(BASEDIR + File.separator + "rcm" + File.separator + name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
                System.out.println(seq + " " + name);
                return;
            }
        }
        throw new IOException("no message " + seq + " in the mailbox");
    }

    /**
     * The mailbox messages, in sequence number order.
     */
    private static String[] messages()
    {
        List<String> list = new ArrayList<String>();
        String[] names = box.list();
        Arrays.sort(names);
        for( int ii = 0; ii < names.length; ii++ )
        {
            if( names[ii].matches("[0-9]{8}\\..+") )
            {
                list.add(names[ii]);
            }
        }
        return list.toArray(new String[0]);
    }
}
