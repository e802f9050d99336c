/*
 * Runs runInBackground on a new thread and then posts onCompletion to a Handler created along with
 * the task. The task must therefore be constructed on a thread with a Looper, and onCompletion
 * runs back on that thread.
 */
package com.belvitix.client.util;

import android.os.Handler;

public abstract class SimpleAsyncTask {

    private Handler handler = new Handler();

    public abstract void runInBackground();

    public abstract void onCompletion();

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCompletion();
                    }
                });
            }
        }).start();
    }
}
