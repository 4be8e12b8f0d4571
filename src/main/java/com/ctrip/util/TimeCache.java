package com.ctrip.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory time stamps by key, shared by every LockDevice of the process.
 */
public class TimeCache {
    private static final Map<String, Long> values = new ConcurrentHashMap<String, Long>();

    public static void putLong(String key, long value) {
        values.put(key, value);
    }

    /**
     * 0 when nothing was stored under the key.
     */
    public static long getLong(String key) {
        Long value = values.get(key);
        return value == null ? 0 : value;
    }
}
