package com.talrorel.util;

/**
 * A map that keeps its keys in insertion order.
 */

public class LinkedHashMap<K, V> extends java.util.LinkedHashMap<K, V> {

    /**
     * Fixed so that serialized maps keep matching this class.
     */
    private static final long serialVersionUID = 1L;
}
