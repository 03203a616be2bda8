/*
 * Wraps an executor and a listener. When notified, it checks under its lock that the listener is
 * still set and then hands an e runnable to the executor.
 */
package com.google.android.gms.f;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class d<TResult> implements f<TResult> {
    private final Executor a;
    final Object b = new Object();
    @GuardedBy("mLock")
    a_2<TResult> c;

    public d(Executor executor, a_2<TResult> listener) {
        this.a = executor;
        this.c = listener;
    }

    @Override
    public final void a(final b_2<TResult> task) {
        synchronized (this.b) {
            // Nothing to notify once the listener has been cleared
            if (this.c == null) {
                return;
            }
        }
        // The executor call happens outside the lock, and e reads the listener again under the
        // same lock before using it.
        a.execute(new e(this, task));
    }
}
