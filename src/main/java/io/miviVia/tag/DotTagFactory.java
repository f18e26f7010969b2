package io.miviVia.tag;

import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.networking.Payload;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds tag journals per federation, per conversation (three targets) and per message. It keeps
 * them in memory and writes each one to its own virtual file after every accepted change.
 */
public final class DotTagFactory {
    private final static Logger LOG = Logger.getLogger(DotTagFactory.class.getSimpleName());

    /**
     * These directory names are both where journals are written and where restore looks for them.
     * Renaming one leaves existing files unread.
     */
    private final static String FEDERATION_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "federation";
    private final static String CONVERSATION_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "conversation";
    private final static String CONVERSATION_SUBSCRIBERS_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "conversationSubscribers";
    private final static String CONVERSATION_MESSAGES_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "conversationMessages";
    private final static String MESSAGE_VIRTUAL_DIRECTORY_NAME = "tags" + File.separator + "message";

    private final static ConcurrentMap<FederationID, TagJournal> federationDotTags = new ConcurrentHashMap<>();
    private final static ConcurrentMap<ConversationID, TagJournal> conversationDotTags = new ConcurrentHashMap<>();
    private final static ConcurrentMap<ConversationID, TagJournal> conversationSubscribersDotTags = new ConcurrentHashMap<>();
    private final static ConcurrentMap<ConversationID, TagJournal> conversationMessagesDotTags = new ConcurrentHashMap<>();
    private final static ConcurrentMap<MessageID, TagJournal> messageDotTags = new ConcurrentHashMap<>();

    static {
        // Runs once, when the class is first used, and fills the maps from disk. It must stay
        // below the map fields. Static initialisers run in source order, so moving it above them
        // would meet null maps.
        restoreDotTagJournals();
    }

    private static String getVirtualPath(FederationID federationID){
        // Federation files sit flat in their directory. Restore parses only the last path element
        // with FederationID.fromString, so getFileName must parse back to an equal ID.
        return FEDERATION_VIRTUAL_DIRECTORY_NAME + File.separator + federationID.getFileName();
    }

    private static String getVirtualPath(ConversationID conversationID){
        // Conversation files nest under the owner's file name. Restore hands the full path to the
        // ConversationID(File) constructor, so this layout and that constructor must agree.
        return CONVERSATION_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getOwner().getFileName() + File.separator + conversationID.getFileName();
    }

    private static String getSubscribersVirtualPath(ConversationID conversationID){
        return CONVERSATION_SUBSCRIBERS_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getOwner().getFileName() + File.separator + conversationID.getFileName();
    }

    private static String getMessagesVirtualPath(ConversationID conversationID){
        return CONVERSATION_MESSAGES_VIRTUAL_DIRECTORY_NAME + File.separator + conversationID.getOwner().getFileName() + File.separator + conversationID.getFileName();
    }

    private static String getVirtualPath(MessageID messageID){
        // Uses the same owner/ID nesting as conversations, and restore rebuilds the MessageID from
        // the whole path.
        return MESSAGE_VIRTUAL_DIRECTORY_NAME + File.separator + messageID.getOwner().getFileName() + File.separator + messageID.getFileName();
    }


    private static void restoreDotTagJournals(){
        // Each tag directory is restored on its own. A file whose payload comes back null is
        // skipped and left on disk. A file whose journal or ID cannot be parsed is logged and
        // deleted.
        SecureFileSystem.getVirtualFiles(FEDERATION_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
            final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
            if (payload != null){
                final JSONObject json = payload.getJSONObject();

                try {
                    final TagJournal tagJournal = TagJournal.fromJSON(json);
                    federationDotTags.put(FederationID.fromString(new File(virtualPathName).getName()), tagJournal);
                } catch (Exception ignored) {
                    // The file is removed, so the same failure is not logged again on the next
                    // start. The tags it held are not recovered.
                    LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
                    SecureFileSystem.deleteVirtualFile(virtualPathName);
                }
            }
        });

        SecureFileSystem.getVirtualFiles(CONVERSATION_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
            final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
            if (payload != null){
                final JSONObject json = payload.getJSONObject();

                try {
                    final TagJournal tagJournal = TagJournal.fromJSON(json);
                    conversationDotTags.put(new ConversationID(new File(virtualPathName)), tagJournal);
                } catch (Exception ignored) {
                    LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
                    SecureFileSystem.deleteVirtualFile(virtualPathName);
                }
            }
        });

        SecureFileSystem.getVirtualFiles(CONVERSATION_SUBSCRIBERS_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
            final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
            if (payload != null){
                final JSONObject json = payload.getJSONObject();

                try {
                    final TagJournal tagJournal = TagJournal.fromJSON(json);
                    conversationSubscribersDotTags.put(new ConversationID(new File(virtualPathName)), tagJournal);
                } catch (Exception ignored) {
                    LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
                    SecureFileSystem.deleteVirtualFile(virtualPathName);
                }
            }
        });

        SecureFileSystem.getVirtualFiles(CONVERSATION_MESSAGES_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
            final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
            if (payload != null){
                final JSONObject json = payload.getJSONObject();

                try {
                    final TagJournal tagJournal = TagJournal.fromJSON(json);
                    conversationMessagesDotTags.put(new ConversationID(new File(virtualPathName)), tagJournal);
                } catch (Exception ignored) {
                    LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
                    SecureFileSystem.deleteVirtualFile(virtualPathName);
                }
            }
        });

        SecureFileSystem.getVirtualFiles(MESSAGE_VIRTUAL_DIRECTORY_NAME).forEach(virtualPathName -> {
            final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPathName);
            if (payload != null){
                final JSONObject json = payload.getJSONObject();

                try {
                    final TagJournal tagJournal = TagJournal.fromJSON(json);
                    messageDotTags.put(new MessageID(new File(virtualPathName)), tagJournal);
                } catch (Exception ignored) {
                    LOG.log(Level.WARNING, "Failed to extract tagJournal from secureFile {0}", virtualPathName);
                    SecureFileSystem.deleteVirtualFile(virtualPathName);
                }
            }
        });

        LOG.log(Level.FINE, "Restored {0} federationDotTags", federationDotTags.size());
        LOG.log(Level.FINE, "Restored {0} conversationDotTags", conversationDotTags.size());
        LOG.log(Level.FINE, "Restored {0} conversationSubscribersDotTags", conversationSubscribersDotTags.size());
        LOG.log(Level.FINE, "Restored {0} conversationMessagesDotTags", conversationMessagesDotTags.size());
        LOG.log(Level.FINE, "Restored {0} messageDotTags", messageDotTags.size());
    }


    /**
     * Returns a snapshot whose maps are new but whose TagJournal values are the same instances.
     * Later tag changes made through this class show up in the snapshot. Journals added or purged
     * afterwards do not.
     */
    public static DotTagJournals getDotTagJournals(){
        DotTagJournals result = new DotTagJournals();
        result.federationDotTags.putAll(federationDotTags);
        result.conversationDotTags.putAll(conversationDotTags);
        result.conversationSubscribersDotTags.putAll(conversationSubscribersDotTags);
        result.conversationMessagesDotTags.putAll(conversationMessagesDotTags);
        result.messageDotTags.putAll(messageDotTags);
        return result;
    }

    // =========================================================================================
    // ===============================        FEDERATION       =================================
    // =========================================================================================

    private static void saveTagJournal(FederationID federationID, TagJournal tagJournal){
        // Each save serialises the full journal, not just the latest change, and replaces the
        // previous file content.
        Payload payload = Payload.putJSONObject(tagJournal.toJSON());
        SecureFileSystem.savePayloadToVirtualFile(payload, getVirtualPath(federationID));
    }

    /**
     * Deletes DotTags belonging to a {@link FederationID}
     * @param federationID unique origin of the tags
     */
    public static void purgeDotTagJournal(FederationID federationID){
        // Memory is cleared before the file is deleted. A later add for the same ID starts a
        // fresh, empty journal.
        federationDotTags.remove(federationID);

        SecureFileSystem.deleteVirtualFile(getVirtualPath(federationID));
    }

    /**
     * Attempt to add a {@link Tag} to the collection
     * @param federationID unique origin of the tags
     * @param tag dotted tag to add
     * @param when timestamp of tagging event
     * @return {@code true} if the tag was added to collection, {@code false} otherwise
     */
    public static boolean addDotTag(FederationID federationID, Tag tag, long when){
        // computeIfAbsent leaves an empty journal in memory even when addTag declines. It reaches
        // disk only after the first change the journal accepts.
        TagJournal tagJournal = federationDotTags.computeIfAbsent(federationID, k -> new TagJournal());
        // The journal is written only when it reports a change. A false result leaves the file as
        // it was.
        if (tagJournal.addTag(tag, when)){
            saveTagJournal(federationID, tagJournal);
            return true;
        }
        return false;
    }

    /**
     * Attempt to remove a {@link Tag} from the collection
     * @param federationID unique origin of the tags
     * @param tag dotted tag to delete
     * @param when timestamp of delete-tagging event
     * @return {@code true} if the tags was deleted from collection, {@code false} otherwise
     */
    public static boolean deleteDotTag(FederationID federationID, Tag tag, long when){
        // A delete on an unknown federation still creates a journal and hands it the deletion with
        // its timestamp. Only the journal decides whether that counts as a change.
        TagJournal tagJournal = federationDotTags.computeIfAbsent(federationID, k -> new TagJournal());
        if (tagJournal.deleteTag(tag, when)){
            saveTagJournal(federationID, tagJournal);
            return true;
        }
        return false;
    }

    /**
     * @param federationID unique origin of the tags
     * @param tag dotted tag to check for duplicates
     * @return {@code true} if the tag exists in collection, {@code false} otherwise
     */
    public static boolean containsDotTag(FederationID federationID, Tag tag){
        // This is a read-only lookup. Unlike add and delete, an unknown ID creates no journal and
        // yields false.
        TagJournal tagJournal = federationDotTags.get(federationID);
        if (tagJournal != null) return tagJournal.containsTag(tag);
        return false;
    }

    /**
     * @param federationID unique origin of the tags
     * @return a list of all active tags in collection
     */
    public static List<Tag> getDotTags(FederationID federationID){
        TagJournal tagJournal = federationDotTags.get(federationID);
        if (tagJournal != null) return tagJournal.getActiveTags();
        return Collections.emptyList();
    }


    // =========================================================================================
    // ===============================       CONVERSATION      =================================
    // =========================================================================================

    private static void saveTagJournal(ConversationID conversationID, TagJournal tagJournal){
        Payload payload = Payload.putJSONObject(tagJournal.toJSON());
        SecureFileSystem.savePayloadToVirtualFile(payload, getVirtualPath(conversationID));
    }

    /**
     * Subscriber-target journals go to their own directory so they restore into their own map.
     */
    private static void saveSubscribersTagJournal(ConversationID conversationID, TagJournal tagJournal){
        Payload payload = Payload.putJSONObject(tagJournal.toJSON());
        SecureFileSystem.savePayloadToVirtualFile(payload, getSubscribersVirtualPath(conversationID));
    }

    /**
     * Message-target journals of a conversation go to their own directory, separate from
     * per-message journals.
     */
    private static void saveMessagesTagJournal(ConversationID conversationID, TagJournal tagJournal){
        Payload payload = Payload.putJSONObject(tagJournal.toJSON());
        SecureFileSystem.savePayloadToVirtualFile(payload, getMessagesVirtualPath(conversationID));
    }

    /**
     * Deletes DotTags belonging to a {@link ConversationID}
     * @param conversationID unique origin of the tags
     */
    public static void purgeDotTagJournals(ConversationID conversationID){
        // Purging a conversation drops all three target journals, both in memory and on disk.
        conversationDotTags.remove(conversationID);
        conversationSubscribersDotTags.remove(conversationID);
        conversationMessagesDotTags.remove(conversationID);

        SecureFileSystem.deleteVirtualFile(getVirtualPath(conversationID));
        SecureFileSystem.deleteVirtualFile(getSubscribersVirtualPath(conversationID));
        SecureFileSystem.deleteVirtualFile(getMessagesVirtualPath(conversationID));
    }

    /**
     * Returns the number of tags associated with given {@link ConversationID}
     * @param conversationID unique origin of the tags
     * @return the number representation of tags associated with given {@link ConversationID}
     */
    public static long getNumberOfDotTags(ConversationID conversationID) {
        // Counts only the conversation-target journal, using TagJournal.size(). Subscriber and
        // message journals are not included.
        TagJournal tagJournal = conversationDotTags.get(conversationID);
        if (tagJournal != null) return tagJournal.size();
        return 0L;
    }

    /**
     * @param conversationID unique origin of the tags
     * @return a list of all conversation tags in collection
     */
    public static List<Tag> getDotTags(ConversationID conversationID){
        TagJournal dotTagJournal = conversationDotTags.get(conversationID);
        if (dotTagJournal != null) return dotTagJournal.getActiveTags();
        return Collections.emptyList();
    }

    /**
     * Returns the list of tags associated with given {@link ConversationID}
     * @param conversationID unique origin of the tags
     * @return the list of tags associated with given {@link ConversationID}
     */
    public static List<Tag> getDotTags(ConversationID conversationID, TagTarget tagTarget){
        // A null tagTarget makes this switch throw NullPointerException. The final empty list is
        // reached only for a TagTarget constant with no case here.
        switch (tagTarget){
            case conversation: {
                return getDotTags(conversationID);
            }
            case subscribers: {
                final TagJournal dotTagJournal = conversationSubscribersDotTags.get(conversationID);
                if (dotTagJournal != null) return dotTagJournal.getActiveTags();
                return Collections.emptyList();
            }
            case messages: {
                final TagJournal dotTagJournal = conversationMessagesDotTags.get(conversationID);
                if (dotTagJournal != null) return dotTagJournal.getActiveTags();
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Attempt to add a {@link Tag} to the collection
     * @param conversationID unique origin of the tags
     * @param tag dotted tag to add
     * @param when timestamp of tagging event
     * @return {@code true} if the tag was added to collection, {@code false} otherwise
     */
    public static boolean addDotTag(ConversationID conversationID, Tag tag, long when, TagTarget tagTarget){
        // Each target has its own map and its own file, so a tag added under one target is not
        // seen by the others.
        switch (tagTarget){
            case conversation: {
                final TagJournal dotTagJournal = conversationDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
                if (dotTagJournal.addTag(tag, when)){
                    saveTagJournal(conversationID, dotTagJournal);
                    return true;
                }
                return false;
            }
            case subscribers: {
                final TagJournal dotTagJournal = conversationSubscribersDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
                if (dotTagJournal.addTag(tag, when)){
                    saveSubscribersTagJournal(conversationID, dotTagJournal);
                    return true;
                }
                return false;
            }
            case messages: {
                final TagJournal dotTagJournal = conversationMessagesDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
                if (dotTagJournal.addTag(tag, when)){
                    saveMessagesTagJournal(conversationID, dotTagJournal);
                    return true;
                }
                return false;
            }
        }
        // Reached only for a TagTarget constant without a case. In that path nothing is created or
        // saved.
        return false;
    }

    /**
     * Attempt to delete a {@link Tag} from the collection
     * @param conversationID unique origin of the tags
     * @param tag dotted tag to be deleted
     * @param when timestamp of delete tag event
     * @return {@code true} if the tag was deleted from collection, {@code false} otherwise
     */
    public static boolean deleteDotTag(ConversationID conversationID, Tag tag, long when, TagTarget tagTarget){
        // Uses the same per-target dispatch as addDotTag, including the empty journal created for
        // an unknown conversation.
        switch (tagTarget){
            case conversation: {
                final TagJournal dotTagJournal = conversationDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
                if (dotTagJournal.deleteTag(tag, when)){
                    saveTagJournal(conversationID, dotTagJournal);
                    return true;
                }
                return false;
            }
            case subscribers: {
                final TagJournal dotTagJournal = conversationSubscribersDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
                if (dotTagJournal.deleteTag(tag, when)){
                    saveSubscribersTagJournal(conversationID, dotTagJournal);
                    return true;
                }
                return false;
            }
            case messages: {
                final TagJournal dotTagJournal = conversationMessagesDotTags.computeIfAbsent(conversationID, k -> new TagJournal());
                if (dotTagJournal.deleteTag(tag, when)){
                    saveMessagesTagJournal(conversationID, dotTagJournal);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * @param conversationID unique origin of the tags
     * @param tag dotted tag to check for duplicates
     * @return {@code true} if the tag exists in collection, {@code false} otherwise
     */
    public static boolean containsDotTag(ConversationID conversationID, Tag tag){
        final TagJournal dotTagJournal = conversationDotTags.get(conversationID);
        if (dotTagJournal != null) return dotTagJournal.containsTag(tag);
        return false;
    }

    public static boolean containsDotSubscriberTag(ConversationID conversationID, Tag tag){
        final TagJournal dotTagJournal = conversationSubscribersDotTags.get(conversationID);
        if (dotTagJournal != null) return dotTagJournal.containsTag(tag);
        return false;
    }

    public static boolean containsDotMessagesTag(ConversationID conversationID, Tag tag){
        final TagJournal dotTagJournal = conversationMessagesDotTags.get(conversationID);
        if (dotTagJournal != null) return dotTagJournal.containsTag(tag);
        return false;
    }

    /**
     * Dispatches to the per-target lookups. A null tagTarget throws NullPointerException.
     */
    public static boolean containsDotTag(ConversationID conversationID, Tag tag, TagTarget tagTarget){
        switch (tagTarget){
            case conversation: {
                return containsDotTag(conversationID, tag);
            }
            case subscribers: {
                return containsDotSubscriberTag(conversationID, tag);
            }
            case messages: {
                return containsDotMessagesTag(conversationID, tag);
            }
        }
        return false;
    }


    // =========================================================================================
    // ===============================         MESSAGES        =================================
    // =========================================================================================

    private static void saveTagJournal(MessageID messageID, TagJournal tagJournal){
        Payload payload = Payload.putJSONObject(tagJournal.toJSON());
        SecureFileSystem.savePayloadToVirtualFile(payload, getVirtualPath(messageID));
    }

    /**
     * Deletes DotTags belonging to a {@link MessageID}
     * @param messageID unique origin of the tags
     */
    public static void purgeDotTagJournal(MessageID messageID){
        messageDotTags.remove(messageID);

        SecureFileSystem.deleteVirtualFile(getVirtualPath(messageID));
    }

    /**
     * @param messageID unique origin of the tags
     * @return a list of all active tags in collection
     */
    public static List<Tag> getDotTags(MessageID messageID){
        TagJournal tagJournal = messageDotTags.get(messageID);
        if (tagJournal != null) return tagJournal.getActiveTags();
        return Collections.emptyList();
    }

    /**
     * Attempt to add a {@link Tag} to the collection
     * @param messageID unique origin of the tags
     * @param tag dotted tag to add
     * @param when timestamp of tagging event
     * @return {@code true} if the tag was added to collection, {@code false} otherwise
     */
    public static boolean addDotTag(MessageID messageID, Tag tag, long when){
        // Message journals follow the federation pattern. They are created on demand and saved
        // only when addTag reports a change.
        final TagJournal dotTagJournal = messageDotTags.computeIfAbsent(messageID, k -> new TagJournal());
        if (dotTagJournal.addTag(tag, when)){
            saveTagJournal(messageID, dotTagJournal);
            return true;
        }
        return false;
    }

    /**
     * Attempt to remove a {@link Tag} from the collection
     * @param messageID unique origin of the tags
     * @param tag dotted tag to delete
     * @param when timestamp of delete-tagging event
     * @return {@code true} if the tags was deleted from collection, {@code false} otherwise
     */
    public static boolean deleteDotTag(MessageID messageID, Tag tag, long when){
        // A delete on an unknown message still creates a journal, as with federations.
        final TagJournal dotTagJournal = messageDotTags.computeIfAbsent(messageID, k -> new TagJournal());
        if (dotTagJournal.deleteTag(tag, when)){
            saveTagJournal(messageID, dotTagJournal);
            return true;
        }
        return false;
    }

    /**
     * @param messageID unique origin of the tags
     * @param tag dotted tag to check for duplicates
     * @return {@code true} if the tag exists in collection, {@code false} otherwise
     */
    public static boolean containsDotTag(MessageID messageID, Tag tag){
        TagJournal dotTagJournal = messageDotTags.get(messageID);
        if (dotTagJournal != null) return dotTagJournal.containsTag(tag);
        return false;
    }
}
