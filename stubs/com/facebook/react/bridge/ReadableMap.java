// Stand-in for React Native's bridge.
package com.facebook.react.bridge;

/**
 * Lacks React Native's getInt, getMap and hasKey.
 */
public interface ReadableMap {
    ReadableMapKeySetIterator keySetIterator();

    ReadableType getType(String name);

    String getString(String name);

    double getDouble(String name);

    boolean getBoolean(String name);
}
