// Stand-in for Play Core's review manager (b_2): the request succeeds and the launch completes (no store screen here); counts both.
package com.google.android.play.core.review;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class b_2 {
    public static int requests;
    public static int launches;

    public interface Listener<T> {
        void a(ReviewTask<T> task);
    }

    /** What a granted review request gives for the launch. */
    public static final class ReviewInfo {
    }

    /** A finished, successful task whose listeners run on the main looper. */
    public static final class ReviewTask<T> {
        private final T result;

        ReviewTask(T result) {
            this.result = result;
        }

        /** Adds a completion listener. */
        public ReviewTask<T> a(Listener<T> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.a(this));
            return this;
        }

        /** Whether the task succeeded. */
        public boolean g() {
            return true;
        }

        /** The result. */
        public T e() {
            return result;
        }
    }

    b_2() {
    }

    /** Requests the review flow. */
    public ReviewTask<ReviewInfo> b() {
        requests++;
        Log.i("ReviewManager", "review flow requested");
        return new ReviewTask<>(new ReviewInfo());
    }

    /** Launches the review flow. */
    public ReviewTask<Void> a(Activity activity, ReviewInfo info) {
        launches++;
        Log.i("ReviewManager", "review flow launched from " + activity.getClass().getName());
        return new ReviewTask<>(null);
    }
}
