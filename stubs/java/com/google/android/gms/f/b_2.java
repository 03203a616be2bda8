package com.google.android.gms.f;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play services tasks library (not served here): the task type that h completes.
 */
public abstract class b_2<TResult> {
    /** Adds a completion listener that runs on the executor. */
    public abstract b_2<TResult> a(Executor executor, a_2<TResult> listener);

    /** Whether the task completed with a result. */
    public abstract boolean a();

    /** The exception the task failed with, or null. */
    public abstract Exception b();
}
