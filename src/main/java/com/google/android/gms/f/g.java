/*
 * Keeps a lazily created queue of listeners and drains it when given a value. Each listener is
 * polled and removed under the lock, then called outside it, so every queued listener is called
 * once per drain. The c flag lets only one thread drain at a time, and a call made during a drain
 * returns at once.
 */
package com.google.android.gms.f;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class g<TResult> {
    private final Object a = new Object();
    @GuardedBy("mLock")
    private boolean c;
    @GuardedBy("mLock")
    private Queue<f<TResult>> b;

    public final void a(b_2<TResult> task) {
        synchronized (this.a) {
            // Only one caller drains the queue at a time
            if (this.b == null || this.c) {
                return;
            }
            this.c = true;
        }
        while (true) {
            f<TResult> listener;
            synchronized (this.a) {
                listener = this.b.poll();
                if (listener == null) {
                    // Clearing the flag in the same locked block as the empty poll means anything
                    // added afterwards waits for the next call to a(task).
                    this.c = false;
                    return;
                }
            }
            listener.a(task);
        }
    }

    public final void a(f<TResult> listener) {
        synchronized (this.a) {
            if (this.b == null) {
                this.b = new ArrayDeque<>();
            }
            this.b.add(listener);
        }
    }
}
