/*
 * Maps virtual path names such as secureFiles/name to randomly named files under the user home,
 * and keeps that mapping plus two prefix indexes in memory. Each new mapping gets a relative path
 * made of a random spreading code and a UUID. Only the virtual-to-physical map is saved, through a
 * write-back task, into one fixed directory file; the static initializer reads it back on class
 * load and rebuilds all three maps from it. Payloads and SecureFile objects are stored wrapped in
 * a PayloadVault tagged with the SecurityManager alias, and are read back from the first line of
 * the physical file. SecureFile saves are queued in a write-back collection, and lookups check
 * that queue before disk so pending changes are returned.
 */
package io.miviVia.fileSystem;

import io.miviVia.MiviVia;
import io.miviVia.common.WriteBack;
import io.miviVia.common.WriteBackCollection;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONException;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadVault;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * All state and methods are static, and the static initializer loads the directory as soon as the
 * class is first used.
 */
public final class SecureFileSystem {
    private static final Logger LOG = Logger.getLogger(SecureFileSystem.class.getSimpleName());
    /**
     * Key under which the virtual-to-physical map is stored in the directory file's JSON.
     */
    private static final String VIRTUAL_PATH_TO_PHYSICAL_PATH = "a";
    private static final String VIRTUAL_DIRECTORY_TO_PHYSICAL_PATHS = "b";
    private static final String VIRTUAL_DIRECTORY_TO_VIRTUAL_PATHS = "c";

    private static final String SECURE_FILES_VIRTUAL_DIRECTORY = "secureFiles";

    /**
     * Directory file path relative to the user home. It is written and read at this fixed
     * location, not through the virtual mapping, so it never appears in the maps.
     */
    private static final String DIRECTORY_FILE_NAME = "77" + File.separator + "1be21992-8bbb-478f-b1bc-42cf172691cb";


    public static final String ENDPOINT_VIRTUAL_DIRECTORY_NAME = "endpoints";
    public static final String CONVERSATION_VIRTUAL_DIRECTORY_NAME = "conversations";
    public static final String PUBLISHER_VIRTUAL_DIRECTORY_NAME = "publisher";
    public static final String PENDING_PUBLICATION_VIRTUAL_DIRECTORY_NAME = "pendingPublication";
    public static final String MESSAGE_VIRTUAL_DIRECTORY_NAME = "messages";
    public static final String TRANSFER_AGENT_VIRTUAL_DIRECTORY_NAME = "transfer";
    public static final String SEND_STATUS_VIRTUAL_DIRECTORY_NAME = "sendStatus";
    public static final String TAG_VIRTUAL_DIRECTORY_NAME = "tags";
    public static final String QUEUE_VIRTUAL_DIRECTORY_NAME = "queue";
    public static final String REPLICATOR_VIRTUAL_DIRECTORY_NAME = "replicatorQueue";
    public static final String FEDERATION_INFORMATION_VIRTUAL_DIRECTORY_NAME = "federationInformation";
    public static final String ENDPOINT_INFORMATION_VIRTUAL_DIRECTORY_NAME = "endpointInformation";
    public static final String FEDERATION_JOURNAL_FILE_NAME = "federationJournal";
    public static final String ZEROIZER_TRIGGER_MODEL_FILE_NAME = "zeroizerTriggerModel";
    public static final String ACCOUNT_STATISTICS_FILE_NAME = "accountStatistics";
    public static final String OUTCAST_MESSAGES_FILE_NAME = "outcastMessages";
    public static final String OUTCAST_CONVERSATIONS_FILE_NAME = "outcastConversations";
    public static final String MESSAGE_GARBAGE_COLLECTOR_FILE_NAME = "messageGarbageCollector";
    public static final String USED_PASSWORDS = "miscInfo";
    public static final String INVITATION_CACHE_FILE_NAME = "invitationCache";
    public static final String ENDPOINT_META_DATA_FILE_NAME = "endpointMetaData";
    public static final String PENDING_CONVERSATIONS_FILE_NAME = "pendingConversations";
    public static final String DELETED_CONVERSATIONS_JOURNAL_FILE_NAME = "deletedConversations";
    public static final String DATABASE_VERSIONS_FILE_NAME = "databaseVersions";
    public static final String FEDERATION_STATE_FILE_NAME = "federationState";
    public static final String CONVERSATION_VOTE_JOURNAL_FILE_NAME = "conversationVoteJournal";
    public static final String BANNED_EMAIL_ADDRESS_FILE_NAME = "bannedEmailAddresses";
    public static final String MEDIA_MARKER_JOURNAL_FILE_NAME = "mediaMarkers";
    public static final String TRANSFERRED_FILE_JOURNAL_FILE_NAME = "transferredFiles";
    public static final String WORD_USAGE = "wordUsage";
    public static final String REAL_TIME_SESSIONS = "rts";
    public static final String TRUSTED_FEDERATIONS_FILE_NAME = "trustedFederations";
    public static final String CORE_TAGS_FILE_NAME = "coreTags";
    public static final String LIFE_CYCLE_STATE_FILE_NAME = "lifeCycleState";
    public static final String CORE_SENSOR_SPEC_FILE_NAME = "coreSensorSpecs";
    public static final String FEDERATION_CORE_SENSORS_FILE_NAME = "federationCoreSensors";


    /**
     * Set to false once by shutdown; after that, saveSecureDirectory drops every request.
     */
    private static boolean keepRunning = true;

    /**
     * Virtual path to physical path relative to the user home; the only one of the three maps that
     * is persisted.
     */
    private static final ConcurrentMap<String, String> virtualPathToRelativePhysicalPath = new ConcurrentHashMap<>();
    /**
     * Both indexes are keyed by every parent prefix of a virtual path, so a key holds entries for
     * files at any depth below it; they are rebuilt from the first map on restore.
     */
    private static final ConcurrentMap<String, Set<String>> virtualDirectoryToRelativePhysicalPaths = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, Set<String>> virtualDirectoryToVirtualPaths = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    /**
     * Exclusive bound for the random spreading code, so physical files fall into at most 4096
     * subdirectories, numbered 0 to 4095.
     */
    public static final int MAX_SPREADING_CODE = 4096;

    /**
     * Pool size is a quarter of the processors plus two; for example, 8 processors give 8 / 4 + 2
     * = 4 threads.
     */
    private static final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() / 4 + 2, new ThreadFactoryWithNamePrefix("SecureFileSystem"));

    private static final long MAX_WRITE_BACK_POSTPONEMENTS = 50;
    /**
     * Converting milliseconds to milliseconds leaves the value at 50, so the delay is 50 ms.
     */
    private static final long WRITE_BACK_DELAY_TIME = TimeUnit.MILLISECONDS.toMillis(50);

    private static final WriteBack secureDirectoryWriteBack = new WriteBack(
            executorService,
            MAX_WRITE_BACK_POSTPONEMENTS,
            WRITE_BACK_DELAY_TIME,
            TimeUnit.MILLISECONDS,
            () -> {
                // Snapshots the current virtual-to-physical map under a single key and wraps it in
                // a SecureFile named after the directory file. The map is written straight to the
                // fixed path, not through getPhysicalFile.
                JSONObject map = new JSONObject();
                JSONObject virtualPathMap = new JSONObject();

                virtualPathToRelativePhysicalPath.forEach(virtualPathMap::put);

                map.put(VIRTUAL_PATH_TO_PHYSICAL_PATH, virtualPathMap);

                SecureFile secureFile = new SecureFile(DIRECTORY_FILE_NAME);
                secureFile.putJSON(map);

                // Any failure is only logged; the in-memory maps stay as they are, and a later
                // directory save writes them again.
                try {
                    long startTime = System.nanoTime();

                    PayloadVault vault = new PayloadVault().setPayload(io.miviVia.security.SecurityManager.getInstance().getAlias(), Payload.secureFile(secureFile).toString());
                    File file = new File(MiviVia.getUserHome(), DIRECTORY_FILE_NAME);

                    if(Utils.savePayloadVault(file.toPath(), vault, LOG))
                        LOG.log(Level.FINE, "Saved secure file -> {0} in {1} ns", new Object[]{
                                secureFile.getFileName(),
                                System.nanoTime() - startTime
                        });
                    else
                        LOG.log(Level.WARNING, "Failed to save secure file -> {0}", secureFile.getFileName());
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Failed to save secureFile", ex);
                }
            });


    private static final WriteBackCollection<SecureFile> secureFileWriteBack = new WriteBackCollection<>(
            executorService,
            MAX_WRITE_BACK_POSTPONEMENTS,
            WRITE_BACK_DELAY_TIME,
            TimeUnit.MILLISECONDS,
            (secureFile) -> {
                // Saves one queued SecureFile to the physical file mapped to secureFiles/<name>.
                long startTime = System.nanoTime();

                try {
                    // createIfAbsent is true, so the first save of a new secure file creates its
                    // mapping, which in turn queues a directory save.
                    File file = getPhysicalFile(SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + secureFile.getFileName(), true);
                    if (file != null) {

                        PayloadVault vault = new PayloadVault().setPayload(io.miviVia.security.SecurityManager.getInstance().getAlias(), Payload.secureFile(secureFile).toString());

                        if(Utils.savePayloadVault(file.toPath(), vault, LOG))
                            LOG.log(Level.FINEST, "Saved secure file -> {0} in {1} ns", new Object[]{
                                    secureFile.getFileName(),
                                    System.nanoTime() - startTime
                            });
                    }
                } catch (JSONException ex) {
                    LOG.log(Level.WARNING, "Failed to save secureFile", ex);
                }
            });

    public static ConcurrentMap<String, String> getVirtualDirectory() {
        // Returns a copy, so callers can't change the live map through it.
        return new ConcurrentHashMap<>(virtualPathToRelativePhysicalPath);
    }

    public static long getVirtualDirectorySize(String virtualDirectory) {
        long total = 0;

        // Includes files in nested subdirectories, because the index holds every file below each
        // prefix; a mapped file that doesn't exist adds 0, since File.length returns 0 for it.
        for (String virtualPath : getVirtualFiles(virtualDirectory)) {
            File file = getPhysicalFile(virtualPath, false);
            if (file != null)
                total += file.length();
        }
        return total;
    }

    public static File getPhysicalFile(String virtualPathName, boolean createIfAbsent) {
        // Set only inside the mapping function, so a lookup of an existing entry never triggers a
        // directory save.
        AtomicBoolean updateDirectory = new AtomicBoolean(false);

        // computeIfAbsent runs the generator at most once per absent key. When the function
        // returns null, nothing is stored and the method returns null. Generating a path also adds
        // it to both prefix indexes.
        String relativePhysicalPathName = virtualPathToRelativePhysicalPath.computeIfAbsent(virtualPathName, (vpn) -> {
            if (createIfAbsent) {
                updateDirectory.set(true);
                return generatePhysicalRelativePathName(virtualPathName);
            }

            return null;
        });

        // compareAndSet makes sure the save is requested only by the call that created the
        // mapping.
        if (updateDirectory.compareAndSet(true, false))
            saveSecureDirectory();

        // For example, a relative path 1234/<uuid> becomes <userHome>/1234/<uuid>.
        return relativePhysicalPathName != null ? new File(getAbsolutePhysicalPathName(relativePhysicalPathName)) : null;
    }

    public static List<File> getPhysicalFiles(String virtualDirectory) {
        ArrayList<File> result = new ArrayList<>();

        // Holds physical paths for files at any depth below this virtual directory, not only its
        // direct children.
        Set<String> set = virtualDirectoryToRelativePhysicalPaths.get(virtualDirectory);

        if (set != null) {
            set.forEach(relativePhysicalPathName -> result.add(new File(getAbsolutePhysicalPathName(relativePhysicalPathName))));
        }

        return result;
    }

    public static List<String> getVirtualFiles(String virtualDirectory) {
        ArrayList<String> result = new ArrayList<>();

        Set<String> set = virtualDirectoryToVirtualPaths.get(virtualDirectory);

        if (set != null)
            result.addAll(set);

        return result;
    }

    /**
     * Length of the secureFiles prefix with its separator; with "/" this is 11 + 1 = 12.
     */
    private static final int SECURE_FILE_INDEX = (SECURE_FILES_VIRTUAL_DIRECTORY + File.separator).length();

    /**
     * Strips the secureFiles prefix; the caller must pass a name that starts with it, or substring
     * gives a wrong result or throws.
     */
    private static String relativizeSecureFile(String secureFileName) {
        return secureFileName.substring(SECURE_FILE_INDEX);
    }

    public static List<String> getSecureFiles(String virtualDirectory) {
        ArrayList<String> result = new ArrayList<>();

        // The index stores full virtual paths, so the result for directory x lists entries such as
        // x/y, with the secureFiles prefix removed.
        Set<String> set = virtualDirectoryToVirtualPaths.get(SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + virtualDirectory);

        if (set != null)
            set.forEach(absoluteSecureFileName -> result.add(relativizeSecureFile(absoluteSecureFileName)));

        return result;
    }

    public static boolean deleteVirtualFile(String virtualPath) {
        // Removing the mapping first makes a second delete of the same path return false and skip
        // the index cleanup.
        String relativePhysicalPathName = virtualPathToRelativePhysicalPath.remove(virtualPath);

        if (relativePhysicalPathName != null) {
            //Now remove from directory info
            String[] directories = virtualPath.split(Pattern.quote(File.separator));

            for (int i = 0; i < directories.length - 1; i++) {
                StringBuilder sb = new StringBuilder();

                for (int j = 0; j <= i; j++) {
                    if (j > 0)
                        sb.append(File.separator);
                    sb.append(directories[j]);
                }
                String directory = sb.toString();

                // Returning null from computeIfPresent removes the key, so a directory with no
                // files left disappears from the index.
                virtualDirectoryToRelativePhysicalPaths.computeIfPresent(directory, (path, set) -> {
                    set.remove(relativePhysicalPathName);
                    return set.isEmpty() ? null : set;
                });

                virtualDirectoryToVirtualPaths.computeIfPresent(directory, (path, set) -> {
                    set.remove(virtualPath);
                    return set.isEmpty() ? null : set;
                });
            }

            // A failed physical delete is neither logged nor reported; the method still returns
            // true, because the mapping was removed.
            if (new File(getAbsolutePhysicalPathName(relativePhysicalPathName)).delete())
                LOG.log(Level.FINE, "Deleted virtual file {0}", virtualPath);

            saveSecureDirectory();

            return true;
        }

        return false;
    }

    public static long deleteVirtualDirectory(String virtualDirectory) {
        // Works on a snapshot list, so removing entries from the index while iterating is not a
        // problem. The count returned is the number of paths listed, not the number confirmed
        // deleted.
        List<String> virtualPaths = getVirtualFiles(virtualDirectory);
        virtualPaths.forEach(SecureFileSystem::deleteVirtualFile);
        return virtualPaths.size();
    }

    public static Payload getPayloadFromVirtualFile(String virtualPath) {
        try {
            File file = getPhysicalFile(virtualPath, false);

            // Returns null when there is no mapping or when the mapped file was never written.
            if (file != null && file.exists()) {

                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    // Only the first line is parsed; it must hold the whole vault JSON.
                    return PayloadVault.fromJSON(new JSONObject(br.readLine())).getPayload();
                }

            }

        } catch (Exception ex) {
            // Any read or parse failure removes the mapping and the physical file, so the next
            // read returns null instead of failing again.
            LOG.log(Level.WARNING, "Fault reading payload from virtualFile [" + virtualPath + "]", ex);
            deleteVirtualFile(virtualPath);
        }

        return null;
    }

    public static boolean savePayloadToVirtualFile(Payload payload, String virtualPath) {
        return savePayloadStringToVirtualFile(payload.toString(), virtualPath);
    }

    public static boolean savePayloadStringToVirtualFile(String payloadString, String virtualPath) {
        try {
            // Creates the mapping if it is missing, so saving a payload is also how a virtual file
            // comes into existence.
            File file = getPhysicalFile(virtualPath, true);

            if (file == null)
                return false;

            PayloadVault vault = new PayloadVault().setPayload(io.miviVia.security.SecurityManager.getInstance().getAlias(), payloadString);

            return Utils.savePayloadVault(file.toPath(), vault, LOG);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Fault saving payload into virtualFile [" + virtualPath + "]", ex);
            return false;
        }
    }

    /**
     * Returns a decimal string in the range 0 to 4095, used as the first directory level of the
     * physical path.
     */
    private static String generateSpreadingCode() {
        return String.valueOf(random.nextInt(MAX_SPREADING_CODE));
    }

    public static String getAbsolutePhysicalPathName(String relativePathName) {
        return MiviVia.getUserHome() + File.separator + relativePathName;
    }

    private static String generatePhysicalRelativePathName(String virtualPathName) {
        // For example, 1234/<random UUID>. The new path is bound into both prefix indexes before
        // computeIfAbsent stores it in the main map.
        String relativePhysicalPathName = generateSpreadingCode() + File.separator + UUID.randomUUID();
        bindVirtualPathToRelativePhysicalPath(virtualPathName, relativePhysicalPathName);
        return relativePhysicalPathName;
    }

    private static void bindVirtualPathToRelativePhysicalPath(String virtualPathName, String relativePhysicalPathName) {
        // For virtual path a/b/c, the prefixes a and a/b each get the physical and virtual path
        // added; the last element is a file, so it isn't a directory key.
        String[] directories = virtualPathName.split(Pattern.quote(File.separator));

        for (int i = 0; i < directories.length - 1; i++) {
            StringBuilder sb = new StringBuilder();

            for (int j = 0; j <= i; j++) {
                if (j > 0)
                    sb.append(File.separator);
                sb.append(directories[j]);
            }
            String path = sb.toString();

            virtualDirectoryToRelativePhysicalPaths.computeIfAbsent(path, (k) -> ConcurrentHashMap.newKeySet()).add(relativePhysicalPathName);
            virtualDirectoryToVirtualPaths.computeIfAbsent(path, (k) -> ConcurrentHashMap.newKeySet()).add(virtualPathName);
        }
    }

    private static void saveSecureDirectory() {
        if (keepRunning)
            secureDirectoryWriteBack.writeBack();
        else
            LOG.log(Level.FINEST, "Ignoring secure directory writeBack request");
    }

    /**
     * Clears all three maps before reading, so a restore never merges with earlier in-memory
     * state.
     */
    public static void restoreSecureDirectory() {
        virtualDirectoryToRelativePhysicalPaths.clear();
        virtualDirectoryToVirtualPaths.clear();
        virtualPathToRelativePhysicalPath.clear();

        String absolutePhysicalPathName = getAbsolutePhysicalPathName(DIRECTORY_FILE_NAME);
        File file = new File(absolutePhysicalPathName);

        // A missing file also has length 0, so a first run starts with empty maps.
        if (file.length() > 0) {

            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                PayloadVault vault = PayloadVault.fromJSON(new JSONObject(br.readLine()));
                Payload payload = vault.getPayload();
                LOG.log(Level.FINEST, "Read directory file -> {0}", absolutePhysicalPathName);

                // Entries are put directly rather than through getPhysicalFile, so restoring
                // doesn't queue a directory save.
                SecureFile secureFile = payload.getSecureFile().setFileName(absolutePhysicalPathName);
                if (!secureFile.isEmpty()) {
                    JSONObject map = secureFile.getJSONObject();

                    map.keySet().forEach(key -> {
                        if (key.equals(VIRTUAL_PATH_TO_PHYSICAL_PATH)) {
                            JSONObject m = map.getJSONObject(key);

                            m.keySet().forEach(virtualPathName -> {
                                String relativePhysicalPathName = m.getString(virtualPathName);
                                virtualPathToRelativePhysicalPath.put(virtualPathName, relativePhysicalPathName);
                                // Rebuilds both prefix indexes from each restored mapping, since
                                // they are not stored in the file.
                                bindVirtualPathToRelativePhysicalPath(virtualPathName, relativePhysicalPathName);
                            });

                        }
                    });

                }
            } catch (NullPointerException | IOException | JSONException ex) {
                LOG.log(Level.SEVERE, "Unable to read directory file " + absolutePhysicalPathName + ", kept aside as .unreadable", ex);
                // Renaming the unreadable file keeps its content and leaves the fixed path free;
                // the next run starts with empty maps, and the next save writes a new file there.
                file.renameTo(new File(absolutePhysicalPathName + ".unreadable"));
            }

        }
    }

    private static void extractVirtualDirectory(JSONObject json, String key, ConcurrentMap<String, Set<String>> mapping) {
        JSONObject map = json.getJSONObject(key);
        map.keySet().forEach(k -> {
            JSONArray array = map.getJSONArray(k);
            ArrayList<String> list = new ArrayList<>();

            for (int i = 0; i < array.length(); i++)
                list.add(array.getString(i));

            mapping.computeIfAbsent(k, (d) -> ConcurrentHashMap.newKeySet()).addAll(list);
        });
    }

    static {
        // Runs on class load, so the maps are filled before any static method is used.
        restoreSecureDirectory();
    }

    public static void startup() {
        LOG.log(Level.FINE, "Startup");
    }

    /**
     * Synchronized and guarded by keepRunning, so only the first call shuts things down; later
     * calls do nothing.
     */
    public synchronized static void shutdown() {

        if (keepRunning) {
            LOG.log(Level.INFO, "Shutdown");
            keepRunning = false;
            secureDirectoryWriteBack.shutdown();
            secureFileWriteBack.shutdown();
            // Stops the pool last, after both write-backs have been told to shut down.
            executorService.shutdownNow();
        }
    }

    public static SecureFile createSecureFile(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;
        // Deletes any existing mapping and physical file for this name. The returned SecureFile
        // exists only in memory until it is queued for saving.
        deleteVirtualFile(virtualPath);

        LOG.log(Level.FINEST, "Created secure file -> {0}", fileName);
        return new SecureFile(fileName);
    }

    public static boolean isSecureFileExists(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;

        // With no mapping, the file still counts as existing if a SecureFile with that name is
        // waiting in the write-back queue. A mapping made by getSecureFile counts as existing even
        // before anything is saved.
        if (!virtualPathToRelativePhysicalPath.containsKey(virtualPath))
            return secureFileWriteBack.contains(fileName, (key, set) -> {

                for (SecureFile secureFile : set)
                    if (Objects.equals(secureFile.getFileName(), fileName))
                        return true;

                return false;
            });

        return true;
    }

    public static void flushSecureFiles() {
        secureFileWriteBack.flush();
    }

    public static SecureFile getSecureFile(String fileName) {

        return secureFileWriteBack.getElement(fileName, (key, set) -> {

            // A pending SecureFile with the same name is returned first, so unsaved changes are
            // seen instead of the older copy on disk.
            for (SecureFile secureFile : set)
                if (Objects.equals(fileName, secureFile.getFileName()))
                    return secureFile;

            String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;
            // Creates the mapping if it is missing, so looking up a name that doesn't exist still
            // adds an entry for it.
            File file = getPhysicalFile(virtualPath, true);

            // An empty or unwritten file falls through to createSecureFile, which deletes the
            // mapping just made and returns a new empty SecureFile.
            if (file != null && file.length() > 0) {

                try {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                        PayloadVault vault = PayloadVault.fromJSON(new JSONObject(br.readLine()));
                        Payload payload = vault.getPayload();
                        LOG.log(Level.FINEST, "Read secure file -> {0}", fileName);

                        return payload.getSecureFile().setFileName(fileName);
                    }
                } catch (NullPointerException | IOException ex) {
                    // A file that can't be read is replaced: createSecureFile deletes it and
                    // returns a new empty SecureFile with the same name.
                    return createSecureFile(fileName);
                }
            }

            return createSecureFile(fileName);
        });
    }

    public static boolean deleteSecureFile(String fileName) {
        String virtualPath = SECURE_FILES_VIRTUAL_DIRECTORY + File.separator + fileName;

        // Loads or creates the instance only so its pending write can be cancelled. Otherwise a
        // queued save would call getPhysicalFile with createIfAbsent and recreate the file after
        // it is deleted.
        SecureFile secureFile = getSecureFile(fileName);
        secureFileWriteBack.cancelWriteBackOf(secureFile);

        return deleteVirtualFile(virtualPath);
    }

    public static boolean deleteSecureFile(SecureFile secureFile) {
        return deleteSecureFile(secureFile.getFileName());
    }

    public static void queueSecureFileToSave(SecureFile secureFile) {
        secureFileWriteBack.writeBack(secureFile);
    }

    public static void zeroize() {
        // Removes the whole user home tree, including the directory file; the in-memory maps are
        // left unchanged.
        Utils.deleteDirectory(MiviVia.getUserHome());
    }
}
