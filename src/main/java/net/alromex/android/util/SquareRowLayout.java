/*
 * Same square-cell layout as SquareColumnLayout, with columnMode cleared in the constructor so
 * visible children sit in one row.
 */
package net.alromex.android.util;

import android.content.Context;
import android.util.AttributeSet;

public class SquareRowLayout extends SquareColumnLayout {

    public SquareRowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }    
    public SquareRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        columnMode = false;
    }
}
