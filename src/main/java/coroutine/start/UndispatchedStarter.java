/*
 * Runs a suspendable block at once on the calling thread instead of scheduling it.
 * startCoroutineUndispatched passes the outcome to the continuation from h_2.a(completion): a
 * thrown exception becomes a wrapped failure, the s4.b_2.c() sentinel resumes nothing, and any
 * other value goes on as the result. executeUndispatched instead feeds the outcome to coroutine.g0
 * and turns its answer into a return value: the sentinel, an unwrapped value or a thrown
 * exception.
 */
package coroutine.start;

import a5.d0_2;

import app.continuation.a2_2;
import app.continuation.y_2;

import kotlinx.coroutines.internal.f0_2;
import kotlinx.coroutines.internal.z_2;

import n4.o_2;

import r4.d_2;
import r4.g_2;

import t4.h_2;

import z4.p_2;

public final class UndispatchedStarter {
    public static final <R, T> void startCoroutineUndispatched(p_2<? super R, ? super d_2<? super T>, ?> start,
                                                   R receiver,
                                                   d_2<? super T> completion) {
        d_2 intercept = h_2.a(completion);
        Object result;
        try {
            g_2 context = completion.d();
            Object oldValue = f0_2.c(context, null);
            try {
                result = ((p_2) d0_2.c(start, 2)).m(receiver, intercept);
            } finally {
                // The value f0_2.c returned is handed back here in finally, so the context change
                // is undone even when the block throws.
                f0_2.a(context, oldValue);
            }
        } catch (Throwable e) {
            o_2.a_2 companion = o_2.b;
            intercept.l(o_2.a(n4.p_2.a(e)));
            return;
        }
        // Only a value other than the sentinel resumes here; with the sentinel, this method
        // resumes nothing.
        if (result != s4.b_2.c()) {
            o_2.a_2 companion2 = o_2.b;
            intercept.l(o_2.a(result));
        }
    }

    public static final <T, R> Object executeUndispatched(z_2<? super T> coroutine,
                                                      R receiver,
                                                      p_2<? super R, ? super d_2<? super T>, ?> block) {
        try {
            Object raw;
            try {
                Object d0Block = d0_2.c(block, 2);
                raw = ((p_2) d0Block).m(receiver, coroutine);
            } catch (Throwable e) {
                // A throw from the block does not propagate directly; wrapped in a y_2, it goes
                // through g0 like any other outcome.
                raw = new y_2(e, false, 2, null);
            }
            Object result;
            if (raw == s4.b_2.c()) {
                result = s4.b_2.c();
            } else {
                // g0 decides the outcome: a2_2.b maps to the sentinel, a y_2 has its throwable
                // field thrown, and anything else is unwrapped by a2_2.h.
                Object step = coroutine.g0(raw);
                if (step == a2_2.b) {
                    result = s4.b_2.c();
                } else if (step instanceof y_2) {
                    throw ((y_2) step).a;
                } else {
                    result = a2_2.h(step);
                }
            }
            return result;
        } catch (Throwable e) {
            // This also catches the throw of y_2.a above and rethrows it without wrapping.
            throw rethrowUnchecked(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }
}
