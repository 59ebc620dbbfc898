/*
 * Immutable shadow description holding a packed color, a packed offset and a blur radius.
 * Equality, hashing and the string form are delegated to the color and offset helpers.
 */
package graphics;

import geometry.OffsetUtil;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Shadow {
    public static final Companion Companion = new Companion(null);
    /**
     * Mask 7 sets all three default bits, so the zero arguments are ignored and Zero gets the
     * default color, zero offset and zero blur.
     */
    private static final Shadow Zero = new Shadow(0L, 0L, 0.0f, 7, null);
    private final float blurRadius;
    private final long color;
    private final long offset;

    private Shadow(long color, long offset, float blurRadius) {
        this.color = color;
        this.offset = offset;
        this.blurRadius = blurRadius;
    }

    public Shadow(long color, long offset, float blurRadius, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Each mask bit replaces one argument with its default: bit 1 the color 4278190080L passed
        // through ColorKt.Color, bit 2 the zero offset, bit 4 a blur of 0.
        this((mask & 1) != 0 ? ColorKt.Color(4278190080L) : color, (mask & 2) != 0 ? OffsetUtil.Companion.getZero() : offset, (mask & 4) != 0 ? 0.0f : blurRadius, null);
    }

    public Shadow(long color, long offset, float blurRadius, DefaultConstructorMarker defaultConstructorMarker) {
        this(color, offset, blurRadius);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Shadow)) {
            return false;
        }
        Shadow shadow = (Shadow) other;
        // Color and offset compare through their helpers, while the blur radius uses plain float
        // ==.
        return ColorUtils.equalsColor(getColor(), shadow.getColor()) && OffsetUtil.equalsOffset(getOffset(), shadow.getOffset()) && this.blurRadius == shadow.blurRadius;
    }

    public final float getBlurRadius() {
        return this.blurRadius;
    }

    public final long getColor() {
        return this.color;
    }

    public final long getOffset() {
        return this.offset;
    }

    @Override
    public int hashCode() {
        // Combines the color hash, the offset hash and the blur radius bits with multiplier 31.
        return (((ColorUtils.hashColor(getColor()) * 31) + OffsetUtil.hashOffset(getOffset())) * 31) + Float.floatToIntBits(this.blurRadius);
    }

    @Override
    public String toString() {
        return "Shadow(color=" + ColorUtils.toStringColor(getColor()) + ", offset=" + OffsetUtil.toStringOffset(getOffset()) + ", blurRadius=" + this.blurRadius + ')';
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
