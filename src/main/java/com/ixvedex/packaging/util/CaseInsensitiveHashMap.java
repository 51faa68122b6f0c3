package com.ixvedex.packaging.util;

import java.util.TreeMap;

/**
 * Map with String keys compared without regard to case; a key keeps the case it was first put with.
 */
public class CaseInsensitiveHashMap<V> extends TreeMap<String, V> {

    public CaseInsensitiveHashMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
