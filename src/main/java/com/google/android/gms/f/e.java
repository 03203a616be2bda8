/*
 * d submits this to its executor; under d's lock it calls d's listener with the captured argument
 * if the listener is non-null.
 */
package com.google.android.gms.f;

final class e implements Runnable {
    private final b_2 a;
    private final d b;

    e(d owner, b_2 task) {
        this.b = owner;
        this.a = task;
    }

    @Override
    public final void run() {
        synchronized (this.b.b) {
            if (this.b.c != null) {
                this.b.c.a(this.a);
            }
        }
    }
}
