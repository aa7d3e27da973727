/*
 * Runs caller-supplied work off the main thread on one process-wide fixed thread pool and hands
 * each result back through a completion callback. sharedQueue lazily builds the single instance,
 * whose constructor creates the pool in a static field. addOperationTask wraps the callbacks in an
 * AsyncTask and starts it on that pool, so the background callback runs on a pool thread and the
 * completion callback runs afterwards on the main thread.
 */
package com.dalviria.zaltavan.rautils.operationqueue;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OperationQueue {

    /**
     * Pool size is three threads per processor reported at class load; for example, 4 processors
     * give 12 threads.
     */
    private static final int count = Runtime.getRuntime().availableProcessors() * 3;
    /**
     * volatile lets the double-checked lock in sharedQueue publish a fully constructed instance to
     * other threads.
     */
    private static volatile OperationQueue instance;
    private static ExecutorService limitedTaskExecutor = null;

    private OperationQueue() {
        limitedTaskExecutor = Executors.newFixedThreadPool(count);
    }

    /**
     * Singleton. Returns the shared queue, created on first use.
     */
    public static OperationQueue sharedQueue() {
        // The unlocked check skips locking once the instance exists, and the second check inside
        // the lock stops two racing threads from each building a pool.
        if (instance == null) {
            synchronized (OperationQueue.class) {
                if (instance == null) {
                    instance = new OperationQueue();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the background callback on the shared pool and passes its result to the completion callback.
     * The cancel callback is currently not used.
     */
    public void addOperationTask(OperationBackgroundCallBack backgroundCallback, OperationCompletionCallBack completion, OperationCancelCallBack cancelCallback) {
        final OperationTask task = new OperationTask(backgroundCallback, completion);
        task.executeOnExecutor(limitedTaskExecutor);
    }

    private class OperationTask extends AsyncTask<Void, Void, Object> {

        private OperationCompletionCallBack mCompletion;
        private OperationBackgroundCallBack mBackgroundCallBack;

        OperationTask(OperationBackgroundCallBack backgroundCallBack, OperationCompletionCallBack completionCallBack) {
            mBackgroundCallBack = backgroundCallBack;
            mCompletion = completionCallBack;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // A null background callback yields a null result, which is still passed to the
            // completion callback.
            return (mBackgroundCallBack != null) ? mBackgroundCallBack.operationDoInBackground() : null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            // AsyncTask calls this on the main thread after doInBackground returns, and skips it
            // if the task was cancelled.
            if (mCompletion != null) mCompletion.operationCompletion(result);
        }
    }

    public interface OperationCancelCallBack {
    }

    public interface OperationCompletionCallBack {
        void operationCompletion(Object object);
    }

    public interface OperationBackgroundCallBack {
        Object operationDoInBackground();
    }
}
