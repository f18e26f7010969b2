/*
 * A trie node: children maps each next character to its subtree, and isEnd marks that the path
 * from the root spells a stored word.
 */
package io.miviVia.common;

import java.util.HashMap;
import java.util.Map;

public final class Node {
    public final Map<Character, Node> children;
    public boolean isEnd;
    public Node(){
        children = new HashMap<>(0);
        isEnd = false;
    }
    @Override 
    public String toString(){
        StringBuilder sb=new StringBuilder();
        toString(sb,0);
        return sb.toString();
    }
    /**
     * Writes each child's character indented by depth and ends a line at word ends; order follows
     * HashMap iteration.
     */
    private void toString(StringBuilder sb,int index){
        children.forEach((c,n)->{
            sb.append(" ".repeat(Math.max(0,index)));
            sb.append(c);
            n.toString(sb,index+1);
        });
        if (isEnd){
            sb.append("\n");
        }
    }
};
