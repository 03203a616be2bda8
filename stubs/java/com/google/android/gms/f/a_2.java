package com.google.android.gms.f;

/**
 * Stand-in for the Play services tasks library (not served here): the completion listener that d
 * holds and e calls with the finished task.
 */
public interface a_2<TResult> {
    void a(b_2<TResult> task);
}
