package com.dormerix.timer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each published value to every subscriber, in subscription order. Safe to use from
 * several threads; a publish sees the subscribers of the moment it starts.
 */
public class EventBus<T> {
    private final List<Callback<T>> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Callback<T> callback) {
        subscribers.add(callback);
    }

    public void unsubscribe(Callback<T> callback) {
        subscribers.remove(callback);
    }

    public void publish(T value) {
        for (Callback<T> callback : subscribers) {
            callback.call(value);
        }
    }

    public int size() {
        return subscribers.size();
    }
}
