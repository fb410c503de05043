// Stand-in for React Native's bridge: maps are JavaOnlyMap, turned to and from Bundles key by key.
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static Bundle toBundle(ReadableMap map) {
        Bundle bundle = new Bundle();
        ReadableMapKeySetIterator keys = map.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            switch (map.getType(key)) {
                case String:
                    bundle.putString(key, map.getString(key));
                    break;
                case Number:
                    bundle.putDouble(key, map.getDouble(key));
                    break;
                case Boolean:
                    bundle.putBoolean(key, map.getBoolean(key));
                    break;
                // A nested map or array becomes a null string here, whereas React Native's
                // toBundle keeps a map as a nested Bundle and an array as a list.
                default:
                    bundle.putString(key, null);
                    break;
            }
        }
        return bundle;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.put(key, value instanceof Number || value instanceof Boolean ? value
                    : value == null ? null : value.toString());
        }
        return map;
    }
}
