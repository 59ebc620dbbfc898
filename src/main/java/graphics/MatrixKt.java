/*
 * Reads the nine values of an android Matrix into the first nine slots of the array, then
 * rearranges them in place into a 16-entry layout. For example the source values at 0, 1 and 3 end
 * up at 0, 4 and 1, while slot 10 gets 1 and slot 2 gets 0.
 */
package graphics;

import android.graphics.Matrix;

import kotlin.jvm.internal.Intrinsics;

public final class MatrixKt {
    public static final void setFromMatrix(float[] values, Matrix matrix) {
        Intrinsics.checkNotNullParameter(values, "$this$setFrom");
        Intrinsics.checkNotNullParameter(matrix, "matrix");
        // The array needs at least 16 entries; getValues fills only slots 0 to 8, and all nine are
        // copied into locals first because the later writes overwrite them.
        matrix.getValues(values);
        float scaleX = values[0];
        float scaleY = values[1];
        float skewX = values[2];
        float skewY = values[3];
        float scaleX2 = values[4];
        float scaleY2 = values[5];
        float persp0 = values[6];
        float persp1 = values[7];
        float persp2 = values[8];
        values[0] = scaleX;
        values[1] = skewY;
        values[2] = 0.0f;
        values[3] = persp0;
        values[4] = scaleY;
        values[5] = scaleX2;
        values[6] = 0.0f;
        values[7] = persp1;
        values[8] = 0.0f;
        values[9] = 0.0f;
        values[10] = 1.0f;
        values[11] = 0.0f;
        values[12] = skewX;
        values[13] = scaleY2;
        values[14] = 0.0f;
        values[15] = persp2;
    }
}
