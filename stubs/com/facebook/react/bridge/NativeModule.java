// Stand-in for React Native's bridge (its Java side needs React Native's Android-only native library).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
