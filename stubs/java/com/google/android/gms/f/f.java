package com.google.android.gms.f;

/**
 * Stand-in for the Play services tasks library (not served here): one queued listener of g.
 */
interface f<TResult> {
    void a(b_2<TResult> task);
}
