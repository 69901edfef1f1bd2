package com.velnenor.flix.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted tasks one at a time, in the order posted, on a background thread. Each task's
 * onExecute runs there, and its onFinish follows on the thread that created the Worker.
 */
public class Worker {

    /**
     * One unit of work; onExecute runs off the creating thread, onFinish back on it.
     */
    public abstract static class Task {
        private volatile boolean mCanceled;

        public abstract void onExecute();

        public abstract void onFinish();

        public boolean isCanceled() {
            return mCanceled;
        }
    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private final Handler mHandler = new Handler();

    /**
     * Tasks posted and not yet finished; touched only on the creating thread.
     */
    private final ArrayList<Task> mTasks = new ArrayList<Task>();

    public void post(final Task task) {
        mTasks.add(task);
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                task.onExecute();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mTasks.remove(task);
                        task.onFinish();
                    }
                });
            }
        });
    }

    /**
     * Marks every task posted so far as cancelled; each still runs, and checks isCanceled itself.
     */
    public void cancelAll() {
        for (Task task : mTasks) {
            task.mCanceled = true;
        }
        mTasks.clear();
    }
}
