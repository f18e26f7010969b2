/*
 * Tests the vault file system, a conversation of type vaultFileSystem whose vault nodes form a
 * tree of directories and SCIF entries. The first test builds a directory under the root and
 * creates a SCIF in it, then renames, moves and removes nodes, checking lookups by VaultNodeID
 * after each step. The second test registers a VaultFileSystemChangeListener and checks the order
 * of the events reported for the nodes it made.
 */
package io.miviVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.common.ChangeType;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.VaultFileSystemChangeListener;
import io.miviVia.conversation.VaultNode;
import io.miviVia.conversation.VaultNodeID;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class VaultFileSystemTest {

	@Test
	void createsScifsInTheVaultAndRenamesMovesAndRemovesTheirNodes() throws Exception {
		final MiviVia miviVia = TestNode.start();
		final Conversation vault = miviVia.getVaultFileSystem();
		assertEquals(ConversationType.vaultFileSystem, vault.getConversationType());
		// Repeated calls give the same vault conversation, and its ID matches
		// getVaultFileSystemID.
		assertEquals(vault.getConversationID(), miviVia.getVaultFileSystem().getConversationID());
		assertEquals(vault.getConversationID(), miviVia.getVaultFileSystemID());

		// Without a parent argument the node goes under the root node.
		final VaultNode directory = miviVia.createVaultNode("directory", null);
		assertTrue(directory.isDirectory());
		assertEquals(miviVia.getRootVaultNode(), directory.getParent());
		// createSCIF makes a scif conversation and also adds a node named scif under directory
		// that carries its ConversationID.
		final Conversation scif = miviVia.createSCIF(directory, "scif", null);
		assertEquals(ConversationType.scif, scif.getConversationType());
		final VaultNode scifNode = directory.getFirstChildNamed("scif");
		assertEquals(scif.getConversationID(), scifNode.getConversationID());
		final VaultNodeID scifNodeID = scifNode.getVaultNodeID();
		// Lookup by ID returns the same object, not a copy.
		assertSame(scifNode, miviVia.getVaultNode(scifNodeID));
		// A SCIF node cannot take children, so creating one inside it returns null.
		assertNull(miviVia.createVaultNode(scifNode, "inside a scif", null));

		miviVia.renameVaultNode(scifNode, "renamed");
		assertEquals("renamed", miviVia.getVaultNode(scifNodeID).getName());
		final VaultNode other = miviVia.createVaultNode("other", null);
		// After the move the old directory has no children left, which lets it be removed below
		// while other stays.
		miviVia.moveVaultNode(scifNode, other);
		assertEquals(other, miviVia.getVaultNode(scifNodeID).getParent());
		assertTrue(directory.getAllChildren().isEmpty());

		// Removal goes by the SCIF's ConversationID and takes its vault node with it.
		miviVia.removeVaultNodeRecursively(scif.getConversationID());
		assertNull(miviVia.getVaultNode(scifNodeID));
		miviVia.removeVaultNode(directory);
		assertNull(miviVia.getVaultNode(directory.getVaultNodeID()));
		assertEquals(other, miviVia.getVaultNode(other.getVaultNodeID()));
	}

	@Test
	void tellsVaultListenersOfAddedRenamedMovedAndDeletedNodes() throws Exception {
		final MiviVia miviVia = TestNode.start();
		// Each event is stored as a list whose second item is the node ID, so events for nodes
		// made by other tests can be filtered out.
		final List<List<Object>> events = new CopyOnWriteArrayList<>();
		final VaultFileSystemChangeListener listener = new VaultFileSystemChangeListener() {
			public void vaultNodeChanged(VaultNode vaultNode, ChangeType changeType) {
				events.add(List.of(changeType, vaultNode.getVaultNodeID()));
			}
			public void vaultNodeDeleted(VaultNode vaultNode) {
				events.add(List.of("deleted", vaultNode.getVaultNodeID()));
			}
			public void vaultNodeMoved(VaultNode vaultNode, VaultNode fromParentNode, VaultNode toParentNode) {
				events.add(List.of("moved", vaultNode.getVaultNodeID(), fromParentNode.getVaultNodeID(), toParentNode.getVaultNodeID()));
			}
		};
		miviVia.addVaultFileSystemChangeListener(listener);
		final VaultNodeID from = miviVia.createVaultNode("heard from", null).getVaultNodeID();
		final VaultNodeID to = miviVia.createVaultNode("heard to", null).getVaultNodeID();
		final VaultNode node = miviVia.createVaultNode(miviVia.getVaultNode(from), "heard node", null);
		final VaultNodeID nodeID = node.getVaultNodeID();
		miviVia.renameVaultNode(node, "heard renamed");
		miviVia.moveVaultNode(node, miviVia.getVaultNode(to));
		miviVia.removeVaultNode(node);
		// A rename is reported as an update, and a move carries the IDs of both the old and the
		// new parent.
		final List<List<Object>> expected = List.of(List.of(ChangeType.add, from), List.of(ChangeType.add, to), List.of(ChangeType.add, nodeID),
				List.of(ChangeType.update, nodeID), List.of("moved", nodeID, from, to), List.of("deleted", nodeID));
		final List<VaultNodeID> ours = List.of(from, to, nodeID);
		// Listeners are told asynchronously, so the test waits until at least the six expected
		// events for these IDs arrive and prints all events on failure.
		assertTrue(TestNode.eventually(() -> events.stream().filter(event -> ours.contains(event.get(1))).count() >= expected.size()), events::toString);
		assertEquals(expected, events.stream().filter(event -> ours.contains(event.get(1))).toList());
		miviVia.removeVaultFileSystemChangeListener(listener);
	}
}
