package io.miviVia.tag;

public enum TagType {
    /** a private tag, seen only by my federation */
    dot,
    /** a public tag issued and signed by its owner, e.g. the core */
    star
}
