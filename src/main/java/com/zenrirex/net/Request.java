package com.zenrirex.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenrirex.util.Logger;

import java.util.concurrent.Callable;

/**
 * One call to a server. execute runs it off the main thread and hands the result to the callback
 * on the main thread; executeSync runs it on the calling thread. A call that throws gives null.
 */
public class Request<T> {

    public interface Callback<T> {
        void onResult(T result);
    }

    public interface ErrorDetails {
        String getMessage(Context context);
    }

    private final Callable<T> call;

    public Request(Callable<T> call) {
        this.call = call;
    }

    public T executeSync() {
        try {
            return call.call();
        } catch (Exception e) {
            Logger.error("Request", e);
            return null;
        }
    }

    public void execute(final Callback<T> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final T result = executeSync();
                if (callback == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
