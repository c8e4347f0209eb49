import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Hashtable;

import net.fenrilor.commons.log.LogFormat;

import org.apache.log4j.Category;

/**
 * Keeps a second process from working in the same folder. The lock is an operating-system lock
 * on a file of the registered folder, named at getInstance (e.g. BASEDIR/.RNHTTPClient). It is
 * held for the life of the process and ends with it, however the process ends.
 */
public class PmartLock
{
    private static Category cat =
        Category.getInstance(PmartLock.class.getName());

    /** Instances by lock file name; held here so that a taken lock stays reachable. */
    private static Hashtable instances = new Hashtable();

    private String lockName;  // Lock file name
    private String lockDir;   // Directory of the lock file
    private FileLock lock;    // The lock, once taken

    private PmartLock( String lockName )
    {
        this.lockName = lockName;
    }

    /**
     * Returns the lock of the given file name, made on the first call.
     */
    public static synchronized PmartLock getInstance( String lockName )
    {
        PmartLock instance = (PmartLock)instances.get(lockName);
        if( instance == null )
        {
            instance = new PmartLock(lockName);
            instances.put(lockName, instance);
        }
        return instance;
    }

    /**
     * Sets the directory that holds the lock file.
     */
    public void RegisterLockDir( String dir )
    {
        lockDir = dir;
    }

    /**
     * Takes the lock. With nowait true it returns at once, false when another process holds the
     * lock; with false it waits until that process ends. A lock file that cannot be opened also
     * gives false.
     */
    public boolean Lock( boolean nowait )
    {
        try
        {
            FileChannel channel =
                new RandomAccessFile(new File(lockDir, lockName), "rw").getChannel();
            lock = nowait ? channel.tryLock() : channel.lock();
            if( lock == null )
            {
                channel.close();
                return false;
            }
        }
        catch( IOException ex )
        {
            cat.error(LogFormat.mainMsg("03451600",
                "can not lock " + lockDir + File.separator + lockName, ex.toString()));
            return false;
        }
        return true;
    }
}
