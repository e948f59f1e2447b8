package com.melleto.poslinklib.base;

/**
 * One terminal operation that produces a T; AsyncPosLinkTask runs it and hands the result to its callback.
 */
public abstract class BaseTask<T> {
    private ResultCallback<T> callback;

    public void setCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    public ResultCallback<T> getCallback() {
        return callback;
    }

    /** Runs the operation (blocking; called off the main thread) and returns its result. */
    public abstract T execute();

    public interface ResultCallback<T> {
        void onFinish(T result);
    }
}
