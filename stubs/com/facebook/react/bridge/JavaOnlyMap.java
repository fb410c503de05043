// Stand-in for React Native's bridge: the one map behind ReadableMap and WritableMap, kept in a HashMap.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;

public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public ReadableType getType(String name) {
        Object value = get(name);
        if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        }
        // Any other non-null value counts as Map here, whereas React Native's JavaOnlyMap reports
        // a ReadableArray as Array and throws for types it does not know.
        return value == null ? ReadableType.Null : ReadableType.Map;
    }

    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) get(name)).doubleValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putNull(String key) {
        put(key, null);
    }
}
