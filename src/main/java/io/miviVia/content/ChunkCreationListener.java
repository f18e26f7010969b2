package io.miviVia.content;

/**
 * The ChunkCreationListener provides a way of monitoring the progress of file add and update requests received at the local hub
 */
public interface ChunkCreationListener {

    /**
     * Called by the local hub for each chunk created which represents a part or all of the file to which the chunkCreationListener was attached.
     * The chunk has been accepted into the local hub's cached but has not been receipted for by the federation at this point.
     *
     * @param fileName    The name of the file/s or directory to which the chunkCreationListener was attached
     * @param rootChunkID The RootChunkID of the file. This will be the same id as provided by the local hub in response to the original addFile request
     * @param chunkNumber The number of the chunk that has just been created
     * @param ofTotal     The total number of chunks that need to be created before the add or update is successful
     * @param chunkSize   The number of bytes in the newly created chunk
     */
    void chunkCreated(String fileName, RootChunkID rootChunkID, long chunkNumber, long ofTotal, long chunkSize);

    /**
     * Called once all chunks for a particular file have been created and the file has been receipted for by the dfs federation.
     *
     * @param rootChunkID The RootChunkID of the file. This will be the same id as provided by the local hub in response to the original addFile request
     * @param totalChunks The total number of chunks the provider counted when carrying out the add or update operation
     */
    void chunkCreationComplete(RootChunkID rootChunkID, long totalChunks);

    /**
     * Called by the local hub if the add or update process for a file failed for any reason other than disk space.
     * Only bookkeeping files are removed in this case. The store as a whole is left intact and consistent
     * Each chunkCreated will have a matching chunkDeleted call to unwind the process.
     *
     * @param rootChunkID The RootChunkID of the file. This will be the same id as provided by the local hub in response to the original addFile request
     */
    void chunkCreationFailed(RootChunkID rootChunkID);

    /**
     * Called if the add or update process fails for any reason.
     * The chunkCreator will be deleted by one or more calls to the chunkDeleted method. The store as a whole will be left intact and consistent
     *
     * @param updateFailureReason The reason for the update failing
     */
    void updateFailed(UpdateFailureReason updateFailureReason);

    /**
     * Called by the locl hub for each chunk that was deleted due to a failed add or update request.
     * The chunk is only removed for a particular call once it has no further references and there are no pending references to that chunk in other files.
     *
     * @param rootChunkID        The RootChunkID of the file. This will be the same id as provided by the local hub in response to the original addFile request
     * @param totalChunksDeleted The number of chunks deleted so far
     * @param totalChunks        The total number of chunks to be deleted
     */
    default void chunkDeleted(RootChunkID rootChunkID, long totalChunksDeleted, long totalChunks) {
    }

    /**
     * Called if the local hub determines it does not have enough disk space to accept the specified file.
     * No files and no chunks will be written by the local hub unless enough free disk space exists.
     * Once enough disk space becomes available then the file can be retried.
     *
     * @param rootChunkID    The ChunkID of the root chunk for the file
     * @param spaceNeeded    The disk space needed to accept the file
     * @param spaceAvailable The disk space currently available
     */
    default void notEnoughDiskSpace(RootChunkID rootChunkID, long spaceNeeded, long spaceAvailable) {
    }
}
