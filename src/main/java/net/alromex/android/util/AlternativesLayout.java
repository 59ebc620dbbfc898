/*
 * Lays child views out in rows stacked upward from the bottom edge, using the first of several
 * preferred arrangements that fits. An attribute string is parsed into alternatives, each a list
 * of rows mapping child indices to rule strings. onMeasure tries each alternative through
 * calculateRows, stores the winner in calc and re-measures its children exactly. onLayout reads
 * calc, so it relies on onMeasure having run first. It hides children left out of the chosen rows
 * and spaces the rest by weighted gaps.
 */
package net.alromex.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;


import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.Data;

import net.alromex.hactarLite.R;

public class AlternativesLayout extends ViewGroup {

    @Data
    private static class LayoutCalc {
        private final List<LinkedHashMap<Integer, String>> rows;
        private final int h;
        private final int w;
    }

    /**
     * Alternatives in preference order; the default puts child 0 alone in one row with an empty
     * rule.
     */
    private List<List<LinkedHashMap<Integer, String>>> alternatives = parseAlternatives("0=");
    private LayoutCalc calc;

    /**
     * Alternatives are separated by '|', rows by ';' and entries by ','; each entry is
     * 'childIndex=rule', and a missing rule becomes empty. For example "0,1;2|0;1;2" gives two
     * alternatives, the first with rows {0,1} and {2}. A repeated index in a row keeps its first
     * position but takes the later rule, and an empty or non-numeric index makes parseInt throw
     * NumberFormatException.
     */
    protected static List<List<LinkedHashMap<Integer, String>>> parseAlternatives(String s) {
        List<List<LinkedHashMap<Integer, String>>> ret = new ArrayList<>();
        for (String u : s.split("\\|")) {
            List<LinkedHashMap<Integer, String>> r = new ArrayList<>();
            for (String k : u.split("\\;")) {
                LinkedHashMap<Integer, String> row = new LinkedHashMap<>();
                for (String h : k.split("\\,")) {
                    String[] g = h.split("\\=", 2);
                    if (g.length >= 1 && g.length <= 2) {
                        row.put(Integer.parseInt(g[0]), g.length == 1 ? "" : g[1]);
                    }
                }
                if (row.size() > 0) {
                    r.add(row);
                }
            }
            if (r.size() > 0) {
                ret.add(r);
            }
        }
        return ret;
    }

    /**
     * Returns null when a child would overflow width or height, unless lastResort is set or it is
     * the very first child; then that child is still kept and its row ends there. Indices past the
     * child count are skipped. Example: width 100 and a row {0,1} with widths 60 and 50; 60+50=110
     * exceeds 100, so a non-final alternative gives null.
     */
    private LayoutCalc calculateRows(List<LinkedHashMap<Integer, String>> rows, int width, int height, boolean lastResort) {
        if (getChildCount() == 0) {
            return new LayoutCalc(new ArrayList<>(), 0, 0);
        }
        List<LinkedHashMap<Integer, String>> nrows = new ArrayList<>();
        int th = 0, tw = 0;
        for (int indRows = 0; indRows < rows.size(); indRows++) {
            LinkedHashMap<Integer, String> row = rows.get(indRows);
            List<Integer> lInd = new ArrayList<>(row.keySet());
            LinkedHashMap<Integer, String> nrow = new LinkedHashMap<>();
            int rh = 0, rw = 0;
            boolean quit = false;
            for (int indRow = 0; !quit && indRow < lInd.size(); indRow++) {
                int ind = lInd.get(indRow);
                if (ind < getChildCount()) {
                    String rule = row.get(ind);
                    View chld = getChildAt(ind);
                    int childHeight = chld.getMeasuredHeight();
                    int childWidth = chld.getMeasuredWidth();
                    // Wf claims the whole width, so such a child fits only as the first in its
                    // row.
                    if (rule.contains("Wf")) {
                        childWidth = width;
                    }
                    // Hf claims the height left below the earlier rows, with a floor of 60 pixels.
                    if (rule.contains("Hf")) {
                        childHeight = height - th;
                        if (childHeight < 60) {
                            childHeight = 60;
                        }
                    }
                    if (th + childHeight > height || rw + childWidth > width) {
                        if (lastResort || indRows == 0 && indRow == 0) {
                            quit = true;
                        } else {
                            return null;
                        }
                    }
                    rh = Math.max(rh, childHeight);
                    nrow.put(ind, rule);
                    rw += childWidth;
                    tw = Math.max(tw, rw);
                }
            }
            if (nrow.size() > 0) {
                nrows.add(nrow);
            }
            th += rh;
            // Once the height is filled, the remaining rows are dropped, not rejected.
            if (th >= height) {
                break;
            }
        }
        return new LayoutCalc(nrows, th, tw);
    }

    public AlternativesLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the digits right after the first occurrence of after: an absent marker gives
     * defaultValue and a marker with no digits gives mult, so "Ml20" yields 20 and "Ml" yields 50
     * when mult is 50.
     */
    int parseNumberAfter(String str, String after, int defaultValue, int mult) {
        int ret = 0;
        int ind = str.indexOf(after);
        if (ind < 0) {
            return defaultValue;
        }
        boolean def = true;
        for (int i = ind + after.length(); i < str.length() && Character.isDigit(str.charAt(i)); i++) {
            ret = ret * 10 + str.charAt(i) - '0';
            def = false;
        }
        return def ? mult : ret;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cc = getChildCount();
        int th = 0;
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < cc; i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
        // Rows go from the bottom edge upward, each as tall as its tallest child, and within a row
        // the children run from the right edge leftward in key order.
        for (LinkedHashMap<Integer, String> r_ : calc.getRows()) {
            int rh=0;
            int tw = 0;
            int tp = 0;
            int po = 0;
            for (Integer i : r_.keySet()) {
                View c = getChildAt(i);
                c.setVisibility(View.VISIBLE);
                rh = Math.max(rh, c.getMeasuredHeight());
                tw += c.getMeasuredWidth();
                // The last child whose rule carries Ml or Mr sets that weight for the row.
                tp = parseNumberAfter(r_.get(i), "Ml", tp, 50);
                po = parseNumberAfter(r_.get(i), "Mr", po, 50);
            }
            if (r_.size() > 0) {
                // Spare width is shared by weight: the Mr weight on the right, 100 per gap between
                // children, and the Ml weight left over on the left. Example: width 300 with two
                // 100-wide children and no markers gives gEx 100 and gP 100, so the children sit
                // at 200..300 and 0..100. One 100-wide child with rule "MlMr" gets left 100 and is
                // centred.
                int gEx = Math.max(0, width - tw);
                int gP = Math.max(1, tp + po + 100 * (r_.size() - 1));
                int left = gEx * po / gP;
                for (Integer i : r_.keySet()) {
                    View c = getChildAt(i);
                    int w = c.getMeasuredWidth();
                    int h = c.getMeasuredHeight();
                    c.layout(
                            width - left - w, height - th - h,
                            width - left, height - th
                    );
                    if (r_.size() > 1) {
                        left += w + gEx * 100 / gP;
                    }
                }
            }
            th += rh;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cc = getChildCount();
        int maxWid = MeasureSpec.makeMeasureSpec(widthMeasureSpec + 2, MeasureSpec.AT_MOST);
        int maxHei = MeasureSpec.makeMeasureSpec(heightMeasureSpec + 2, MeasureSpec.AT_MOST);
        for (int i = 0; i < cc; i++) { // get maximum widths
            getChildAt(i).measure(maxWid, maxHei);
        }
        calc = calculateRows(
                alternatives.get(alternatives.size() - 1),
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec), true);
        setMeasuredDimension(
                resolveSize(MeasureSpec.getSize(calc.getW()), widthMeasureSpec),
                resolveSize(calc.getH(), heightMeasureSpec));
        // real
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        calc = null;
        // Only non-final alternatives can yield null, so the last one always sets calc.
        for (int i = 0; i < alternatives.size(); i++) {
            List<LinkedHashMap<Integer, String>> alt = alternatives.get(i);
            if ((calc = calculateRows(alt, width, height, i == alternatives.size() - 1)) != null) {
                break;
            }
        }
        setMeasuredDimension(
                resolveSize(MeasureSpec.getSize(calc.getW()), widthMeasureSpec),
                resolveSize(calc.getH(), heightMeasureSpec));
        // Chosen children are re-measured exactly so that Wf and Hf children stretch. Each row's
        // height comes from sizes measured before that row is re-measured, and Hf has no 60-pixel
        // floor here.
        int th = 0;
        for (LinkedHashMap<Integer, String> row : calc.getRows()) {
            int rh = 0;
            for (Integer ind : row.keySet()) {
                rh = Math.max(rh, getChildAt(ind).getMeasuredHeight());
            }
            for (Integer ind : row.keySet()) {
                String rule = row.get(ind);
                View chld = getChildAt(ind);
                int cw = rule.contains("Wf") ? width : chld.getMeasuredWidth();
                int ch = rule.contains("Hf") ? height - th : chld.getMeasuredHeight();
                chld.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));

            }
            th += rh;
        }
    }

    public AlternativesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The first attribute of the styleable holds the alternatives string; without it the
        // default layout stays.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AlternativesLayout);
        try {
            if (array != null) {
                String altsStr = array.getString(0);
                if (altsStr != null) {
                    alternatives = parseAlternatives(altsStr);
                }
            }
        } finally {
            array.recycle();
        }
    }

}
