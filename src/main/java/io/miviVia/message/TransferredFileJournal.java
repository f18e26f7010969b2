/*
 * Remembers up to 500 recently recorded root chunk IDs with the file path each was transferred to,
 * and writes itself back through MessageFactory after every record. A lock guards writes, path
 * lookups and serialization. The JSON form maps ID strings to paths and also backs createCopy.
 */
package io.miviVia.message;

import io.miviVia.content.RootChunkID;
import io.miviVia.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class TransferredFileJournal
{
    private static final int MAXIMUM_ENTRIES = 500;

    private final ReentrantLock reentrantLock = new ReentrantLock();

    /**
     * Keeps insertion order (access order false), so reads do not refresh an entry. Once a put
     * makes the size exceed 500, the oldest inserted entry is dropped; for example, the 501st
     * record evicts the first.
     */
    public final LinkedHashMap<RootChunkID, String> journal = new LinkedHashMap<RootChunkID, String>(500, 0.75f, false)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<RootChunkID, String> eldest)
        {
            return (MAXIMUM_ENTRIES < size());
        }
    };

    public TransferredFileJournal createCopy()
    {
        // Copies by serializing and parsing, which gives an independent map and lock.
        return (fromJSON(new JSONObject(toString())));
    }

    public void recordTransferredFile(RootChunkID rootChunkID, String filePath)
    {
        try
        {
            reentrantLock.lock();
            journal.put(rootChunkID, filePath);
            // Write-back runs while the lock is still held.
            MessageFactory.writeBackTransferredFileJournal();
        }
        finally
        {
            reentrantLock.unlock();
        }
    }

    public boolean isFileTransferred(RootChunkID rootChunkID)
    {
        return (journal.containsKey(rootChunkID));
    }

    public String getTransferredFilePath(RootChunkID rootChunkID)
    {
        try
        {
            reentrantLock.lock();
            return (journal.get(rootChunkID));
        }
        finally
        {
            reentrantLock.unlock();
        }
    }

    public JSONObject toJSON()
    {
        try
        {
            reentrantLock.lock();
            JSONObject result = new JSONObject();
            journal.forEach((rootChunkID, filePath) -> result.put(rootChunkID.toString(), filePath));
            return (result);
        }
        finally
        {
            reentrantLock.unlock();
        }
    }

    public static TransferredFileJournal fromJSON(JSONObject json)
    {
        TransferredFileJournal result = new TransferredFileJournal();
        json.keySet().forEach(key -> result.journal.put(RootChunkID.fromString(key), json.getString(key)));
        return (result);
    }

    @Override
    public String toString()
    {
        return (toJSON().toString(0));
    }

}
