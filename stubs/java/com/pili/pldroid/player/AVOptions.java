// Stand-in for PLDroidPlayer's player options.
package com.pili.pldroid.player;

import java.util.HashMap;

/**
 * Keeps integer options in a map; nothing else is held.
 */
public class AVOptions {
    private final HashMap<String, Integer> values = new HashMap<>();

    public void setInteger(String key, int value) {
        values.put(key, value);
    }

    public int getInteger(String key, int defaultValue) {
        Integer value = values.get(key);
        return value != null ? value : defaultValue;
    }
}
