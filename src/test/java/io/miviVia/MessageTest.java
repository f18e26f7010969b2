/*
 * Each test starts a node with TestNode.start, makes fresh conversations and drives the MiviVia
 * message API: reply trees, modification and body-part replacement, deletion and collection,
 * outcasting, views and votes, the paste buffer, file messages and transfer agents, the message
 * cache and write-back, send status, and changes handed on from peers. Many outcomes reach the
 * test through listeners, so they are recorded in CopyOnWriteArrayList-backed recorders and polled
 * with TestNode.eventually until the expected entry appears. The helpers newConversation,
 * rootChunkOf, createFileMessage and createWaitingAgent build the common fixtures.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Vote;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.UpdateFailureReason;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.FileUtils;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageWriteBackListener;
import io.miviVia.message.PasteBufferListener;
import io.miviVia.message.SendStatus;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferStatus;
import io.miviVia.message.TransferTarget;
import io.miviVia.networking.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class MessageTest {

	/** Records what a message change listener is told, as "changed update content" or "deleted message". */
	private static final class Recorder implements MessageChangeListener {
		/**
		 * Copy-on-write list, so listener callbacks can add entries while heard polls the list
		 * from the test thread.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();

		public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
			// With the enum names printed, a content change reads "<messageID> changed update
			// content", the form the tests pass to heard.
			events.add(message.getMessageID() + " changed " + changeType + " " + changeTarget);
		}

		public void messageDeleted(Message message, MessageID id, ChangeTarget changeTarget) {
			// Keyed by the id argument, giving "<id> deleted <target>", e.g. "<id> deleted
			// message" when a message is collected or outcast.
			events.add(id + " deleted " + changeTarget);
		}

		boolean heard(MessageID messageID, String event) throws InterruptedException {
			// Polls for an exact "<messageID> <event>" entry; callers assert the result, so a
			// false from eventually fails the test.
			return TestNode.eventually(() -> events.contains(messageID + " " + event));
		}
	}

	/** Records what a transfer change listener is told, as "update <federation> <chunks> <bytes>", "complete <target> <file>" or "abort [<federation>]". */
	private static final class Transfers implements TransferChangeListener {
		final List<String> events = new CopyOnWriteArrayList<>();
		/**
		 * Only non-null arrays are kept, so byteArray-target transfers put the delivered file
		 * bytes here, in arrival order.
		 */
		final List<byte[]> byteArrays = new CopyOnWriteArrayList<>();

		public void transferUpdate(ConversationID c, MessageID m, RootChunk r, FederationID from, long chunks, long bytes, long files) {
			// The file count is dropped; a report of 1 chunk and 500 bytes from a receiver reads
			// "update <receiver> 1 500".
			events.add("update " + from + " " + chunks + " " + bytes);
		}

		public void transferComplete(ConversationID c, MessageID m, RootChunk r, TransferTarget target, byte[] byteArray, String file, long total) {
			// A file export reads "complete file <path>"; a completed send-status report comes
			// with null target and file and reads "complete null null".
			events.add("complete " + target + " " + file);
			if (byteArray != null)
				byteArrays.add(byteArray);
		}

		public void transferAbort(ConversationID c, MessageID m, RootChunk r) {
			// The overload without a federation records a bare "abort"; the send-status test waits
			// for the other overload's "abort <federation>".
			events.add("abort");
		}

		public void transferAbort(ConversationID c, MessageID m, RootChunk r, FederationID from) {
			events.add("abort " + from);
		}
	}

	/** Changes made in the same millisecond tie, so a change meant to come later waits for the clock to move on. */
	private static void letTheClockTick() throws InterruptedException {
		// Busy-polls until the millisecond counter passes the value read here, so the next change
		// is stamped strictly later than the last.
		final long now = System.currentTimeMillis();
		assertTrue(TestNode.eventually(() -> System.currentTimeMillis() > now));
	}

	private static ConversationID newConversation(MiviVia miviVia) {
		// A fresh conversation per call, so lists of message references hold only what the test
		// itself put there.
		return miviVia.createConversation("messages", null).getConversationID();
	}

	private static RootChunk rootChunkOf(MiviVia miviVia, MessageID messageID) {
		// Takes the first root-chunk body part, so the message must carry at least one file or
		// get(0) fails.
		return miviVia.getHyperContent(messageID).getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).get(0).getRootChunk();
	}

	private static Message createFileMessage(MiviVia miviVia, ConversationID conversationID, byte[] data, ChunkCreationListener listener) {
		// The message text is "a file" and its one file is data.bin; later tests check that text
		// survives a change of files.
		return miviVia.createMessage(conversationID, null, new HyperContent("a file"), List.of(new ContentDescriptor("data.bin", FileType.dat, data)), listener);
	}

	@Test
	void repliesFormATreeOfMessages() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		// Without a parent argument the message becomes a root of the conversation.
		final MessageID root = miviVia.createMessage(conversationID, new HyperContent("root")).getMessageID();
		// The third argument is the parent, so this message is a reply to root.
		final MessageID reply = miviVia.createMessage(conversationID, new HyperContent("reply"), root).getMessageID();
		final MessageID replyToReply = miviVia.createMessage(conversationID, new HyperContent("reply to reply"), reply).getMessageID();

		assertEquals(List.of(root), miviVia.getRootMessageReferences(conversationID));
		assertEquals(List.of(reply), miviVia.getChildrenOf(conversationID, root));
		// Descendants come depth first in this case: the reply, then the reply to it.
		assertEquals(List.of(reply, replyToReply), miviVia.getDescendantsOf(conversationID, root));
		assertEquals(reply, miviVia.getParentOf(conversationID, replyToReply));
		// Depth counts from 0 at a root, so the reply to the reply is at depth 2.
		assertEquals(0, miviVia.getMessageDepth(conversationID, root));
		assertEquals(2, miviVia.getMessageDepth(conversationID, replyToReply));
		assertTrue(miviVia.hasChildren(conversationID, reply));
		assertFalse(miviVia.hasChildren(conversationID, replyToReply));
	}

	@Test
	void modifiesAMessageAndTellsItsListener() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID messageID = miviVia.createMessage(conversationID, new HyperContent("draft")).getMessageID();
		final Recorder recorder = new Recorder();
		// Registered for this message ID alone; the last test shows listeners of one message hear
		// nothing of another.
		miviVia.addMessageChangeListener(recorder, messageID);

		// The three nulls leave the files alone, so only the content changes, heard as "changed
		// update content".
		miviVia.modifyMessage(conversationID, messageID, new HyperContent("final"), null, null, null);
		assertEquals("final", miviVia.getMessage(messageID).extractTextFromMessage());
		assertTrue(recorder.heard(messageID, "changed update content"));
		miviVia.removeMessageChangeListener(recorder, messageID);
	}

	@Test
	void replacesTheBodyPartAtAnURI() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		// Two body parts: the caption text and a JSON part whose URI is "state".
		final HyperContent hyperContent = new HyperContent("caption").add(new BodyPart(BodyPart.MIME_TYPE_JSON, "{\"v\":1}", "state"));
		final MessageID messageID = miviVia.createMessage(conversationID, hyperContent).getMessageID();

		// The new part carries the same URI; the size staying 2 shows the old part was replaced,
		// not kept beside it.
		miviVia.replaceBodyPart(messageID, "state", new BodyPart(BodyPart.MIME_TYPE_JSON, "{\"v\":2}", "state"));
		final HyperContent replaced = miviVia.getHyperContent(messageID);
		assertEquals(2, replaced.size());
		// contentBody holds bytes, so it is turned back into a String to compare.
		assertEquals("{\"v\":2}", new String(replaced.getBodyPartByURI("state").contentBody));
		// The caption part is untouched by the replacement.
		assertEquals("caption", miviVia.getMessage(messageID).extractTextFromMessage());
	}

	@Test
	void deletesAMessageWithItsRepliesFromAConversation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID root = miviVia.createMessage(conversationID, new HyperContent("root")).getMessageID();
		final MessageID reply = miviVia.createMessage(conversationID, new HyperContent("reply"), root).getMessageID();
		final MessageID leaf = miviVia.createMessage(conversationID, new HyperContent("leaf"), reply).getMessageID();
		final MessageID other = miviVia.createMessage(conversationID, new HyperContent("other")).getMessageID();
		final Recorder recorder = new Recorder();
		// A null message ID registers for every message, so the recorder hears the deletions of
		// both root and reply.
		miviVia.addMessageChangeListener(recorder, null);

		// Deleting a leaf removes only it; its parent loses its only child.
		miviVia.deleteMessageFromConversation(conversationID, leaf);
		assertFalse(miviVia.hasChildren(conversationID, reply));
		assertEquals(List.of(reply), miviVia.getDescendantsOf(conversationID, root));
		// Deleting root takes its remaining reply with it; only the unrelated message stays
		// referenced.
		miviVia.deleteMessageFromConversation(conversationID, root);
		assertEquals(List.of(other), miviVia.getAllMessageReferences(conversationID));
		assertFalse(miviVia.referencesMessage(conversationID, reply));
		// no other conversation references them, so they are collected
		assertTrue(recorder.heard(root, "deleted message"));
		assertTrue(recorder.heard(reply, "deleted message"));
		// The two-argument getMessage with false yields null once a message is collected, while
		// the untouched message still loads.
		assertNull(miviVia.getMessage(reply, false));
		assertNotNull(miviVia.getMessage(other, false));
		miviVia.removeMessageChangeListener(recorder, null);
	}

	@Test
	void outcastsAMessage() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID messageID = miviVia.createMessage(conversationID, new HyperContent("spam")).getMessageID();
		final Recorder recorder = new Recorder();
		miviVia.addMessageChangeListener(recorder, messageID);

		// Outcasting lists the ID among outcast messages, drops the message and tells its listener
		// it was deleted.
		miviVia.outcastMessage(messageID);
		assertTrue(miviVia.getOutcastMessageIDs().contains(messageID));
		assertNull(miviVia.getMessage(messageID, false));
		assertTrue(recorder.heard(messageID, "deleted message"));
		miviVia.removeMessageChangeListener(recorder, messageID);
	}

	@Test
	void tracksViewsAndVotes() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID messageID = miviVia.createMessage(conversationID, new HyperContent("vote on me")).getMessageID();
		final FederationID me = miviVia.getMyFederationID();

		// With view tracking off, addViewedByMe still lists this federation, as the next asserts
		// show.
		miviVia.setTrackViews(messageID, false);
		assertFalse(miviVia.isTrackViews(messageID));
		miviVia.addViewedByMe(messageID);
		assertEquals(List.of(me), miviVia.getViewedByList(messageID));
		// The deletion of the view is meant to come after the view, so it must not share its
		// millisecond.
		letTheClockTick();
		miviVia.deleteViewedByMe(messageID);
		assertTrue(miviVia.getViewedByList(messageID).isEmpty());

		// A vote of up reads back as the stored vote for this message.
		miviVia.castMyVote(conversationID, messageID, Vote.up);
		assertEquals(Vote.up, miviVia.getMessageVote(messageID));
		// I own the message, so my vote goes straight into its tally
		assertEquals(1, miviVia.getMessage(messageID).getVote());
		// A second vote replaces the first: the tally goes from 1 to -1, not to 0.
		miviVia.castMyVote(conversationID, messageID, Vote.down);
		assertEquals(Vote.down, miviVia.getMessageVote(messageID));
		assertEquals(-1, miviVia.getMessage(messageID).getVote());
	}

	@Test
	void copiesAndMovesMessagesThroughThePasteBuffer() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID from = newConversation(miviVia);
		final ConversationID copies = newConversation(miviVia);
		final ConversationID moves = newConversation(miviVia);
		final MessageID first = miviVia.createMessage(from, new HyperContent("first")).getMessageID();
		final MessageID second = miviVia.createMessage(from, new HyperContent("second")).getMessageID();
		final List<String> changes = new CopyOnWriteArrayList<>();
		// Each notice is logged as "<ready> <count>", e.g. "true 2" once two messages are in the
		// buffer.
		final PasteBufferListener listener = (ready, count) -> changes.add(ready + " " + count);
		miviVia.addPasteBufferListener(listener);
		// Starts from an empty buffer so the counts below are exact.
		miviVia.clearPasteBuffer();

		miviVia.addToPasteBuffer(List.of(first, second));
		// Adding first again leaves the count at 2, so a message already in the buffer is not
		// added twice.
		miviVia.addToPasteBuffer(List.of(first));
		assertEquals(2, miviVia.getPasteBufferCount());
		assertTrue(miviVia.isPasteBufferReady());

		// With these flags the paste makes new messages with new IDs and the same texts, and the
		// buffer keeps its two entries.
		miviVia.copyFromPasteBuffer(copies, true, false);
		final List<MessageID> copied = miviVia.getAllMessageReferences(copies);
		assertEquals(2, copied.size());
		assertFalse(copied.contains(first) || copied.contains(second));
		final Set<String> texts = new HashSet<>();
		copied.forEach(messageID -> texts.add(miviVia.getMessage(messageID).extractTextFromMessage()));
		assertEquals(Set.of("first", "second"), texts);
		assertEquals(2, miviVia.getPasteBufferCount());

		// With the flags reversed, the original IDs themselves are referenced in the target and
		// the buffer empties.
		miviVia.copyFromPasteBuffer(moves, false, true);
		assertEquals(Set.of(first, second), new HashSet<>(miviVia.getAllMessageReferences(moves)));
		assertEquals(0, miviVia.getPasteBufferCount());
		assertFalse(miviVia.isPasteBufferReady());
		// the listener may still hear the end of an earlier paste, so only the last changes count
		assertTrue(TestNode.eventually(() -> {
			final List<String> heard = List.copyOf(changes);    // the listener may add while this reads
			return heard.size() >= 2 && heard.subList(heard.size() - 2, heard.size()).equals(List.of("true 2", "false 0"));
		}));
		// Only one "true 2" in all: neither the duplicate add nor the copy that kept the buffer
		// reported it again.
		assertEquals(1, changes.stream().filter("true 2"::equals).count());
		miviVia.removePasteBufferListener(listener);
	}

	@Test
	void carriesAFileInAMessage() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final byte[] data = "file content".getBytes();
		// The final argument is true, and isRightToExport is found true below.
		final Message message = miviVia.createMessageContainingFile(conversationID, "notes.txt", data, true);
		final MessageID messageID = message.getMessageID();

		assertTrue(message.isFileMessage());
		assertEquals("notes.txt", miviVia.getFileNameFromMessage(messageID));
		assertArrayEquals(data, miviVia.getFileContentFromMessage(messageID));
		assertTrue(miviVia.isRightToExport(messageID));

		// Renaming changes only the stored file name; the content reads back unchanged.
		miviVia.renameFileInMessage(messageID, "renamed.txt");
		assertEquals("renamed.txt", miviVia.getFileNameFromMessage(messageID));
		assertArrayEquals(data, miviVia.getFileContentFromMessage(messageID));
	}

	@Test
	void exportsTheFileOfAMessageToAFile() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		// more than one chunk of Constants.CHUNK_SIZE bytes
		final byte[] data = new byte[(3 << 20) / 2];
		// A fixed seed makes the data the same on every run.
		new Random(7).nextBytes(data);
		final MessageID messageID = createFileMessage(miviVia, conversationID, data, null).getMessageID();
		final RootChunk rootChunk = rootChunkOf(miviVia, messageID);
		assertEquals(data.length, rootChunk.fileSize);
		assertEquals(2, rootChunk.chunkContainers.size());
		final Transfers transfers = new Transfers();
		miviVia.addTransferChangeListener(transfers);

		final File directory = Files.createTempDirectory("export").toFile();
		// Exports into directory/out.bin; with a file target, completion arrives as "complete file
		// <path>" on the transfer listener.
		miviVia.createTransferAgent(conversationID, messageID, rootChunk, TransferTarget.file, directory.getPath(), "out.bin", false, false);
		final File out = new File(directory, "out.bin");
		assertTrue(TestNode.eventually(() -> transfers.events.contains("complete file " + out.getPath())));
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		// Once done, the journal records the root chunk with its output path and no file agent for
		// it remains.
		assertTrue(miviVia.getTransferredFileJournal().isFileTransferred(rootChunk.rootChunkID));
		assertEquals(out.getPath(), miviVia.getTransferredFilePath(rootChunk.rootChunkID));
		assertNull(miviVia.getTransferAgent(rootChunk.rootChunkID, TransferTarget.file));
		miviVia.removeTransferChangeListener(transfers);
	}

	@Test
	void chunksTheFileAtItsFromFileNameWhenTheDescriptorHoldsNoContent() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final byte[] data = new byte[1500];
		new Random(3).nextBytes(data);
		// The descriptor names a file by fromFileName and holds no content; the bytes written
		// there are what gets chunked.
		final ContentDescriptor inMessage = FileUtils.createStarBundle("bundle in a message");
		Files.write(new File(inMessage.fromFileName).toPath(), data);
		// The root chunk's size of 1500 shows the bytes came from the file written just before.
		final MessageID messageID = miviVia.createMessage(newConversation(miviVia), null, new HyperContent("a bundle"), List.of(inMessage), null).getMessageID();
		assertEquals(data.length, rootChunkOf(miviVia, messageID).fileSize);

		final ContentDescriptor inStarDrop = FileUtils.createStarBundle("bundle in a star drop");
		Files.write(new File(inStarDrop.fromFileName).toPath(), data);
		// A star drop takes its bundle the same way, so its root chunk also measures 1500 bytes.
		final Conversation starDrop = miviVia.createStarDrop(new ArrayList<>(), inStarDrop, new ArrayList<>(), null);
		assertEquals(data.length, starDrop.getHyperContent().getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).get(0).getRootChunk().fileSize);
	}

	@Test
	void aFileTransferRestoredAfterARestartKeepsItsOutputFile() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final File directory = Files.createTempDirectory("restored").toFile();
		// The agent's root chunk is removed from its message, so it stays waiting and does not
		// finish the export.
		final TransferAgent agent = createWaitingAgent(miviVia, newConversation(miviVia), directory);
		final File out = new File(directory, "waiting");
		Files.write(out.toPath(), new byte[] {1, 2, 3});    // what it wrote before the restart
		// A JSON round trip is what a restart does to an agent here; the restored one must name
		// the same output file and leave it in place.
		final TransferAgent restored = TransferAgent.fromJSON(agent.toJSON());
		try {
			assertEquals(out.getPath(), restored.fileName);
			assertEquals(out, restored.outputFile);
			assertTrue(out.isFile());
		} finally {
			restored.destroy();
			agent.destroy();
		}
	}

	@Test
	void exportsAnEmptyFile() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID messageID = createFileMessage(miviVia, conversationID, new byte[0], null).getMessageID();
		// A zero-byte file gets a root chunk with no chunk containers at all.
		assertTrue(rootChunkOf(miviVia, messageID).chunkContainers.isEmpty());
		final Transfers transfers = new Transfers();
		miviVia.addTransferChangeListener(transfers);

		final File directory = Files.createTempDirectory("export").toFile();
		miviVia.createTransferAgent(conversationID, messageID, rootChunkOf(miviVia, messageID), TransferTarget.file, directory.getPath(), "empty.bin", false, false);
		final File out = new File(directory, "empty.bin");
		// Even with no chunks to fetch, a file export reports completion and leaves an empty file.
		assertTrue(TestNode.eventually(() -> transfers.events.contains("complete file " + out.getPath())));
		assertTrue(out.isFile());
		assertEquals(0, out.length());
		// A byteArray target needs no directory; completion hands a zero-length array to the
		// listener.
		miviVia.createTransferAgent(conversationID, messageID, rootChunkOf(miviVia, messageID), TransferTarget.byteArray, null, "empty.bin", false, false);
		assertTrue(TestNode.eventually(() -> !transfers.byteArrays.isEmpty()));
		assertEquals(0, transfers.byteArrays.get(0).length);
		miviVia.removeTransferChangeListener(transfers);
	}

	@Test
	void keepsMessagesInTheCacheAndReadsThemBackOnceCleared() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		// A 200,000-byte image body, large enough that the cache byte total clearly rises and
		// falls with it.
		final byte[] image = new byte[200_000];
		final MessageID messageID = miviVia.createMessage(conversationID, new HyperContent(image)).getMessageID();
		final int cached = miviVia.getMessageCacheSize();
		assertTrue(cached > 0);
		assertTrue(miviVia.getTotalBytesInMessageCache() >= image.length);
		assertTrue(miviVia.getMessageMetaDataCacheSize() > 0);

		// Clearing drops the cache below its earlier count and below the image's bytes.
		miviVia.clearMessageCache();
		assertTrue(miviVia.getMessageCacheSize() < cached);
		assertTrue(miviVia.getTotalBytesInMessageCache() < image.length);
		// Reading the message loads it back, bytes identical, and the cache total grows past the
		// image size again.
		assertArrayEquals(image, miviVia.getMessage(messageID).getHyperContent().getJPEG());
		assertTrue(miviVia.getTotalBytesInMessageCache() >= image.length);
	}

	@Test
	void savesAMessageToItsFileAndReadsItBackOnceTheCacheIsCleared() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final List<String> saved = new CopyOnWriteArrayList<>();
		// Logs "<messageID> <changeType>"; the test waits for "<id> saved".
		final MessageWriteBackListener listener = (messageID, changeType, depth) -> saved.add(messageID + " " + changeType);
		miviVia.addMessageWriteBackListener(listener);
		final MessageID messageID = miviVia.createMessage(conversationID, new HyperContent("kept")).getMessageID();
		// Just after creation this message is pending write-back; after the save it is not.
		assertEquals(1, miviVia.getTotalMessagesPendingWriteBack(Set.of(messageID)));
		assertTrue(TestNode.eventually(() -> saved.contains(messageID + " saved")));
		assertEquals(0, miviVia.getTotalMessagesPendingWriteBack(Set.of(messageID)));

		miviVia.clearMessageCache();
		// With the cache cleared, the text is read back from what was saved.
		assertEquals("kept", miviVia.getMessage(messageID, false).extractTextFromMessage());
		miviVia.modifyMessage(conversationID, messageID, new HyperContent("changed"), null, null, null);
		// Cleared so the wait below sees the save of the modification, not the earlier one.
		saved.clear();
		assertTrue(TestNode.eventually(() -> saved.contains(messageID + " saved")));
		miviVia.clearMessageCache();
		assertEquals("changed", miviVia.getMessage(messageID, false).extractTextFromMessage());
		miviVia.removeMessageWriteBackListener(listener);
	}

	@Test
	void collectsAMessageAndItsChunksOnlyOnceNoConversationReferencesIt() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final ConversationID other = newConversation(miviVia);
		final MessageID withFile = createFileMessage(miviVia, conversationID, new byte[1000], null).getMessageID();
		// A 1000-byte file fills one chunk; its container's message ID is the chunk message to
		// watch.
		final MessageID chunk = rootChunkOf(miviVia, withFile).chunkContainers.get(0).messageID;
		final MessageID shared = miviVia.createMessage(conversationID, new HyperContent("shared")).getMessageID();
		miviVia.addToPasteBuffer(List.of(shared));
		// With these flags the paste puts shared itself into the other conversation, so it is
		// referenced twice.
		miviVia.copyFromPasteBuffer(other, false, true);
		final MessageID last = miviVia.createMessage(conversationID, new HyperContent("last")).getMessageID();

		miviVia.deleteMessagesFromConversation(conversationID, List.of(withFile, shared));
		miviVia.deleteMessageFromConversation(conversationID, last);
		// the collector takes them in order, so once the last is gone the others would be too
		assertTrue(TestNode.eventually(() -> miviVia.getMessage(last, false) == null));
		assertNull(miviVia.getMessage(withFile, false));
		assertNull(miviVia.getMessage(chunk, false));
		// shared is still referenced by the other conversation, so it is kept.
		assertEquals("shared", miviVia.getMessage(shared, false).extractTextFromMessage());
	}

	@Test
	void modifiesTheFilesOfAMessage() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID messageID = createFileMessage(miviVia, conversationID, new byte[1000], null).getMessageID();
		final RootChunk removed = rootChunkOf(miviVia, messageID);
		final List<String> created = new CopyOnWriteArrayList<>();
		final ChunkCreationListener listener = new ChunkCreationListener() {
			public void chunkCreated(String fileName, RootChunkID rootChunkID, long chunkNumber, long ofTotal, long chunkSize) {
				created.add(fileName + " " + chunkNumber + " of " + ofTotal + " " + chunkSize);
			}
			public void chunkCreationComplete(RootChunkID rootChunkID, long totalChunks) {
				created.add("complete " + totalChunks);
			}
			public void chunkCreationFailed(RootChunkID rootChunkID) {}
			public void updateFailed(UpdateFailureReason updateFailureReason) {}
		};

		// In one call the old root chunk is removed and a 500-byte new.bin is added, with null
		// leaving the content as it was.
		miviVia.modifyMessage(conversationID, messageID, null, List.of(removed.rootChunkID),
				List.of(new ContentDescriptor("new.bin", FileType.dat, new byte[500])), listener);
		// Checked straight after the call, without polling, so the chunk events have come in by
		// the time modifyMessage returns: one chunk of 500 bytes, then completion with 1 chunk in
		// total.
		assertEquals(List.of("new.bin 1 of 1 500", "complete 1"), created);
		assertEquals("a file", miviVia.getMessage(messageID).extractTextFromMessage());
		final RootChunk added = rootChunkOf(miviVia, messageID);
		assertEquals(1, miviVia.getHyperContent(messageID).getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).size());
		assertEquals("new.bin", added.fileName);
		// The removed file's chunk message is gone; the new file's chunk message exists.
		assertNull(miviVia.getMessage(removed.chunkContainers.get(0).messageID, false));
		assertNotNull(miviVia.getMessage(added.chunkContainers.get(0).messageID, false));
	}

	@Test
	void aChangeAfterMyViewTakesTheViewBack() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID messageID = miviVia.createMessage(conversationID, new HyperContent("seen")).getMessageID();
		final Recorder recorder = new Recorder();
		miviVia.addMessageChangeListener(recorder, messageID);
		miviVia.addViewedByMe(messageID);
		// Viewing the message is heard as a change to its viewedByList.
		assertTrue(recorder.heard(messageID, "changed update viewedByList"));

		letTheClockTick();
		// Made a tick after the view, so the change is strictly later and the view list is
		// cleared, heard as "deleted viewedByList" through messageDeleted.
		miviVia.modifyMessage(conversationID, messageID, new HyperContent("seen again?"), null, null, null);
		assertTrue(miviVia.getViewedByList(messageID).isEmpty());
		assertTrue(recorder.heard(messageID, "deleted viewedByList"));
		miviVia.removeMessageChangeListener(recorder, messageID);
	}

	@Test
	void tellsOnlyTheListenersOfTheChangedMessage() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID mine = miviVia.createMessage(conversationID, new HyperContent("mine")).getMessageID();
		final MessageID other = miviVia.createMessage(conversationID, new HyperContent("other")).getMessageID();
		final Recorder listener = new Recorder();
		final Recorder everything = new Recorder();
		miviVia.addMessageChangeListener(listener, mine);
		miviVia.addMessageChangeListener(everything, null);

		miviVia.modifyMessage(conversationID, other, new HyperContent("other 2"), null, null, null);
		miviVia.modifyMessage(conversationID, mine, new HyperContent("mine 2"), null, null, null);
		assertTrue(listener.heard(mine, "changed update content"));
		miviVia.removeMessageChangeListener(listener, mine);
		// Made after the listener for mine was removed, so it must not reach that listener.
		miviVia.modifyMessage(conversationID, mine, new HyperContent("mine 3"), null, null, null);
		miviVia.modifyMessage(conversationID, other, new HyperContent("other 3"), null, null, null);
		// events are dispatched in order: once the last is heard, the listener has been told all it will be told
		assertTrue(TestNode.eventually(() -> everything.events.stream().filter(e -> e.equals(other + " changed update content")).count() == 2));
		// The listener for mine never heard anything about other.
		assertTrue(listener.events.stream().noneMatch(event -> event.startsWith(other + " ")));
		// Exactly one content change of mine was heard: the one before removal.
		assertEquals(1, listener.events.stream().filter(event -> event.equals(mine + " changed update content")).count());
		miviVia.removeMessageChangeListener(everything, null);
	}

	@Test
	void transfersTheFileOfAMessageToAByteArrayOrReadsItAtRandom() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final byte[] data = new byte[(3 << 20) / 2];
		new Random(11).nextBytes(data);
		final MessageID messageID = createFileMessage(miviVia, conversationID, data, null).getMessageID();
		final Transfers transfers = new Transfers();
		miviVia.addTransferChangeListener(transfers);

		// The whole file is delivered as one array to transferComplete.
		miviVia.createTransferAgent(conversationID, messageID, rootChunkOf(miviVia, messageID), TransferTarget.byteArray, null, "data.bin", false, false);
		assertTrue(TestNode.eventually(() -> !transfers.byteArrays.isEmpty()));
		assertArrayEquals(data, transfers.byteArrays.get(0));
		miviVia.removeTransferChangeListener(transfers);

		// A randomAccess target, with no directory or file name, returns an agent read like a
		// stream.
		final TransferAgent reader = miviVia.createTransferAgent(conversationID, messageID, rootChunkOf(miviVia, messageID), TransferTarget.randomAccess, null, null, false, false);
		// Five bytes before the chunk boundary, so a 10-byte read takes 5 bytes from each of the
		// two chunks.
		reader.seek(Constants.CHUNK_SIZE - 5);
		final byte[] acrossChunks = new byte[10];
		assertEquals(10, reader.readNBytes(acrossChunks, 0, 10));
		assertArrayEquals(Arrays.copyOfRange(data, Constants.CHUNK_SIZE - 5, Constants.CHUNK_SIZE + 5), acrossChunks);
		reader.close();
	}

	@Test
	void refusesMessagesForAnUnknownConversationOrMessage() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// A new ID under this federation names a conversation never created here, so creating a
		// message in it throws.
		final ConversationID unknown = new ConversationID(miviVia.getMyFederationID());
		assertThrows(MiviViaException.class, () -> miviVia.createMessage(unknown, new HyperContent("lost")));
		final ConversationID conversationID = newConversation(miviVia);
		// Likewise a fresh message ID is not in the conversation, so modifying it throws.
		final MessageID notHere = new MessageID(miviVia.getMyFederationID());
		assertThrows(MiviViaException.class, () -> miviVia.modifyMessage(conversationID, notHere, new HyperContent("x"), null, null, null));
	}

	@Test
	void recordsWhatAnotherFederationReportsOfAFileISent() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID messageID = createFileMessage(miviVia, conversationID, new byte[1000], null).getMessageID();
		final RootChunkID rootChunkID = rootChunkOf(miviVia, messageID).rootChunkID;
		final FederationID receiver = new FederationID();
		final FederationID quitter = new FederationID();
		final Transfers transfers = new Transfers();
		miviVia.addTransferChangeListener(transfers);

		// as the transporter hands on the receivers' updateTransferStatus
		MessageFactory.handleUpdateSendStatus(receiver, conversationID, messageID, rootChunkID, 1, 500, 0, false);
		// The first report for a root chunk this node sent creates its send status.
		final SendStatus sendStatus = miviVia.getSendStatus(rootChunkID);
		// The same status is listed under the conversation, and it is the only one there.
		assertEquals(List.of(sendStatus), miviVia.getSendStatus(conversationID));
		assertFalse(sendStatus.isComplete(receiver));
		assertTrue(TestNode.eventually(() -> transfers.events.contains("update " + receiver + " 1 500")));
		// A report with the completion flag set marks that receiver complete and reaches listeners
		// as "complete null null".
		MessageFactory.handleUpdateSendStatus(receiver, conversationID, messageID, rootChunkID, 1, 1000, 1, true);
		assertTrue(sendStatus.isComplete(receiver));
		assertTrue(TestNode.eventually(() -> transfers.events.contains("complete null null")));
		// Counts of -1 record an abort by that federation, reported as "abort <federation>".
		MessageFactory.handleUpdateSendStatus(quitter, conversationID, messageID, rootChunkID, -1, -1, 0, false);
		assertTrue(sendStatus.isAborted(quitter));
		assertTrue(TestNode.eventually(() -> transfers.events.contains("abort " + quitter)));

		final RootChunkID unknown = new RootChunkID();
		// A report for a root chunk not sent from here creates no send status.
		MessageFactory.handleUpdateSendStatus(receiver, conversationID, messageID, unknown, 1, 500, 0, false);
		assertNull(miviVia.getSendStatus(unknown));
		// the send status goes with its message
		miviVia.outcastMessage(messageID);
		assertTrue(TestNode.eventually(() -> miviVia.getSendStatus(rootChunkID) == null));
		miviVia.removeTransferChangeListener(transfers);
	}

	@Test
	void takesInChangesFromPeersUnlessOlderOrOutcast() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final Message message = miviVia.createMessage(conversationID, new HyperContent("mine"));
		final MessageID messageID = message.getMessageID();
		// A clone taken now keeps this lastChanged, which is older than any change made below.
		final Message older = message.getClone();
		final long lastChanged = message.getLastChanged();

		// as the transporter hands on putMessageHyperContent and putMessage from peers
		MessageFactory.handlePutHyperContent(messageID, new HyperContent("older"), lastChanged - 1, false);
		assertEquals("mine", miviVia.getMessage(messageID).extractTextFromMessage());
		// Stamped one millisecond later, so it replaces the content.
		MessageFactory.handlePutHyperContent(messageID, new HyperContent("newer"), lastChanged + 1, false);
		assertEquals("newer", miviVia.getMessage(messageID).extractTextFromMessage());
		// The older clone does not overwrite the newer content.
		MessageFactory.handlePutMessage(older, false);
		assertEquals("newer", miviVia.getMessage(messageID).extractTextFromMessage());

		final Message newer = miviVia.getMessage(messageID).getClone();
		miviVia.outcastMessage(messageID);
		// A putMessage for an outcast message is dropped and does not bring it back.
		MessageFactory.handlePutMessage(newer, false);
		assertNull(miviVia.getMessage(messageID, false));
	}

	/** An agent exporting a file whose chunks are gone: it waits for them and keeps its place. */
	private static TransferAgent createWaitingAgent(MiviVia miviVia, ConversationID conversationID, File directory) {
		final MessageID messageID = createFileMessage(miviVia, conversationID, new byte[10], null).getMessageID();
		final RootChunk rootChunk = rootChunkOf(miviVia, messageID);
		// Removing the root chunk with nothing added leaves the agent below exporting chunks the
		// message no longer has.
		miviVia.modifyMessage(conversationID, messageID, null, List.of(rootChunk.rootChunkID), null, null);
		return miviVia.createTransferAgent(conversationID, messageID, rootChunk, TransferTarget.file, directory.getPath(), "waiting", false, false);
	}

	@Test
	void queuesTransfersBeyondTheActiveOnesAndStartsThemAsSlotsFree() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final File directory = Files.createTempDirectory("waiting").toFile();
		final List<TransferAgent> agents = new ArrayList<>();
		try {
			// Adds waiting agents until the newest one is pending, stopping at 10; with 10 or more
			// active slots the pending assert below fails.
			do
				agents.add(createWaitingAgent(miviVia, conversationID, directory));
			while (!miviVia.isTransferAgentPending(agents.get(agents.size() - 1)) && agents.size() < 10);
			final TransferAgent active = agents.get(0);
			final TransferAgent pending = agents.get(agents.size() - 1);
			assertTrue(miviVia.isTransferAgentActive(active));
			assertTrue(miviVia.isTransferAgentPending(pending));
			// Asking again for the same message and root chunk returns the existing agent, even
			// with another file name.
			assertSame(active, miviVia.createTransferAgent(conversationID, active.rootMessageID, active.rootChunk, TransferTarget.file, directory.getPath(), "again", false, false));

			// Suspending frees its slot: it is neither active nor pending, and the pending agent
			// becomes active.
			miviVia.suspendTransferAgent(active);
			assertEquals(TransferStatus.suspended, active.transferStatus);
			assertFalse(miviVia.isTransferAgentActive(active) || miviVia.isTransferAgentPending(active));
			assertTrue(miviVia.isTransferAgentActive(pending));
			// Resuming queues it as pending, since its old slot is now taken.
			miviVia.resumeTransferAgent(active);
			assertEquals(TransferStatus.queued, active.transferStatus);
			assertTrue(miviVia.isTransferAgentPending(active));
		} finally {
			agents.forEach(TransferAgent::destroy);
		}
		// Once destroyed, none of the agents is still listed by the node.
		assertTrue(agents.stream().noneMatch(agent -> miviVia.getTransferAgents().contains(agent)));
	}
}
