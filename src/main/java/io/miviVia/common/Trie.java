/*
 * Stores words as paths of Nodes from a shared root and answers exact, prefix, wildcard and
 * edit-distance queries by walking that tree. Each query extends one StringBuilder while
 * descending and trims it when backing out, so the builder always spells the current path. Result
 * order follows HashMap iteration of the children.
 */
package io.miviVia.common;

import io.miviVia.vortex.autoCorrect.Heuristics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Trie {
    /**
     * Counts add calls, so adding a word twice counts it twice.
     */
    private long size = 0;
    private final static char WILDCARD = '?' ;
    private final Node root = new Node();

    @Override
    public String toString() {
        return root.toString();
    }

    /**
     * Creates nodes only where the path is new, so "cat" then "car" share c and a; an empty word
     * marks the root itself.
     */
    public void add(String word) {
        Node current=root;
        for ( int i=0;i<word.length();i++){
            current = current.children.computeIfAbsent(word.charAt(i), k->new Node());
        }
        current.isEnd = true;
        this.size++;
    }
    public long size(){
        return this.size;
    }

    public List<String> levenshteinMatches(int maxScore, String word){
        final List<String> levenshteinMatches = new ArrayList<>();
        this.levenshteinMatches(word, maxScore, new StringBuilder(), root, 0, levenshteinMatches);
        return levenshteinMatches;
    }
    /**
     * Depth equals prefix length. The distance used is Heuristics.damerauLevenshteinDistance.
     */
    private void levenshteinMatches(String input, int maxScore, StringBuilder prefix, Node root, int length, List<String> levenshteinMatches ){
        if (root==null){
            return;
        }
        // Reaching one past the input length means the descent check already compared this prefix
        // with the whole input. An end here is accepted and recursion stops: for input "ca", "cat"
        // can match but "cats" is never reached.
        if (length > input.length()){
            if (root.isEnd){
                levenshteinMatches.add(prefix.toString());
            }
            return;
        }
        // Up to the input length, an end counts only if the whole prefix is within maxScore of the
        // whole input.
        if (length <= input.length() && root.isEnd
                && Heuristics.damerauLevenshteinDistance(prefix, input) <= maxScore){
            levenshteinMatches.add(prefix.toString());
        }
        for (Map.Entry<Character, Node> characterNodeEntry : root.children.entrySet()) {
            prefix.append(characterNodeEntry.getKey());
            // only descend while the prefix stays within maxScore of the input's prefix
            if (Heuristics.damerauLevenshteinDistance(prefix,
                     input.substring(0, Math.min(length + 1, input.length()))
               ) <= maxScore){
                levenshteinMatches(input, maxScore, prefix, characterNodeEntry.getValue(), length + 1, levenshteinMatches);
            }
            // Backtracks so the shared builder is restored before the next sibling.
            prefix.deleteCharAt(prefix.length() - 1);
        }   
    }

    public List<String> wildcardMatches(String word){
        final List<String> wildcardMatches = new ArrayList<>();
        this.wildcardTraverse(word, new StringBuilder(), root, 0, wildcardMatches);
        return wildcardMatches;
    }
    /**
     * Matches require exactly the pattern's length: "c?t" finds "cat" and "cot" but not "ca" or
     * "cats".
     */
    private void wildcardTraverse(String pattern, StringBuilder prefix, Node root, int length, List<String> wildcardMatches){
        if (root==null){
            return;
        }
        if (length == pattern.length()){
            if (root.isEnd){
                wildcardMatches.add(prefix.toString());
            }
            return;
        }
        // A wildcard fans out over every child.
        if (pattern.charAt(length) == Trie.WILDCARD){
            root.children.forEach((key, value) -> {
                prefix.append(key);
                wildcardTraverse(pattern, prefix, value, length + 1, wildcardMatches);
                prefix.deleteCharAt(prefix.length() - 1);
            });
        } else{
            prefix.append(pattern.charAt(length));
            // A literal follows one child; a missing child comes back as null and ends this branch
            // at the null check.
            wildcardTraverse(pattern, prefix, root.children.get(pattern.charAt(length)), length + 1, wildcardMatches);
            prefix.deleteCharAt(prefix.length() - 1);
        }
    }


    /**
     * Returns the node reached by spelling word, the root for an empty word, or null at the first
     * missing character.
     */
    private Node getNode(String word){
        Node node=root;
        for ( int i=0;i<word.length();i++){
            Node child = node.children.get(word.charAt(i));
            if (child==null){
                return null;
            } else{
                node=child;
            }
        }
        return node;
    }
    public boolean contains(String word) {
        Node node = getNode(word);
        return node!=null && node.isEnd;
    }

    /**
     * Includes word itself when stored; an unknown prefix yields an empty list because the search
     * returns on null.
     */
    public List<String> prefixedWords(String word) {
        final Node current = this.getNode(word);
        final List<String> prefixedWords = new ArrayList<>();
        depthFirstSearch(current, word, prefixedWords);
        return prefixedWords;
    }

    /**
     * Collects the ends of the subtree, building each child's string by appending its character.
     */
    private static void depthFirstSearch(Node root, String prefix, List<String> list) {
        if (root==null){
            return;
        }
        if (root.isEnd) {
            list.add(prefix);
        }
        root.children.forEach((key, value) -> {
            final String cur = prefix + key;
            depthFirstSearch(value, cur, list);
        });
    }

}
