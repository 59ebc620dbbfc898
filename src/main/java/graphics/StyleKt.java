/*
 * Defines 29 int codes, 0 through 28, each passed through intToMode, which returns it unchanged.
 * Only code 3 is read, as the value of getDefault and the companion's getDefault. AndroidPaint
 * uses that value to initialize its filterQuality field.
 */
package graphics;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StyleKt {
    public static final Companion Companion = new Companion(null);
    /**
     * Static initializers run in declaration order, which here follows the names as strings rather
     * than numerically; since intToMode has no side effects, the order does not matter.
     */
    private static final int mode0 = intToMode(0);
    private static final int mode1 = intToMode(1);
    private static final int mode10 = intToMode(10);
    private static final int mode11 = intToMode(11);
    private static final int mode12 = intToMode(12);
    private static final int mode13 = intToMode(13);
    private static final int mode14 = intToMode(14);
    private static final int mode15 = intToMode(15);
    private static final int mode16 = intToMode(16);
    private static final int mode17 = intToMode(17);
    private static final int mode18 = intToMode(18);
    private static final int mode19 = intToMode(19);
    private static final int mode2 = intToMode(2);
    private static final int mode20 = intToMode(20);
    private static final int mode21 = intToMode(21);
    private static final int mode22 = intToMode(22);
    private static final int mode23 = intToMode(23);
    private static final int mode24 = intToMode(24);
    private static final int mode25 = intToMode(25);
    private static final int mode26 = intToMode(26);
    private static final int mode27 = intToMode(27);
    private static final int mode28 = intToMode(28);
    private static final int mode3 = intToMode(3);
    private static final int mode4 = intToMode(4);
    private static final int mode5 = intToMode(5);
    private static final int mode6 = intToMode(6);
    private static final int mode7 = intToMode(7);
    private static final int mode8 = intToMode(8);
    private static final int mode9 = intToMode(9);

    /**
     * Returns 3. The companion accessor reads the same field, so changing the default needs only
     * one edit here.
     */
    public static final int getDefault() {
        return mode3;
    }

    public static int intToMode(int value) {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final int getDefault() {
            return StyleKt.getDefault();
        }
    }
}
