/*
 * Arranges visible children left to right and wraps to a new row when the next child would cross
 * the right padding, with horizontal and vertical spacing read from XML attributes. onMeasure
 * measures each child and sums row heights with a wrap rule, and onLayout repeats that rule,
 * collecting each row into a SparseArray keyed by row index before layoutRow positions it. The two
 * wrap checks must stay alike or rows are sized differently from how they are placed.
 */
package net.alromex.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.alromex.hactarLite.R;


public class FlowViewLayout extends ViewGroup {
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

	public FlowViewLayout(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public FlowViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context,attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a= context.obtainStyledAttributes(attrs, R.styleable.FlowViewLayout);
		final int N= a.getIndexCount();
		for (int i=0; i< N; i++) {
			int attr= a.getIndex(i);
			switch (attr) {
			// getIndex returns positions within R.styleable.FlowViewLayout, so these cases must follow that
			// array's order.
			case 0: // horizontal spacing
				horizontalSpacing= a.getDimensionPixelSize(attr, 0);
				break;
			case 1: // vertical spacing
				verticalSpacing= a.getDimensionPixelSize(attr, 0);
				break;
			}
		}
		
		
		a.recycle();
	}


	/**
	 * Places a row's children in ascending key order, because SparseArray values iterate by sorted
	 * key. With positive total weight each child grows by weight*excess/totalWeight, e.g. excess
	 * 60 with weights 1 and 2 adds 20 and 40 pixels. Without weights, the first child with RIGHT
	 * horizontal gravity shifts itself and every later child right by the whole excess.
	 */
	private void layoutRow(SparseArray<View> row, int w, int rowY, int rowHeight) {
		ArrayList<View> children= new ArrayList<>();
		for (int i=0; i< row.size(); i++) {
			children.add(row.valueAt(i));
		}
		int x= getPaddingLeft();
		int totalW=0;
		float totalW2= 0;
		for (View ch : children) {
			LinearLayout.LayoutParams p= (LinearLayout.LayoutParams)ch.getLayoutParams();
			totalW+= ch.getMeasuredWidth();
			totalW2+= p.weight;
		}
		int excessW= w- getPaddingLeft()- getPaddingRight()- totalW- horizontalSpacing*(children.size()-1);
		for (View ch : children) {
			int chW,chH;
			LinearLayout.LayoutParams p= (LinearLayout.LayoutParams)ch.getLayoutParams();
			chW= ch.getMeasuredWidth();
			chH= ch.getMeasuredHeight();
			if (totalW2>0) {
				chW+= p.weight* excessW/totalW2;
			} else {
				//  distribute excess space
				if (excessW>0 && (p.gravity&Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.RIGHT) {
					x+= excessW;
					excessW=0;
				}
			}
			ch.layout(x, rowY, x+chW, rowY+chH);
			x+= chW+horizontalSpacing;
		}
	}

	@Override
	protected FlowLayoutParams generateDefaultLayoutParams() {
		return new FlowLayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected FlowLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new FlowLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Children failing this check are converted through
		// generateLayoutParams(ViewGroup.LayoutParams), which keeps the FlowLayoutParams casts in
		// onLayout valid.
		return p instanceof FlowLayoutParams;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x= getPaddingLeft();
		int y= getPaddingTop();
		int w= r-l;
		SparseArray<View> row= new SparseArray<>();
		int rowHeight= 0;
		int rowIdx= 0;
		for (int i=0; i< getChildCount(); i++) {
			View ch= getChildAt(i);
			FlowLayoutParams p= (FlowLayoutParams)ch.getLayoutParams();
			if (ch.getVisibility()== GONE) continue;
			int chW= ch.getMeasuredWidth();
			int chH= ch.getMeasuredHeight();
			// rowHeight>0 means the row already holds a child, so an over-wide child still starts
			// a row of its own. E.g. width 300, paddings 10, spacing 8, children 120 wide: the
			// second ends at x=266, so a third needs 266+120+10=396>300 and wraps.
			if (rowHeight>0 && x+chW+getPaddingRight()>w) {
				layoutRow(row,w,y,rowHeight);
				row.clear();
				x= getPaddingLeft();
				y+= verticalSpacing+rowHeight;
				rowHeight= 0;
			}
			rowHeight= Math.max(chH, rowHeight);
			// explicit row index orders the child within its row
			final int ridx;
			// An explicit index moves the implicit counter past it, so later unindexed children
			// sort after it; the counter is not reset per row. A child whose key matches an
			// earlier one in the same row replaces it in the SparseArray.
			if (p.getRowIndex()>=0) {
				ridx= p.getRowIndex();
				rowIdx= Math.max(ridx, rowIdx)+1;
			} else {
				ridx= rowIdx++;
			}
			row.put(ridx, ch);
			x+= chW+horizontalSpacing;
		}
		if (row.size()>0) {
			layoutRow(row, w, y, rowHeight);
		}
	}

	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		int x= getPaddingLeft();
		int y=getPaddingTop();
		// resolveSize yields the spec size when EXACTLY, the smaller of 50 and the spec size when
		// AT_MOST, and 50 when UNSPECIFIED.
		int w= resolveSize(50, wMeasureSpec);
		int h=0;
		int rowHeight=0;
		for (int i=0; i< getChildCount(); i++) {
			View ch= getChildAt(i);
			if (ch.getVisibility()== GONE) continue;
			ch.measure(getChildMeasureSpec(wMeasureSpec,0,ch.getLayoutParams().width), 
					getChildMeasureSpec(hMeasureSpec,0,ch.getLayoutParams().height));
			int cw= ch.getMeasuredWidth();
			int ch_h= ch.getMeasuredHeight();
			// Mirrors the wrap rule in onLayout; a wrapped row's height starts at this child's
			// height.
			if (rowHeight>0 && x+cw+getPaddingRight()>w) {
				x= getPaddingLeft();
				y+= verticalSpacing+rowHeight;
				rowHeight= ch_h;
			} else {
				rowHeight= Math.max(ch_h, rowHeight);
			}
			x+= cw+horizontalSpacing;
		}
		// Total height is the top of the last row plus its height plus bottom padding.
		h= y+rowHeight;
		h+= getPaddingBottom();

		setMeasuredDimension(w, resolveSize(h, hMeasureSpec));

	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new FlowLayoutParams(getContext(),attrs);
	}

	/**
	 * Extends LinearLayout.LayoutParams so the weight and gravity used by layoutRow come from the
	 * usual layout attributes; rowIndex -1 means no explicit position.
	 */
	public static class FlowLayoutParams extends LinearLayout.LayoutParams {
		public int rowIndex = -1;


		public FlowLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			TypedArray a= c.obtainStyledAttributes(attrs, R.styleable.FlowViewLayout_LayoutParams);
			// Reads the first attribute of the FlowViewLayout_LayoutParams styleable, falling back
			// to -1 when it is unset.
			rowIndex= a.getInt(0, -1);
			a.recycle();
		}
		public FlowLayoutParams(int w, int h) {
			super(w, h);
		}
		public FlowLayoutParams(ViewGroup.LayoutParams src) {
			super(src);
			// Only another FlowLayoutParams carries a row index; any other source leaves it at -1.
			if (src instanceof FlowViewLayout.FlowLayoutParams) {
				rowIndex= (((FlowLayoutParams)src).rowIndex);
			}
		}
		
		public int getRowIndex() {
			return rowIndex;
		}
	}
	
	

}
