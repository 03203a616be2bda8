/*
 * Holds one outcome, either a value or an exception, and notifies listeners through g once that
 * outcome is set. a(Executor, listener) queues a d wrapper and drains the queue at once if the
 * outcome already exists. The a setters call c() before writing. The b setters instead return
 * false when an outcome is already present. Every setter releases the lock before draining, so
 * listeners are never called while this object's lock is held.
 */
package com.google.android.gms.f;

import com.google.android.gms.common.internal.q;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class h<TResult> extends b_2<TResult> {
    private final Object a = new Object();
    private final g<TResult> b = new g<>();
    private volatile boolean d;
    @GuardedBy("mLock")
    private boolean c;
    @GuardedBy("mLock")
    private Exception f;
    @GuardedBy("mLock")
    private TResult e;

    @GuardedBy("mLock")
    private final void c() {
        q.a(!this.c, "Task is already complete");
    }

    /**
     * Drains only after completion. A listener added before that waits for the setter's own drain,
     * while one added later is notified right here.
     */
    private final void d() {
        synchronized (this.a) {
            if (!this.c) {
                return;
            }
        }
        this.b.a(this);
    }

    @Override
    public final b_2<TResult> a(Executor executor, a_2<TResult> listener) {
        this.b.a(new d<>(executor, listener));
        d();
        return this;
    }

    public final void a(Exception exception) {
        q.a(exception, "Exception must not be null");
        synchronized (this.a) {
            c();
            this.c = true;
            this.f = exception;
        }
        this.b.a(this);
    }

    public final void a(TResult result) {
        synchronized (this.a) {
            c();
            this.c = true;
            this.e = result;
        }
        this.b.a(this);
    }

    @Override
    public final boolean a() {
        synchronized (this.a) {
            // True only for a completed outcome with no exception and d unset; a completed null
            // value still counts as true.
            return this.c && !this.d && this.f == null;
        }
    }

    @Override
    public final Exception b() {
        synchronized (this.a) {
            return this.f;
        }
    }

    public final boolean b(Exception exception) {
        q.a(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.f = exception;
        }
        this.b.a(this);
        return true;
    }

    public final boolean b(TResult result) {
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = result;
        }
        this.b.a(this);
        return true;
    }
}
