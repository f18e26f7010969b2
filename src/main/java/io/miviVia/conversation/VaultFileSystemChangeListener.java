/*
 * Callbacks for when a vault node changes, is deleted, or moves between parent nodes.
 */
package io.miviVia.conversation;

import io.miviVia.common.ChangeType;

public interface VaultFileSystemChangeListener {

    void vaultNodeChanged(VaultNode vaultNode, ChangeType changeType);

    void vaultNodeDeleted(VaultNode vaultNode);

    void vaultNodeMoved(VaultNode vaultNode, VaultNode fromParentNode, VaultNode toParentNode);
}
