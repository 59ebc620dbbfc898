/*
 * Pairs a result value with a cancellation callback; equality, hashing and the string form all use
 * both fields.
 */
package app.continuation;

public final class CompletedWithCancellation {
    public final Object result;
    public final z4.l_2<Throwable, n4.w_2> onCancellation;

    public CompletedWithCancellation(Object obj, z4.l_2<? super Throwable, n4.w_2> callback) {
        this.result = obj;
        // The unchecked cast only narrows the declared type; erasure means no runtime check.
        this.onCancellation = (z4.l_2<Throwable, n4.w_2>) callback;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompletedWithCancellation)) {
            return false;
        }
        CompletedWithCancellation other = (CompletedWithCancellation) obj;
        if (!a5.m_2.a(this.result, other.result) || !a5.m_2.a(this.onCancellation, other.onCancellation)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Object obj = this.result;
        // A null result counts as 0, while onCancellation must be non-null; e.g. hashes 2 and 5
        // give 67.
        return ((obj == null ? 0 : obj.hashCode()) * 31) + this.onCancellation.hashCode();
    }

    @Override
    public String toString() {
        return "CompletedWithCancellation(result=" + this.result + ", onCancellation=" + this.onCancellation + ')';
    }
}
