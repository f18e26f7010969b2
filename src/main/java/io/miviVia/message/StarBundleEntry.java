/*
 * Describes one file or directory inside a StarBundle in a fixed binary layout: its timestamps,
 * length, write and execute flags, and destination path. The path-taking constructor reads these
 * values from the local file system. writeStarBundleEntry and readStarBundleEntry put and get the
 * fields in the same order on a ByteBuffer, and toByteArray and fromByteArray wrap them for a
 * standalone byte array. Reading returns null instead of throwing when the bytes are short or
 * malformed.
 */
package io.miviVia.message;

import java.io.File;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

// entry is written to a StarBundle as follows
//
// long value - creationTime                                                    // 8
// long value - lastModifiedTime                                                // 8
// long value - lastAccessedTime                                                // 8
// long value - length                                                          // 8
// byte - downgraded boolean value - directory                                  // 1
// byte - downgraded boolean value - canWrite                                   // 1
// byte - downgraded boolean value - canExecute                                 // 1
// int value - length of toPathNameBytes                                        // 4
// byte array - toPathNameBytes                                                 // variable
public class StarBundleEntry
{
    public long creationTime;                               // 8
    public long lastModifiedTime;                           // 8
    public long lastAccessedTime;                           // 8
    public long length;                                     // 8
    public boolean directory;                               // 1
    public boolean canWrite;                                // 1
    public boolean canExecute;                              // 1
    public byte[] toPathNameBytes;                          // variable
    /**
     * Decoded form of toPathNameBytes; it is not written itself, only rebuilt from the bytes on
     * read.
     */
    public String toPathName;

    private StarBundleEntry()
    {

    }

    /**
     * Reads attributes from fromPathName but stores toPathName as the path to write. Any exception
     * is printed and swallowed, so fields not yet set stay zero or false; a missing file, for
     * example, fails at readAttributes and leaves the three timestamps at zero.
     */
    public StarBundleEntry(String fromPathName, String toPathName)
    {
        try
        {
            File file = new File(fromPathName);
            this.toPathName = toPathName;
            toPathNameBytes = toPathName.getBytes("UTF-8");
            directory = file.isDirectory();
            // A directory is recorded with length 0 whatever File.length would report.
            length = directory ? 0 : file.length();
            canWrite = file.canWrite();
            canExecute = file.canExecute();
            BasicFileAttributes basicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            // Timestamps are stored as milliseconds since the epoch.
            creationTime = basicFileAttributes.creationTime().toMillis();
            lastModifiedTime = basicFileAttributes.lastModifiedTime().toMillis();
            lastAccessedTime = basicFileAttributes.lastAccessTime().toMillis();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // size reserved for the entry, including the path bytes
    public int size()
    {
        // A fixed 43 bytes plus the UTF-8 path bytes, and toByteArray allocates exactly this many;
        // for example, a 3-byte path gives 46.
        return (43 + toPathNameBytes.length);
    }

    // 1 or 0
    private static byte booleanToByte(boolean value)
    {
        return (byte) (value ? 1 : 0);
    }

    private static boolean byteToBoolean(byte value)
    {
        // Any nonzero byte reads as true, not just 1.
        return (value != 0);
    }

    /**
     * Writes at the buffer's current position in its byte order (big-endian unless changed);
     * without enough room, put throws BufferOverflowException.
     */
    public void writeStarBundleEntry(ByteBuffer bb)
    {
        bb.putLong(creationTime);
        bb.putLong(lastModifiedTime);
        bb.putLong(lastAccessedTime);
        bb.putLong(length);
        bb.put(booleanToByte(directory));
        bb.put(booleanToByte(canWrite));
        bb.put(booleanToByte(canExecute));
        // The prefix counts bytes, not characters, since a multibyte UTF-8 character takes more
        // than one byte.
        bb.putInt(toPathNameBytes.length);
        bb.put(toPathNameBytes);
    }

    /**
     * Reads fields in the same order writeStarBundleEntry writes them. Any exception is printed
     * and turned into null, and the buffer position is left wherever reading stopped.
     */
    public static StarBundleEntry readStarBundleEntry(ByteBuffer bb)
    {
        StarBundleEntry result = new StarBundleEntry();
        try
        {
            result.creationTime = bb.getLong();
            result.lastModifiedTime = bb.getLong();
            result.lastAccessedTime = bb.getLong();
            result.length = bb.getLong();
            result.directory = byteToBoolean(bb.get());
            result.canWrite = byteToBoolean(bb.get());
            result.canExecute = byteToBoolean(bb.get());
            int pathNameLength = bb.getInt();
            // Rejects a negative or oversized length before allocating, so a corrupt prefix yields
            // null rather than a huge array.
            if ( pathNameLength < 0 || pathNameLength > bb.remaining() )
                throw new BufferUnderflowException();
            result.toPathNameBytes = new byte[pathNameLength];
            bb.get(result.toPathNameBytes);
            result.toPathName = new String(result.toPathNameBytes, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return (null);
        }
        return (result);
    }

    @Override
    public String toString()
    {
        return "StarBundleEntry{" +
                "creationTime=" + creationTime +
                ", lastModifiedTime=" + lastModifiedTime +
                ", lastAccessedTime=" + lastAccessedTime +
                ", length=" + length +
                ", directory=" + directory +
                ", canWrite=" + canWrite +
                ", canExecute=" + canExecute +
                ", toPathName='" + toPathName + '\'' +
                '}';
    }

    public byte[] toByteArray()
    {
        byte[] result = new byte[size()];
        ByteBuffer bb = ByteBuffer.wrap(result);
        writeStarBundleEntry(bb);
        return (result);
    }

    /**
     * Wraps the array without copying and returns null in the same cases as readStarBundleEntry.
     */
    public static StarBundleEntry fromByteArray(byte[] byteArray)
    {
        ByteBuffer bb = ByteBuffer.wrap(byteArray);
        return (readStarBundleEntry(bb));
    }
}
