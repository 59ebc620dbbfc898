/*
 * Starts a suspendable block, and if starting throws, resumeFailure reports the failure to the
 * completion and then rethrows it. startCoroutineCancellable and startCoroutineWith differ in how
 * they prepare the block (s4.b_2.b alone, or s4.b_2.a with a receiver first) and in which g_2
 * method receives it. startCoroutineWithDefaults only chooses the onCancellation argument before
 * delegating.
 */
package coroutine.start;

import kotlinx.coroutines.internal.g_2;

import n4.o_2;
import n4.p_2;
import n4.w_2;

import r4.d_2;

import z4.l_2;

public final class CoroutineStarter {

    public static final void startCoroutineCancellable(d_2<? super w_2> start, d_2<?> completion) {
        try {
            d_2 startWrapped = s4.b_2.b(start);
            g_2.c(startWrapped, o_2.a(w_2.a), null, 2, null);
        } catch (Throwable e) {
            resumeFailure(completion, e);
        }
    }

    public static final <R, T> void startCoroutineWith(z4.p_2<? super R, ? super d_2<? super T>, ?> start,
                                                   R receiver,
                                                   d_2<? super T> completion,
                                                   l_2<? super Throwable, w_2> onCancellation) {
        try {
            d_2 block = s4.b_2.b(s4.b_2.a(start, receiver, completion));
            g_2.b(block, o_2.a(w_2.a), onCancellation);
        } catch (Throwable e) {
            resumeFailure(completion, e);
        }
    }

    public static void startCoroutineWithDefaults(z4.p_2 start,
                                                         Object receiver,
                                                         d_2 completion,
                                                         l_2 onCancellation,
                                                         int mask,
                                                         Object ignore) {
        // Bit 4 of mask drops the handler: mask 4 or 6 passes null, while mask 0 or 3 passes
        // onCancellation through.
        startCoroutineWith(start, receiver, completion,
                (mask & 4) != 0 ? null : onCancellation);
    }

    /**
     * Casting to the type parameter lets a checked Throwable leave a method that has no throws
     * clause for it; callers write "throw rethrowUnchecked(e)" only so the compiler sees the path
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    private static final void resumeFailure(d_2<?> completion, Throwable e) {
        try {
            completion.l(o_2.a(p_2.a(e)));
            // Rethrowing after completion.l lands in the catch below, so the caller always gets an
            // exception: e itself, or whatever completion.l threw.
            throw e;
        } catch (Throwable e2) {
            throw rethrowUnchecked(e2);
        }
    }
}
