// Stand-in for React Native's bridge: the JS side (the example, a test) implements it.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
