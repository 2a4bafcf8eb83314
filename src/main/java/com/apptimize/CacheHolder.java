/*
 * Wraps one mutable map; the core is given a memory holder and a disk holder.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

class CacheHolder {
    private final Map<String, Object> cache = new HashMap<>();

    Map<String, Object> getCache() {
        return cache;
    }
}
