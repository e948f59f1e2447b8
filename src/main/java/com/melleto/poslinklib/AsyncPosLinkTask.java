package com.melleto.poslinklib;

import android.os.Handler;
import android.os.Looper;

import com.melleto.poslinklib.base.BaseTask;

/**
 * Runs a BaseTask on its own thread and hands its result to the task's callback on the main thread.
 */
public class AsyncPosLinkTask {
    private final BaseTask<?> mTask;

    public AsyncPosLinkTask(BaseTask<?> task) {
        mTask = task;
    }

    public void execute() {
        new Thread(() -> deliver(mTask), "AsyncPosLinkTask").start();
    }

    private static <T> void deliver(BaseTask<T> task) {
        T result = task.execute();
        new Handler(Looper.getMainLooper()).post(() -> task.getCallback().onFinish(result));
    }
}
