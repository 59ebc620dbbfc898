/*
 * Cancellation handler that, when invoked with any cause, ignores the cause and calls a() on the
 * handle it was built with.
 */
package app.continuation;

final class DisposeOnCancel extends l_2 {
    private final y0_2 handle;

    public DisposeOnCancel(y0_2 handle) {
        this.handle = handle;
    }

    @Override
    public void a(Throwable cause) {
        this.handle.a();
    }

    // Function entry point; forwards the cause to a(Throwable).
    @Override
    public Object p(Object obj) {
        a((Throwable) obj);
        return n4.w_2.a;
    }

    @Override
    public String toString() {
        return "DisposeOnCancel[" + this.handle + ']';
    }
}
