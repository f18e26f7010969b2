package io.miviVia.security.password.utils;

import me.gosimple.nbvcxz.resources.AdjacencyGraphUtil;

import java.util.HashMap;

/**
 * Represents a collection of adjacent keyMap combinations for a particular keyboard
 * or keypad. {@link AdjacencyGraphUtil AdjacencyGraphUtil} contains
 * graphs for some standard keyboards or keypads.
 */
public final class AdjacencyGraph {
  private final HashMap<Character, String[]> keyMap;
  private final String name;

  /**
   * The map is kept as passed, not copied, so later changes to it by the caller show up in this
   * graph.
   */
  AdjacencyGraph(String name, HashMap<Character, String[]> keyMap) {
    this.name = name;
    this.keyMap = keyMap;
  }

  /**
   * Gets the internal representation of this {@link AdjacencyGraph AdjacencyGraph}.
   * Keys of the returned HashMap are some characters of a keyboard or keypad.
   * Values of the returned HashMap, <code>String[]</code> contain adjacent key characters of that key.
   *
   * @return Internal HashMap representation of this {@link AdjacencyGraph AdjacencyGraph}
   */
  public HashMap<Character, String[]> getKeyMap() {
    // This is the graph's own map, so edits made through it change this graph and its average
    // degree.
    return keyMap;
  }

  /**
   * Gets the average degree of this {@link AdjacencyGraph AdjacencyGraph}.
   * Average degree is the average number of adjacent keys of each key.
   *
   * @return Average degree
   */
  public double getAverageDegree() {
    return AdjacencyGraphUtil.calcAverageDegree(keyMap);
  }

  /**
   * Gets the name of this {@link AdjacencyGraph AdjacencyGraph}.
   *
   * @return Name of this {@link AdjacencyGraph AdjacencyGraph}
   */
  public String getName() {
    return name;
  }
}
