package org.talnotia.android.task;

import android.os.AsyncTask;

/**
 * Starts tasks on the shared pool, so they run side by side instead of one after another.
 */
public final class AsyncTaskExecutionHelper {

    @SafeVarargs
    public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
