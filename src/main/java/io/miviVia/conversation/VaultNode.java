/*
 * Holds a tree of named nodes in which a node with a ConversationID is a leaf entry and a node
 * without one is a folder that can own children. Each node keeps a parent link and a depth that
 * addChild maintains whenever it attaches or moves a subtree. Lookups walk the children one level
 * deep or recursively, by exact name or by a regex that must match the whole name. toJSON and
 * fromJSON encode the whole subtree recursively under one-letter keys, and equality and hashing
 * rest only on the VaultNodeID.
 */
package io.miviVia.conversation;

import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class looks a lot like a File tree or a Tree<String> structure.  It is used to hold stored ScifLeafs and
 * folders.
 */
public final class VaultNode implements Comparable<String>
    {
        ///////////////////////////////////////////////////////////////////////
        // JSON Constants for use in encoding and decoding of this structure. //
        ///////////////////////////////////////////////////////////////////////
        private static final String NAME = "a";
        private static final String CONVERSATION_ID = "b";
        private static final String CHILDREN = "c";
        private static final String VAULT_NODE_ID = "d";

        String name;
        ConversationID conversationID;
        VaultNode parent;
        /**
         * Zero for a node that has never been attached; addChild sets it to the new parent's depth
         * plus one.
         */
        long depth;
        /**
         * Copy-on-write, so the recursive walks iterate a snapshot and are not disturbed by
         * children added or removed during the walk.
         */
        final CopyOnWriteArrayList<VaultNode> children = new CopyOnWriteArrayList<>();
        VaultNodeID vaultNodeID;

        /**
         * Called only by fromJSON, which then fills the fields from the decoded keys.
         */
        private VaultNode()
            {
            }

        public VaultNode(String name, ConversationID conversationID)
            {
            this.name = name;
            this.conversationID = conversationID;
            this.vaultNodeID = new VaultNodeID();
            }

        /**
         * The id is assigned before addChild runs because addIfAbsent compares nodes through
         * equals, which reads vaultNodeID. If parent is a leaf node, the attach is refused without
         * notice and this node stays a root.
         */
        public VaultNode(VaultNode parent, String name, ConversationID conversationID)
            {
            this.name = name;
            this.conversationID = conversationID;
            this.vaultNodeID = new VaultNodeID();
            if (parent != null)
                {
                parent.addChild(this);
                }
            }

        public boolean isScif()
            {
            return conversationID != null;
            }

        public boolean isDirectory()
            {
            return conversationID == null;
            }

        public boolean isRoot()
            {
            return parent == null;
            }

        public VaultNode getParent()
            {
            return parent;
            }

        public long getDepth()
            {
            return depth;
            }

        public long size()
            {
            return children.size();
            }

        public String getName()
            {
            return name;
            }

        public ConversationID getConversationID()
            {
            return conversationID;
            }

        public VaultNodeID getVaultNodeID()
            {
            return vaultNodeID;
            }

        /**
         * Returns the ancestors starting with the parent and ending at the root, excluding this
         * node; a root yields an empty list.
         */
        public LinkedList<VaultNode> getPathToRoot()
            {
            LinkedList<VaultNode> result = new LinkedList<>();
            recursivelyAddParent(result);
            return result;
            }

        /**
         * The same ancestors in reverse order, so the root comes first and the parent last.
         */
        public LinkedList<VaultNode> getPathFromRoot()
            {
            LinkedList<VaultNode> list = getPathToRoot();
            Collections.reverse(list);
            return list;
            }

        private void recursivelyAddParent(LinkedList<VaultNode> list)
            {
            if (!isRoot())
                {
                list.add(parent);
                parent.recursivelyAddParent(list);
                }
            }

        public VaultNode getRoot()
            {
            VaultNode root = this;
            while (root.parent != null)
                {
                root = root.parent;
                }
            return root;
            }

        /**
         * Attaches or moves child under this node and returns true. It returns false when this
         * node is a leaf or already holds a node with the same id. The child is detached from any
         * old parent only after addIfAbsent succeeds. Descendant depths are recomputed from each
         * node's own parent, which works because getAllDescendants lists every node after its
         * parent. For example, moving a subtree under a node at depth 2 gives the child depth 3
         * and its children depth 4.
         */
        boolean addChild(VaultNode child)
            {
            if (isDirectory())
                {
                if (children.addIfAbsent(child))
                    {
                    if (child.parent != null)
                        {
                        child.parent.removeChild(child);
                        }
                    child.depth = this.depth + 1;
                    child.getAllDescendants().forEach(descendant -> descendant.depth = descendant.parent.depth + 1);
                    child.parent = this;
                    return true;
                    }
                else
                    {
                    return false;
                    }
                }
            return false;
            }

        /**
         * Drops child from this node's list only; the child's parent and depth fields keep their
         * old values.
         */
        boolean removeChild(VaultNode child)
            {
            return children.remove(child);
            }

        /**
         * Scans descendants in getAllDescendants order, so direct children are checked before any
         * deeper node, and detaches the first node whose ConversationID equals the argument.
         * Passing null matches the first folder found. Returns the detached node, or null when
         * nothing matches.
         */
        VaultNode removeFirstChildRecursively(ConversationID conversationID)
            {
            for (VaultNode vaultNode : getAllDescendants())
                {
                if (Objects.equals(vaultNode.conversationID, conversationID))
                    {
                    vaultNode.getParent().removeChild(vaultNode);
                    return vaultNode;
                    }
                }
            return null;
            }

        public VaultNode getFirstChildNamed(String name)
            {
            for (VaultNode vaultNode : children)
                {
                if (Objects.equals(vaultNode.name, name))
                    {
                    return vaultNode;
                    }
                }
            return null;
            }

        /**
         * Compiles the regex on every call; an invalid expression throws PatternSyntaxException
         * before any child is checked.
         */
        public VaultNode getFirstChildMatching(String regex)
            {
            return getFirstChildMatching(Pattern.compile(regex));
            }

        /**
         * Uses matches(), so the pattern must cover the whole name: "doc" does not match a child
         * named "docs".
         */
        public VaultNode getFirstChildMatching(Pattern pattern)
            {
            for (VaultNode vaultNode : children)
                {
                Matcher matcher = pattern.matcher(vaultNode.name);
                if (matcher.matches())
                    {
                    return vaultNode;
                    }
                }
            return null;
            }

        /**
         * Returns a copy, so callers can change the list without touching this node's children.
         */
        public List<VaultNode> getAllChildren()
            {
            return new ArrayList<>(children);
            }

        /**
         * Works on a copy of the parent's children, so removing this node from it leaves the tree
         * unchanged; that removal finds this node through equals, which compares ids.
         */
        public List<VaultNode> getSiblings()
            {
            List<VaultNode> siblings;
            if (!isRoot())
                {
                siblings = parent.getAllChildren();
                siblings.remove(this);
                }
            else
                {
                siblings = new ArrayList<>();
                }
            return siblings;
            }

        /**
         * Lists the direct children first, then each child's descendants in turn, so every node
         * appears after its parent; this node itself is not included.
         */
        public List<VaultNode> getAllDescendants()
            {
            ArrayList<VaultNode> result = new ArrayList<>();
            recursivelyAddDescendants(result);
            return result;
            }

        private void recursivelyAddDescendants(ArrayList<VaultNode> list)
            {
            list.addAll(children);
            children.forEach(child -> child.recursivelyAddDescendants(list));
            }

        /**
         * Searches depth first: each child is checked, then its whole subtree, before the next
         * child. With children A (holding C named x) and B named x, this returns C, whereas
         * recursivelyFindAllDescendantsNamed returns [B, C].
         */
        public VaultNode recursivelyFindFirstDescendantNamed(String name)
            {
            for (VaultNode vaultNode : children)
                {
                if (Objects.equals(vaultNode.name, name))
                    {
                    return vaultNode;
                    }
                VaultNode result = vaultNode.recursivelyFindFirstDescendantNamed(name);
                if (result != null)
                    {
                    return result;
                    }
                }
            return null;
            }

        /**
         * Collects matches in getAllDescendants order, which differs from the order the
         * single-result search visits nodes.
         */
        public List<VaultNode> recursivelyFindAllDescendantsNamed(String name)
            {
            ArrayList<VaultNode> result = new ArrayList<>();
            for (VaultNode vaultNode : getAllDescendants())
                {
                if (Objects.equals(vaultNode.name, name))
                    {
                    result.add(vaultNode);
                    }
                }
            return result;
            }

        public VaultNode recursivelyFindFirstDescendantMatching(String regex)
            {
            return recursivelyFindFirstDescendantMatching(Pattern.compile(regex));
            }

        /**
         * Follows the same depth-first order as recursivelyFindFirstDescendantNamed, with
         * whole-name regex matching.
         */
        public VaultNode recursivelyFindFirstDescendantMatching(Pattern pattern)
            {
            for (VaultNode vaultNode : children)
                {
                Matcher matcher = pattern.matcher(vaultNode.name);
                if (matcher.matches())
                    {
                    return vaultNode;
                    }
                VaultNode result = vaultNode.recursivelyFindFirstDescendantMatching(pattern);
                if (result != null)
                    {
                    return result;
                    }
                }
            return null;
            }

        public List<VaultNode> recursivelyFindAllDescendantsMatching(String regex)
            {
            return recursivelyFindAllDescendantsMatching(Pattern.compile(regex));
            }

        public List<VaultNode> recursivelyFindAllDescendantsMatching(Pattern pattern)
            {
            List<VaultNode> result = new ArrayList<>();
            for (VaultNode vaultNode : getAllDescendants())
                {
                Matcher matcher = pattern.matcher(vaultNode.name);
                if (matcher.matches())
                    {
                    result.add(vaultNode);
                    }
                }
            return result;
            }

        /**
         * Omits the conversation key for folders and the children key when there are none, so
         * decoding leaves those fields as a folder and an empty list. Children are encoded
         * recursively in list order. Parent and depth are not stored because addChild rebuilds
         * them on attach.
         */
        public JSONObject toJSON()
            {
            JSONObject result = new JSONObject();
            result.put(NAME, name);
            if (conversationID != null)
                {
                result.put(CONVERSATION_ID, conversationID.toJSON());
                }
            if (!children.isEmpty())
                {
                JSONArray array = new JSONArray();
                children.forEach(child -> array.put(child.toJSON()));
                result.put(CHILDREN, array);
                }
            result.put(VAULT_NODE_ID, vaultNodeID.toString());
            return result;
            }

        /**
         * Handles keys in whatever order keySet returns them and ignores unknown keys. Each child
         * is decoded recursively and attached through addChild, which sets its parent and its
         * depths relative to this node, whose own depth starts at zero.
         */
        public static VaultNode fromJSON(JSONObject json)
            {
            VaultNode result = new VaultNode();
            json.keySet().forEach(key -> {
                switch (key)
                    {
                    case NAME:
                        result.name = json.getString(key);
                        break;
                    case CONVERSATION_ID:
                        result.conversationID = ConversationID.fromJSON(json.getJSONObject(key));
                        break;
                    case CHILDREN:
                        {
                        JSONArray array = json.getJSONArray(key);
                        for (int i = 0; i < array.length(); ++i)
                            {
                            result.addChild(fromJSON(array.getJSONObject(i)));
                            }
                        }
                        break;
                    case VAULT_NODE_ID:
                        result.vaultNodeID = VaultNodeID.fromString(json.getString(key));
                        break;
                    }
                });
            return result;
            }

        /**
         * Equality rests only on vaultNodeID, so two nodes with different names or positions but
         * the same id are equal; addIfAbsent, removeChild and getSiblings all depend on this.
         */
        @Override
        public boolean equals(Object o)
            {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            VaultNode vaultNode = (VaultNode) o;
            return vaultNodeID.equals(vaultNode.vaultNodeID);
            }

        @Override
        public int hashCode()
            {
            return Objects.hash(vaultNodeID);
            }

        @Override
        public String toString()
            {
            return toJSON().toString(0);
            }

        /**
         * Compares this node's name with a plain string, not with another node, using String
         * ordering.
         */
        @Override
        public int compareTo(String other)
            {
            return name.compareTo(other);
            }
        }
