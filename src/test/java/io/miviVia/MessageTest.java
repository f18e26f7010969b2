package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.Vote;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.FileType;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.conversation.ConversationID;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageID;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.endpoint.FederationID;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class MessageTest {

	/** Records what a message change listener is told, as "changed update content" or "deleted message". */
	private static final class Recorder implements MessageChangeListener {
		final List<String> events = new CopyOnWriteArrayList<>();

		public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
			events.add(message.getMessageID() + " changed " + changeType + " " + changeTarget);
		}

		public void messageDeleted(Message message, MessageID id, ChangeTarget changeTarget) {
			events.add(id + " deleted " + changeTarget);
		}

		boolean heard(MessageID messageID, String event) throws InterruptedException {
			return TestNode.eventually(() -> events.contains(messageID + " " + event));
		}
	}

	private static ConversationID newConversation(MiviVia miviVia) {
		return miviVia.createConversation("messages", null).getConversationID();
	}

	@Test
	void repliesFormATreeOfMessages() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID root = miviVia.createMessage(conversationID, new HyperContent("root")).getMessageID();
		final MessageID reply = miviVia.createMessage(conversationID, new HyperContent("reply"), root).getMessageID();
		final MessageID replyToReply = miviVia.createMessage(conversationID, new HyperContent("reply to reply"), reply).getMessageID();

		assertEquals(List.of(root), miviVia.getRootMessageReferences(conversationID));
		assertEquals(List.of(reply), miviVia.getChildrenOf(conversationID, root));
		assertEquals(List.of(reply, replyToReply), miviVia.getDescendantsOf(conversationID, root));
		assertEquals(reply, miviVia.getParentOf(conversationID, replyToReply));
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
		miviVia.addMessageChangeListener(recorder, messageID);

		miviVia.modifyMessage(conversationID, messageID, new HyperContent("final"), null, null, null);
		assertEquals("final", miviVia.getMessage(messageID).extractTextFromMessage());
		assertTrue(recorder.heard(messageID, "changed update content"));
		miviVia.removeMessageChangeListener(recorder, messageID);
	}

	@Test
	void replacesTheBodyPartAtAnURI() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final HyperContent hyperContent = new HyperContent("caption").add(new BodyPart(BodyPart.MIME_TYPE_JSON, "{\"v\":1}", "state"));
		final MessageID messageID = miviVia.createMessage(conversationID, hyperContent).getMessageID();

		miviVia.replaceBodyPart(messageID, "state", new BodyPart(BodyPart.MIME_TYPE_JSON, "{\"v\":2}", "state"));
		final HyperContent replaced = miviVia.getHyperContent(messageID);
		assertEquals(2, replaced.size());
		assertEquals("{\"v\":2}", new String(replaced.getBodyPartByURI("state").contentBody));
		assertEquals("caption", miviVia.getMessage(messageID).extractTextFromMessage());
	}

	@Test
	void deletesAMessageWithItsRepliesFromAConversation() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final MessageID root = miviVia.createMessage(conversationID, new HyperContent("root")).getMessageID();
		final MessageID reply = miviVia.createMessage(conversationID, new HyperContent("reply"), root).getMessageID();
		final MessageID other = miviVia.createMessage(conversationID, new HyperContent("other")).getMessageID();
		final Recorder recorder = new Recorder();
		miviVia.addMessageChangeListener(recorder, null);

		miviVia.deleteMessageFromConversation(conversationID, root);
		assertEquals(List.of(other), miviVia.getAllMessageReferences(conversationID));
		assertFalse(miviVia.referencesMessage(conversationID, reply));
		// no other conversation references them, so they are collected
		assertTrue(recorder.heard(root, "deleted message"));
		assertTrue(recorder.heard(reply, "deleted message"));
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

		miviVia.setTrackViews(messageID, false);
		assertFalse(miviVia.isTrackViews(messageID));
		miviVia.addViewedByMe(messageID);
		assertEquals(List.of(me), miviVia.getViewedByList(messageID));
		miviVia.deleteViewedByMe(messageID);
		assertTrue(TestNode.eventually(() -> miviVia.getViewedByList(messageID).isEmpty()));

		miviVia.castMyVote(conversationID, messageID, Vote.up);
		assertEquals(Vote.up, miviVia.getMessageVote(messageID));
		// I own the message, so my vote goes straight into its tally
		assertEquals(1, miviVia.getMessage(messageID).getVote());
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
		miviVia.clearPasteBuffer();

		miviVia.addToPasteBuffer(List.of(first, second));
		miviVia.addToPasteBuffer(List.of(first));
		assertEquals(2, miviVia.getPasteBufferCount());
		assertTrue(miviVia.isPasteBufferReady());

		miviVia.copyFromPasteBuffer(copies, true, false);
		final List<MessageID> copied = miviVia.getAllMessageReferences(copies);
		assertEquals(2, copied.size());
		assertFalse(copied.contains(first) || copied.contains(second));
		final Set<String> texts = new HashSet<>();
		copied.forEach(messageID -> texts.add(miviVia.getMessage(messageID).extractTextFromMessage()));
		assertEquals(Set.of("first", "second"), texts);
		assertEquals(2, miviVia.getPasteBufferCount());

		miviVia.copyFromPasteBuffer(moves, false, true);
		assertEquals(Set.of(first, second), new HashSet<>(miviVia.getAllMessageReferences(moves)));
		assertEquals(0, miviVia.getPasteBufferCount());
		assertFalse(miviVia.isPasteBufferReady());
	}

	@Test
	void carriesAFileInAMessage() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final byte[] data = "file content".getBytes();
		final Message message = miviVia.createMessageContainingFile(conversationID, "notes.txt", data, true);
		final MessageID messageID = message.getMessageID();

		assertTrue(message.isFileMessage());
		assertEquals("notes.txt", miviVia.getFileNameFromMessage(messageID));
		assertArrayEquals(data, miviVia.getFileContentFromMessage(messageID));
		assertTrue(miviVia.isRightToExport(messageID));

		miviVia.renameFileInMessage(messageID, "renamed.txt");
		assertEquals("renamed.txt", miviVia.getFileNameFromMessage(messageID));
		assertArrayEquals(data, miviVia.getFileContentFromMessage(messageID));
	}

	@Test
	void exportsTheFileOfAMessageToAFile() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		// more than one chunk of 1 MiB
		final byte[] data = new byte[(3 << 20) / 2];
		new Random(7).nextBytes(data);
		final Message message = miviVia.createMessage(conversationID, null, new HyperContent("a file"),
				List.of(new ContentDescriptor("data.bin", FileType.dat, data)), null);
		final RootChunk rootChunk = message.getHyperContent().getBodyPartsByMIMEType(BodyPart.MIME_TYPE_ROOT_CHUNK).get(0).getRootChunk();
		assertEquals(data.length, rootChunk.fileSize);
		assertEquals(2, rootChunk.chunkContainers.size());

		final File directory = Files.createTempDirectory("export").toFile();
		final List<String> completed = new CopyOnWriteArrayList<>();
		miviVia.addTransferChangeListener(new TransferChangeListener() {
			public void transferUpdate(ConversationID c, MessageID m, RootChunk r, FederationID f, long chunks, long bytes, long files) {}
			public void transferComplete(ConversationID c, MessageID m, RootChunk r, TransferTarget target, byte[] byteArray, String file, long total) {
				completed.add(target + " " + file);
			}
			public void transferAbort(ConversationID c, MessageID m, RootChunk r) {}
			public void transferAbort(ConversationID c, MessageID m, RootChunk r, FederationID f) {}
		});
		miviVia.createTransferAgent(conversationID, message.getMessageID(), rootChunk, TransferTarget.file, directory.getPath(), "out.bin", false, false);

		final File out = new File(directory, "out.bin");
		assertTrue(TestNode.eventually(() -> completed.contains("file " + out.getPath())));
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		assertTrue(miviVia.isFileTransferred(rootChunk.rootChunkID));
		assertEquals(out.getPath(), miviVia.getTransferredFilePath(rootChunk.rootChunkID));
		assertNull(miviVia.getTransferAgent(rootChunk.rootChunkID, TransferTarget.file));
	}

	@Test
	void keepsMessagesInTheCacheAndReadsThemBackOnceCleared() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final ConversationID conversationID = newConversation(miviVia);
		final byte[] image = new byte[200_000];
		final MessageID messageID = miviVia.createMessage(conversationID, new HyperContent(image)).getMessageID();
		assertTrue(miviVia.getMessageCacheSize() > 0);
		assertTrue(miviVia.getTotalBytesInMessageCache() >= image.length);
		assertTrue(miviVia.getMessageMetaDataCacheSize() > 0);

		miviVia.clearMessageCache();
		assertTrue(miviVia.getTotalBytesInMessageCache() < image.length);
		assertArrayEquals(image, miviVia.getMessage(messageID).getHyperContent().getJPEG());
		assertTrue(miviVia.getTotalBytesInMessageCache() >= image.length);
	}
}
