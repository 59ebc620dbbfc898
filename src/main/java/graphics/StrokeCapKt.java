/*
 * Two int codes used as clip operations: getDifference yields 0 and getIntersect yields 1.
 * intToValue returns its argument unchanged and isSameValue compares with ==, so any int is
 * accepted without a range check.
 */
package graphics;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StrokeCapKt {
    public static final Companion Companion = new Companion(null);
    private static final int first = intToValue(0);
    private static final int second = intToValue(1);

    public static final int getFirst() {
        return first;
    }

    public static final int getSecond() {
        return second;
    }

    public static int intToValue(int value) {
        return value;
    }

    public static final boolean isSameValue(int value, int other) {
        return value == other;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final int getDifference() {
            return StrokeCapKt.getFirst();
        }

        public final int getIntersect() {
            return StrokeCapKt.getSecond();
        }
    }
}
