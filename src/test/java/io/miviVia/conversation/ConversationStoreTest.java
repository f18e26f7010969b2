/*
 * Starts a test node and checks that the state the conversation store saves matches what the node
 * holds when it is read back through SecureFileSystem. This covers conversation files, the vault
 * tree, the outcast, vote and deleted-conversation journals, and conversation meta data after a
 * JSON round trip. Saving lags behind the in-memory change, so most checks poll with
 * TestNode.eventually before reading. A final test cuts a stored directory file short and checks
 * that restoring the secure directory keeps the unreadable bytes aside.
 */
package io.miviVia.conversation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.TestNode;
import io.miviVia.common.Vote;
import io.miviVia.common.VoteStateMachine;
import io.miviVia.content.HyperContent;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.MessageID;
import io.miviVia.networking.Payload;
import io.miviVia.policy.LifeCyclePolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** What the conversation store writes through SecureFileSystem reads back as it was. */
class ConversationStoreTest {

	/** The stored copy of a conversation, read from the conversation files that start-up loads. */
	private static Conversation readStored(ConversationID conversationID) {
		// Scans every virtual file in the conversation directory and returns the first payload
		// whose conversation has the given ID, skipping payloads without a conversation. A null
		// result means no file holds that conversation, which is how deletion is detected below.
		for (String virtualPath : SecureFileSystem.getVirtualFiles(SecureFileSystem.CONVERSATION_VIRTUAL_DIRECTORY_NAME)) {
			final Payload payload = SecureFileSystem.getPayloadFromVirtualFile(virtualPath);
			if (payload != null && payload.getConversation() != null && conversationID.equals(payload.getConversation().getConversationID()))
				return payload.getConversation();
		}
		return null;
	}

	private static JSONObject readSecureFile(String fileName) {
		// Secure files are flushed before each read, so the check sees what has been written so
		// far.
		SecureFileSystem.flushSecureFiles();
		return SecureFileSystem.getSecureFile(fileName).getJSONObject();
	}

	@Test
	void savesEachConversationToAFileThatReadsBack() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// Two fresh federation IDs are used, one given moderation rights and one invited, so the
		// stored copy can be checked for both roles.
		final FederationID moderator = new FederationID(), invited = new FederationID();
		final ConversationID conversationID = miviVia.createConversation("stored", null).getConversationID();
		miviVia.setModerationRights(conversationID, moderator, true);
		miviVia.inviteSubscribersToConversation(conversationID, List.of(invited));
		miviVia.addConversationFeature(conversationID, ConversationFeature.sticky);
		final LifeCyclePolicy policy = new LifeCyclePolicy().setDeath(TimeUnit.DAYS.toMillis(9));
		miviVia.setLifeCyclePolicy(conversationID, policy);
		final MessageID messageID = miviVia.createMessage(conversationID, new HyperContent("kept")).getMessageID();
		// First waits until the live conversation references the message, then separately until
		// the stored copy does, because the file is written after the in-memory change.
		assertTrue(TestNode.eventually(() -> miviVia.referencesMessage(conversationID, messageID)));

		assertTrue(TestNode.eventually(() -> {
			final Conversation stored = readStored(conversationID);
			return stored != null && stored.referencesMessage(messageID);
		}));
		// Reading again after the wait means the assertions work on a copy known to contain the
		// message.
		final Conversation stored = readStored(conversationID);
		assertEquals("stored", stored.getTitle());
		assertEquals(ConversationType.messaging, stored.getConversationType());
		assertEquals(miviVia.getConversationFeatures(conversationID), stored.getConversationFeatures());
		assertEquals(policy, stored.getLifeCyclePolicy());
		assertTrue(stored.isModerator(moderator));
		assertTrue(stored.isInvited(invited));
		assertTrue(stored.isSubscriber(miviVia.getMyFederationID()));
		// lastChanged is compared with the live conversation's value, so the stored copy must
		// carry exactly the same timestamp.
		assertEquals(miviVia.getConversation(conversationID).getLastChanged(), stored.getLastChanged());

		miviVia.deleteConversation(conversationID);
		// Deleting the conversation must also remove its stored file; a null from readStored shows
		// that no conversation file refers to it any longer.
		assertTrue(TestNode.eventually(() -> readStored(conversationID) == null));
	}

	@Test
	void savesTheVaultTreeWithItsConversation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final VaultNode directory = miviVia.createVaultNode("stored directory", null);
		final ConversationID scifID = miviVia.createSCIF(directory, "stored scif", null).getConversationID();
		// The SCIF is found by its name under the new directory to get its node ID, which is what
		// the stored tree is searched for.
		final VaultNodeID scifNodeID = directory.getFirstChildNamed("stored scif").getVaultNodeID();
		final ConversationID vaultID = miviVia.getVaultFileSystemID();

		// The vault is stored as a conversation of its own; the root's descendants are searched
		// until the saved tree contains the SCIF node.
		assertTrue(TestNode.eventually(() -> {
			final Conversation stored = readStored(vaultID);
			return stored != null && stored.getRoot().getAllDescendants().stream().anyMatch(node -> node.getVaultNodeID().equals(scifNodeID));
		}));
		final VaultNode storedScif = readStored(vaultID).getRoot().getAllDescendants().stream().filter(node -> node.getVaultNodeID().equals(scifNodeID)).findFirst().get();
		assertEquals("stored scif", storedScif.getName());
		assertEquals(scifID, storedScif.getConversationID());
		assertEquals(directory.getVaultNodeID(), storedScif.getParent().getVaultNodeID());
		assertEquals("stored directory", storedScif.getParent().getName());
		// The parent chain is checked two levels up (SCIF, then directory, then root), so the
		// saved tree keeps both its shape and its names.
		assertTrue(storedScif.getParent().getParent().isRoot());
	}

	@Test
	void savesTheOutcastVoteAndDeletedJournalsToFilesThatReadBack() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID outcast = miviVia.createConversation("outcast journal", null).getConversationID();
		final ConversationID voted = miviVia.createConversation("vote journal", null).getConversationID();
		final ConversationID deleted = miviVia.createConversation("deleted journal", null).getConversationID();
		// Each of the three conversations goes to a different journal, so each file can be checked
		// on its own.
		miviVia.outcastConversation(outcast);
		miviVia.castMyVote(voted, Vote.up);
		miviVia.deleteConversation(deleted);

		assertTrue(TestNode.eventually(() -> {
			// The vote journal is a JSON object keyed by the string form of the conversation ID;
			// the entry for voted must parse to a vote state machine whose vote is up.
			final JSONObject votes = readSecureFile(SecureFileSystem.CONVERSATION_VOTE_JOURNAL_FILE_NAME);
			return OutcastConversationJournal.fromJSON(readSecureFile(SecureFileSystem.OUTCAST_CONVERSATIONS_FILE_NAME)).isOutcast(outcast)
					&& votes.containsKey(voted.toString()) && VoteStateMachine.fromJSON(votes.getJSONObject(voted.toString())).vote == Vote.up;
		}));
		SecureFileSystem.flushSecureFiles();
		// The deleted journal is read as a JSON array, unlike the two object-shaped journals
		// above.
		final DeletedConversationsJournal deletedJournal = DeletedConversationsJournal.fromJSON(SecureFileSystem.getSecureFile(SecureFileSystem.DELETED_CONVERSATIONS_JOURNAL_FILE_NAME).getJSONArray());
		assertTrue(deletedJournal.isDeleted(deleted));
		// A conversation that was only voted on must not appear as deleted or left.
		assertFalse(deletedJournal.isDeletedOrLeft(voted));
	}

	@Test
	void metaDataReadsBackAsWritten() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = miviVia.createConversation("meta data", null).getConversationID();
		final MessageID messageID = miviVia.createMessage(conversationID, new HyperContent("last words")).getMessageID();
		assertTrue(TestNode.eventually(() -> miviVia.referencesMessage(conversationID, messageID)));
		miviVia.setConversationMuted(conversationID, true);
		miviVia.setConversationPinned(conversationID, false);
		// With markers 5 and 7, the read-back copy must report 7 as its current marker.
		miviVia.setMarkers(conversationID, 5, 7);

		final ConversationMetaData written = miviVia.getConversationMetaData(conversationID);
		// The round trip goes through JSON text and a freshly parsed conversation ID, so the read
		// copy shares no objects with the written one; its re-serialised JSON must equal the
		// original string.
		final ConversationMetaData read = ConversationMetaData.fromJSON(new JSONObject(written.toJSON().toString()), ConversationID.fromString(conversationID.toString()));
		assertNotNull(read.getLastMessageID());
		assertEquals(written.toJSON().toString(), read.toJSON().toString());
		assertTrue(read.isMuted());
		assertFalse(read.isPinned());
		assertEquals(7, read.getCurrentMarker());
		// The summary is expected to be the text of the last message created.
		assertEquals("last words", read.getSummaryOfLastMessage());
	}

	@Test
	void aDirectoryFileThatCannotBeReadIsKeptAsideRatherThanOverwritten() throws Exception {
		final MiviVia miviVia = TestNode.start();
		miviVia.createConversation("in the directory", null);
		// The path of one stored directory file, resolved to its physical location; the copy set
		// aside gets the .unreadable suffix.
		final Path directory = Path.of(SecureFileSystem.getAbsolutePhysicalPathName("77" + File.separator + "1be21992-8bbb-478f-b1bc-42cf172691cb"));
		final Path aside = Path.of(directory + ".unreadable");
		// Creating a conversation leads the node to write this file, and the test waits for it
		// before reading its bytes.
		assertTrue(TestNode.eventually(() -> Files.exists(directory)));
		final byte[] saved = Files.readAllBytes(directory);
		// Keeping half of the bytes gives a truncated file that cannot be read.
		final byte[] cutShort = Arrays.copyOf(saved, saved.length / 2);
		try {
			Files.write(directory, cutShort);
			SecureFileSystem.restoreSecureDirectory();
			// The restore must place the truncated bytes, unchanged, in the aside file.
			assertArrayEquals(cutShort, Files.readAllBytes(aside));
		} finally {
			// Even if an assertion fails, the original bytes are written back and the aside file
			// is removed, then the directory is restored again so later tests see the intact
			// state.
			Files.write(directory, saved);
			Files.deleteIfExists(aside);
			SecureFileSystem.restoreSecureDirectory();
		}
		// After restoring from the intact file, the conversation directory lists files again.
		assertFalse(SecureFileSystem.getVirtualFiles(SecureFileSystem.CONVERSATION_VIRTUAL_DIRECTORY_NAME).isEmpty());
	}
}
