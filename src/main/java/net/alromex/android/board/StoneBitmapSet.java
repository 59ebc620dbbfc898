/*
 * Caches stone bitmaps for each pixel size. obtain reads the stone drawable ids from the Board
 * styled attributes, falling back to bundled drawables. getInstance returns a shared set from a
 * static map of soft references, so a set the garbage collector clears is rebuilt on the next
 * request. Each set is itself a map from a color code to its decoded bitmap: getStone decodes on
 * first request and caches the result, and withSize switches to the set for another size with the
 * same ids. All cache access synchronizes on the static instances map.
 */
package net.alromex.android.board;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import net.alromex.hactarLite.R;

/**
 * A utility class used to manage board stone bitmaps.
 */


public class StoneBitmapSet extends HashMap<Integer, Bitmap> {
    /**
     * Shared sets keyed by drawable ids and size; soft references let the garbage collector
     * reclaim sets under memory pressure.
     */
    private final static HashMap<String, SoftReference<StoneBitmapSet>> instances = new HashMap<>();
    private int size;
    private int blackStoneId;
    private int whiteStoneId;
    private int shadowStoneId;
    private int blackSadStoneId;
    private int whiteSadStoneId;

    private StoneBitmapSet(int blackStoneId, int whiteStoneId,
                           int shadowStoneId, int blackSadStoneId, int whiteSadStoneId,
                           int size) {
        this.size = size;
        this.blackStoneId = blackStoneId;
        this.whiteStoneId = whiteStoneId;
        this.shadowStoneId = shadowStoneId;
        this.blackSadStoneId = blackSadStoneId;
        this.whiteSadStoneId = whiteSadStoneId;
    }

    /**
     * Obtain a stone bitmap set.
     */
    private static StoneBitmapSet getInstance(int blackStoneId, int whiteStoneId,
                                              int shadowStoneId,
                                              int blackSadStoneId, int whiteSadStoneId,
                                              int size) {
        synchronized (instances) {
            // The key holds the black, white and shadow ids and the size, but not the sad-stone
            // ids. Requests that differ only in sad ids get whichever set was created first. Ids
            // 10, 20 and 30 at size 48 give the key "10_20 30 48".
            String key = blackStoneId + "_" + whiteStoneId + " " + shadowStoneId + " " + size;
            StoneBitmapSet stones = null;
            SoftReference<StoneBitmapSet> r = instances.get(key);
            // A cleared reference returns null, so a fresh set is created and replaces the stale
            // entry.
            if (r != null) {
                stones = r.get();
            }
            if (stones == null) {
                stones = new StoneBitmapSet(blackStoneId, whiteStoneId, shadowStoneId, blackSadStoneId, whiteSadStoneId, size);
                instances.put(key, new SoftReference<>(stones));
            }
            return stones;
        }
    }


    public static StoneBitmapSet obtain(Context context, AttributeSet attrs, int size) {
        // The TypedArray is recycled in finally, so it is released even if reading an id throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Board);
        try {
            int blackStoneId;
            int whiteStoneId;
            int shadowStoneId;
            int blackSadStoneId;
            int whiteSadStoneId;
            // Each id falls back to the bundled drawable when the attribute is not set.
            blackStoneId = a.getResourceId(1, R.drawable.black_stone);
            whiteStoneId = a.getResourceId(13, R.drawable.white_stone);
            shadowStoneId = a.getResourceId(10, R.drawable.shadow_stone);
            blackSadStoneId = a.getResourceId(2, R.drawable.black_stone_sad);
            whiteSadStoneId = a.getResourceId(14, R.drawable.white_stone_sad);
            return getInstance(blackStoneId, whiteStoneId, shadowStoneId,
                    blackSadStoneId, whiteSadStoneId, size);
        } finally {
            a.recycle();
        }

    }


    // Subsample by powers of two while the width stays above minSize, then scale the rest with a matrix.
    private static Bitmap decodeScaledBitmap(Resources resources, int resId, int minSize) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass decodes bounds only, reading the image width without allocating pixels.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, opt);
        // Example: width 200 with minSize 48. Halving 200 gives 100, which is above 48, so scale
        // is 2. Halving 100 gives 50, still above 48, so scale is 4. Halving 50 gives 25, so the
        // loop stops at width 50, and the matrix factor is 48/50 = 0.96.
        int scale = 1;
        int width = opt.outWidth;
        while ((width / 2) > minSize) {
            scale = 2 * scale;
            width = width / 2;
        }
        float scaleFactor = (float) minSize / width;
        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        opt.inSampleSize = scale;
        // Turning off density scaling means only the sample size and the matrix change the
        // bitmap's size.
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeResource(resources, resId, opt);
        try {
            Matrix m = new Matrix();
            m.postScale(scaleFactor, scaleFactor);
            // createBitmap can return the source bitmap itself, so the source is recycled only
            // when a new bitmap was made. If createBitmap throws IllegalArgumentException, the
            // method returns null.
            Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (scaledBitmap != b)
                b.recycle();
            return scaledBitmap;
        } catch (IllegalArgumentException e) {
            // the scaled bitmap could not be created
            return null;
        }
    }

    public Bitmap getStone(Context context, int color) {
        synchronized (instances) {
            // Locks the static map rather than this set, so all sets share one lock.
            Bitmap image = get(color);
            if (image == null) {
                Resources resources = context.getResources();
                int resId = 0;
                // Codes 1, 2, 513, 514 and 256 select the black, white, black sad, white sad and
                // shadow drawables. Any other code leaves resId at 0 and returns null.
                switch (color) {
                    case 1:
                        resId = blackStoneId;
                        break;
                    case 2:
                        resId = whiteStoneId;
                        break;
                    case 513:
                        resId = blackSadStoneId;
                        break;
                    case 514:
                        resId = whiteSadStoneId;
                        break;
                    case 256:
                        resId = shadowStoneId;
                        break;
                }
                if (resId != 0) {
                    image = decodeStone(resources, resId, color);
                    // A null result is not cached, so the next request tries decoding again.
                    if (image != null)
                        put(color, image);
                }
            }
            return image;
        }
    }

    /**
     * Return a stone bitmap set for the given size (pixels). If the current size is
     * the same, this instance is returned. If not, a set is obtained from the static
     * instance map. Bitmaps of that set are decoded when requested through
     * {@link #getStone(Context context, int color)}.
     */
    public StoneBitmapSet withSize(int size) {
        // An equal size returns this set without touching the static map.
        if (size == this.size)
            return this;
        return getInstance(blackStoneId, whiteStoneId, shadowStoneId, blackSadStoneId, whiteSadStoneId, size);
    }

    /**
     * Decode a stone of a given color as a bitmap.
     */

    public Bitmap decodeStone(Resources resources, int resId, int color) {
        int factor = 1;
        // Shadows are decoded at twice the set size; a size of 40 gives an 80-pixel shadow.
        if (color == 256)
            factor = 2;
        return decodeScaledBitmap(resources, resId, factor * size);
    }

    public int getSize() {
        return size;
    }
}
