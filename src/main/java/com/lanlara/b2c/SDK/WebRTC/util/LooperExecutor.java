package com.lanlara.b2c.SDK.WebRTC.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one after another, in order, on its own thread. Tasks queued before
 * requestStop still run; later ones are dropped.
 */
public class LooperExecutor implements Executor {

    private HandlerThread mThread;
    private Handler mHandler;

    public synchronized void requestStart() {
        if (mThread != null)
            return;
        mThread = new HandlerThread("LooperExecutor");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public synchronized void requestStop() {
        if (mThread == null)
            return;
        final HandlerThread thread = mThread;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                thread.quit();
            }
        });
        mThread = null;
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (mThread != null)
            mHandler.post(command);
    }
}
