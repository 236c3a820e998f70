package com.dormerix.timer;

/**
 * Receives the values published on an EventBus.
 */
@FunctionalInterface
public interface Callback<T> {
    void call(T value);
}
