package com.prilevel.androidtools.network;

import io.reactivex.SingleObserver;

/**
 * Receives an HttpHelper answer: parser and doOnSuccess run on the background thread, the
 * SingleObserver methods on the main thread.
 */
public abstract class HttpAnswer<T> implements SingleObserver<T> {

    public abstract T parser(String body);

    public void doOnSuccess(T result) {
    }
}
