package com.prilevel.androidtools.network;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Callbacks of a TCPClient session: the session's actions, and answer listeners kept in order under
 * a key. Listeners may be added or removed on any thread while a notify runs on the socket thread.
 */
public class SocketClientInterfaces<K> {

    private final Map<K, List<OnSocketClientAnswered>> _onAnswered = new ConcurrentHashMap<>();
    private volatile SocketClientActions _socketClientActions;

    public SocketClientActions getSocketClientActions() {
        return _socketClientActions;
    }

    public void setSocketClientActions(SocketClientActions socketClientActions) {
        _socketClientActions = socketClientActions;
    }

    public void addOnAnswered(K key, OnSocketClientAnswered<?> listener) {
        getListeners(key).add(listener);
    }

    public void addOnAnsweredFront(K key, OnSocketClientAnswered<?> listener) {
        getListeners(key).add(0, listener);
    }

    public void removeOnAnswered(K key, OnSocketClientAnswered<?> listener) {
        getListeners(key).remove(listener);
    }

    public void clearOnAnswered(K key) {
        getListeners(key).clear();
    }

    public void notifyOnAnswered(K key) {
        notifyOnAnswered(key, null);
    }

    /**
     * For each listener in order: showResultsInBackground on the calling thread, then showResults
     * posted to the main thread.
     */
    @SuppressWarnings("unchecked")
    public void notifyOnAnswered(K key, Object result) {
        Handler handler = new Handler(Looper.getMainLooper());

        for (final OnSocketClientAnswered listener : getListeners(key)) {
            final Answer answer = new Answer<>(result);
            listener.showResultsInBackground(answer);
            handler.post(() -> listener.showResults(answer));
        }
    }

    private List<OnSocketClientAnswered> getListeners(K key) {
        return _onAnswered.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }

    public static class Answer<T> {
        private final T _result;

        public Answer(T result) {
            _result = result;
        }

        public T getResult() {
            return _result;
        }
    }

    public interface OnSocketClientAnswered<T> {
        void showResults(Answer<T> answer);

        void showResultsInBackground(Answer<T> answer);
    }

    public interface SocketClientActions {
        void onConnected();

        void onPositiveResult();

        void onNegativeResult(int code);
    }
}
