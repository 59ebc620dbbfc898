/*
 * Inserts a reorder or in-order barrier into a Canvas. On API 29 and up it delegates to
 * CanvasBarrierApi29. Below that it looks up Canvas's hidden insertReorderBarrier and
 * insertInorderBarrier methods through reflection once, caches them in static fields, and invokes
 * the one the boolean selects. If a method was not found, the call does nothing.
 */
package graphics;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public final class CanvasBarrier {
    public static final CanvasBarrier INSTANCE = new CanvasBarrier();
    private static Method inorderBarrierMethod;
    private static Method reorderBarrierMethod;
    /**
     * Set after the first lookup attempt whether or not it succeeded, so a failed lookup is not
     * retried on later calls.
     */
    private static boolean reflectionInitialized;

    private CanvasBarrier() {
    }

    @SuppressLint({"SoonBlockedPrivateApi"})
    public final void setZOrderBarrier(Canvas canvas, boolean insertReorderBarrier) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        if (Build.VERSION.SDK_INT >= 29) {
            CanvasBarrierApi29.INSTANCE.setZOrderBarrier(canvas, insertReorderBarrier);
        } else {
            if (!reflectionInitialized) {
                try {
                    // Only API 28 takes this path; lower levels call getDeclaredMethod on Canvas
                    // directly in the else branch.
                    if (Build.VERSION.SDK_INT == 28) {
                        // Look the hidden methods up through reflection on getDeclaredMethod itself.
                        Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", new Class[]{String.class, new Class[0].getClass()});
                        reorderBarrierMethod = (Method) getDeclaredMethod.invoke(Canvas.class, new Object[]{"insertReorderBarrier", new Class[0]});
                        inorderBarrierMethod = (Method) getDeclaredMethod.invoke(Canvas.class, new Object[]{"insertInorderBarrier", new Class[0]});
                    } else {
                        reorderBarrierMethod = Canvas.class.getDeclaredMethod("insertReorderBarrier", new Class[0]);
                        inorderBarrierMethod = Canvas.class.getDeclaredMethod("insertInorderBarrier", new Class[0]);
                    }
                    Method reorderMethod = reorderBarrierMethod;
                    if (reorderMethod != null) {
                        reorderMethod.setAccessible(true);
                    }
                    Method inorderMethod = inorderBarrierMethod;
                    if (inorderMethod != null) {
                        inorderMethod.setAccessible(true);
                    }
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
                }
                reflectionInitialized = true;
            }
            // Exactly one of the two cached methods runs per call; a null cache entry or an
            // invocation failure leaves the canvas unchanged.
            try {
                if (insertReorderBarrier) {
                    Method reorderMethod = reorderBarrierMethod;
                    if (reorderMethod != null) {
                        Intrinsics.checkNotNull(reorderMethod);
                        reorderMethod.invoke(canvas, new Object[0]);
                    }
                }
                if (!insertReorderBarrier) {
                    Method inorderMethod = inorderBarrierMethod;
                    if (inorderMethod != null) {
                        Intrinsics.checkNotNull(inorderMethod);
                        inorderMethod.invoke(canvas, new Object[0]);
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }
}
