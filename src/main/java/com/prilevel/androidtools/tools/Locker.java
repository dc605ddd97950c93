package com.prilevel.androidtools.tools;

import java.util.concurrent.Semaphore;

/**
 * lock() waits for unlock(); an unlock that comes first lets the next lock() return at once.
 */
public class Locker {
    private final Semaphore _semaphore = new Semaphore(0);

    public void lock() {
        _semaphore.acquireUninterruptibly();
    }

    public void unlock() {
        _semaphore.release();
    }
}
