/*
 * Holds a failure cause and a handled flag kept as a volatile int, which a field updater flips
 * from 0 to 1 atomically.
 */
package app.continuation;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class CompletedExceptionally {
    private static final AtomicIntegerFieldUpdater handledUpdater = AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally.class, "_handled");
    public final Throwable cause;
    private volatile int _handled;

    public CompletedExceptionally(Throwable cause, boolean handled) {
        this.cause = cause;
        this._handled = handled ? 1 : 0;
    }

    // Default-argument constructor: bit 2 of the mask selects handled = false.
    public CompletedExceptionally(Throwable cause, boolean handled, int mask, a5.g_2 marker) {
        // Mask 2 forces false; mask 0 keeps the passed value.
        this(cause, (mask & 2) != 0 ? false : handled);
    }

    public final boolean isHandled() {
        return this._handled != 0;
    }

    public final boolean makeHandled() {
        // Only the first successful swap returns true; later calls return false.
        return handledUpdater.compareAndSet(this, 0, 1);
    }

    @Override
    public String toString() {
        return n0_2.a(this) + '[' + this.cause + ']';
    }
}
