/*
 * Helpers for two floats packed into one long: x sits in the high 32 bits and y in the low 32,
 * each as raw float bits. Center packs 0.5 and 0.5.
 */
package graphics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FloatCompanionObject;

public final class OffsetKt {
    public static final Companion Companion = new Companion(null);
    private static final long center = OffsetPacking.pack(0.5f, 0.5f);

    public static final long getCenter() {
        return center;
    }

    public static long fromPacked(long packed) {
        return packed;
    }

    public static final float getX(long packed) {
        FloatCompanionObject floatCompanion = FloatCompanionObject.INSTANCE;
        // Shifting by 32 and casting to int keeps the top half, e.g. 0x3F000000_00000000 gives
        // 0.5f.
        return Float.intBitsToFloat((int) (packed >> 32));
    }

    public static final float getY(long packed) {
        FloatCompanionObject floatCompanion = FloatCompanionObject.INSTANCE;
        // The mask keeps the low 32 bits, which the cast then reads as float bits.
        return Float.intBitsToFloat((int) (packed & 4294967295L));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final long getCenter() {
            return OffsetKt.getCenter();
        }
    }
}
