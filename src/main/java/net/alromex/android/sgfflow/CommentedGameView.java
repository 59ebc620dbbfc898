package net.alromex.android.sgfflow;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.print.Page;
import app.print.Rect2;

import net.alromex.android.AlroMex;
import net.alromex.android.util.ScrollViewCustom;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.view.GameCursor;

import widget.ChildLayoutParams;

import net.alromex.hactarLite.R;

/**
 * Draws one page of a comment tree layout, made of text blocks and diagram drawables, and opens
 * links tapped in the text.
 */
public class CommentedGameView extends ViewGroup {
	
	
	
	/**
	 * Model object that stores the comment tree of text
	 * and diagrams and how they are laid out.
	 */
	protected CommentTreeLayout layoutModel;
	
	
	/**
	 * Cursor pointing to the game currently being displayed.
	 */
	protected GameCursor cursor;
	
	
	/**
	 * Index of the layout page of the model that is drawn
	 * and checked for touches.
	 */
	protected int nodeIndex = 0;
	
	
	/**
	 * Paint object used for normal diagram rendering.
	 */
	protected final TextPaint textPaint;
	
	
	/**
	 * Paint object used for header rendering.
	 */
	protected final TextPaint headerPaint;
	

	/**
	 * Multiplier of number of pixels per point.
	 */
	protected float density;
	
	
	/**
	 * Text layout that got pressed, kept while the touch
	 * stays over it so that a link can be opened on ACTION_UP.
	 */
	protected StaticLayout pressedLayout;


	/**
	 * Sets the fragment manager to which this view belongs.
	 * 
	 * @param man the manager to attach to
	 */
	public void attachToFragment(FragmentManager man) {
		FragmentTransaction trans = man.beginTransaction();
		layoutModel.rebuildFragments(man, trans);
		// Commits the transaction once the model has filled it.
		trans.commitAllowingStateLoss();
	}



	/**
	 * Sets the cursor pointing to the game to display
	 * and creates a new layout model for it.
	 * 
	 * @param cursor
	 *           cursor to set
	 * @param game
	 *           game displayed by the cursor
	 */
	public void setCursorAndGame(GameCursor cursor,
	                          Game game)
	{
		this.cursor = cursor;
		// A fresh model is built on every call, and any previous layout is dropped.
		layoutModel = new CommentTreeLayout(this);
		layoutModel.addGame(null, cursor,
				               game,
				               null,
				               true, true);
	}

		


	/**
	 * Takes the action of clicking the given URL by launching
	 * an intent for the appropriate program.
	 * 
	 * @param clickLink span being activated
	 */
	protected void openLink(URLSpan clickLink) {
        String ref = clickLink.getURL();
        // Only http and https links open an activity. The prefix check needs just one slash.
        if (ref.startsWith("http:/")
        		    || ref.startsWith("https:/"))
        {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(ref));
        	try {
        	    // Throws when no activity handles the URI; the exception is caught so a tap cannot
        	    // crash the view.
        	    getContext().startActivity(intent);
        	} catch (RuntimeException ex) {
        		// no app available for handling that
                AlroMex.reportException(ex);
        	}
        } else if (ref.startsWith("@")) {
        	// links starting with '@' are not handled
        }
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn while the page index is past the laid-out pages, for example before the
		// first measure.
		if (layoutModel == null || nodeIndex >= layoutModel.getLayoutCount()) {
			return;
		}

		Page currLayout = layoutModel.getLayoutAt(nodeIndex);
		ArrayList<Object> items = currLayout.getItems();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			Rect2 bounds = currLayout.getRect(item);
			if (item instanceof StaticLayout) {
				StaticLayout text = (StaticLayout) item;
				// Items sit at page coordinates. Translating there and back lets each item draw at
				// its own origin without saving canvas state.
				canvas.translate(bounds.getColumn(),
						         bounds.getRow());
				text.draw(canvas);
				canvas.translate(-bounds.getColumn(),
	                             -bounds.getRow());

			} else if (item instanceof Drawable) {
				Drawable diagram = (Drawable) item;
				// Bounds give only the size, since the origin comes from the translation. A
				// 200×150 item at (10, 40) gets bounds (0, 0, 200, 150) drawn at (10, 40).
				diagram.setBounds(0, 0, bounds.getColumnSpan(),
												bounds.getRowSpan());
				canvas.translate(bounds.getColumn(),
						                 bounds.getRow());
				diagram.draw(canvas);
				canvas.translate(-bounds.getColumn(),
						                -bounds.getRow());
			}
		}
	}
	

	@Override
	protected void onLayout(boolean changed,
			                int left, int top,
			                int right, int bottom)
	{
		if (layoutModel == null) {
			return;
		}
		
		// The given edges are not used; the model places the diagrams itself.
		layoutModel.layoutDiagrams();
     }
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			                 int heightMeasureSpec)
	{
		
		int hSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int vSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int vSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// With no limit from the parent, 32767 pixels is used as the size.
		if (hSpecMode == MeasureSpec.UNSPECIFIED) {
			// the scroller is not limiting horizontal size
			hSpecSize = 32767;
		}
		if (vSpecMode == MeasureSpec.UNSPECIFIED) {
			vSpecSize = 32767;
		}

		
		// maximum bounds, limited by an enclosing
		// ScrollViewCustom if there is one
		int hmax;
		int vmax;
		if (getParent() instanceof ScrollViewCustom) {
			ScrollViewCustom scroll =
					          (ScrollViewCustom) getParent();
			// The scroll view's size caps the bound only when it is positive. A spec of 32767 and
			// a scroll width of 1080 give an hmax of 1080.
			hmax = View.MeasureSpec.getSize(scroll.getHSpec());
			hmax = hmax > 0 ? Math.min(hSpecSize, hmax)
			                : hSpecSize;
			vmax = View.MeasureSpec.getSize(scroll.getHSpec());
			vmax = vmax > 0 ? Math.min(vSpecSize, vmax)
			                : vSpecSize;
		} else {
			hmax = hSpecSize;
			vmax = vSpecSize;
		}
		
		// Padding is subtracted: 1080 wide with 16 px on each side leaves 1048.
		int hAvailSize = hSpecSize - (getPaddingLeft()
		                                    + getPaddingRight());
		int vAvailSize = vSpecSize - (getPaddingTop()
		                                   + getPaddingBottom());

		int vPageSize = vAvailSize;
		// The model returns the laid-out page height; without a model, the available height is
		// used.
		if (layoutModel != null) {
			// create layout for all the text in the diagram	
			vPageSize = layoutModel.layoutTree(hAvailSize, vAvailSize,
  			                                   hmax, vmax);
		}
		
		// set it to the height of our diagram
		setMeasuredDimension(Math.max(hAvailSize, getSuggestedMinimumWidth()),
							 Math.max(vPageSize, getSuggestedMinimumHeight()));
		
	}


	/**
	 * Constructs the view with the given context and attributes.
	 *
	 * @param context   context to build view under
	 * @param attrs     attributes of view
	 */
	public CommentedGameView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	/**
	 * Constructs the view with the given context and attributes,
	 * setting up the text and header paints from them.
	 * 
	 * @param context   context to build view under
	 * @param attrs     attributes of view
	 * @param defStyle  style to apply
	 */
	public CommentedGameView(Context context,
			                   AttributeSet attrs,
			                   int defStyle) {
		
		super(context, attrs, defStyle);
		
		// ViewGroups skip onDraw by default, and this turns drawing back on.
		setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;

        
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        TypedArray a =
        		context.obtainStyledAttributes(attrs,
        				                       R.styleable.CommentedGameView,
                                               defStyle, 0);
        try {
        	final int n = a.getIndexCount();
            for (int i=0; i<n;  i++) {
            	int attr = a.getIndex(i);
            	// getIndex yields a position in R.styleable.CommentedGameView, so the table entry is
            	// compared to the platform attribute id.
            	if (R.styleable.CommentedGameView[attr] ==
            			            android.R.attr.textColor)
            	{
            		textPaint.setColor(a.getColor(attr, textPaint.getColor()));		
            	} else if (R.styleable.CommentedGameView[attr] ==
            			           android.R.attr.textSize)
            	{
            		textPaint.setTextSize(
            				       a.getDimensionPixelSize(attr, (int) textPaint.getTextSize()));
            	}
            }
            
            // create the header based on these settings
        	headerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        	applyPaintStyle(headerPaint,
        			        textPaint.getTypeface(),
        			        Typeface.BOLD);
        	headerPaint.setColor(textPaint.getColor());
        	// The header defaults to 1.4 times the text size, rounded up: 31 px text gives 43.4,
        	// so 44 px.
        	headerPaint.setTextSize((int)Math.ceil(textPaint.getTextSize() * 1.4));
            
            // This second pass runs after the header defaults, so header attributes present in the
            // set override them.
            for (int i=0; i<n;  i++) {
            	int attr = a.getIndex(i);
            	if (attr == R_color) {
            		headerPaint.setColor(a.getColor(attr,
	        			                    	                textPaint.getColor()));		
            	} else if (attr == R_size) {
            		headerPaint.setTextSize(
	         		                         a.getDimensionPixelSize(attr,
		                                               (int) headerPaint.getTextSize()));
            	}
            }
            
        } finally {
                // The TypedArray must be recycled, even when reading an attribute throws.
                a.recycle();
        }
        
        // Being clickable makes super.onTouchEvent consume ACTION_DOWN, so the rest of the
        // gesture, including ACTION_UP where links open, arrives here.
        setClickable(true);
    }
		
	
	/**
	 * Applies the given style to this paint object, faking
	 * bold and italic where the typeface does not provide them.
	 * 
	 * @param paint     paint object to configure
	 * @param typeface  base typeface (or null for the default)
	 * @param style     style code to apply (or 0 to clear)
	 */
	private void applyPaintStyle(TextPaint paint,
			                     Typeface typeface,
			                     int style)
	{
		if (style > 0) {
			if (typeface == null) {
				typeface = Typeface.defaultFromStyle(style);
			} else {
				typeface = Typeface.create(typeface, style);
			}
			setPaintTypeface(paint, typeface);
			// now set any attribute that has to be faked
			int fakes = style &
                     ~(typeface != null ? typeface.getStyle()
                    		            : 0);

	        paint.setFakeBoldText((fakes & Typeface.BOLD) != 0);
	        paint.setTextSkewX((fakes & Typeface.ITALIC) != 0 ? -0.25f : 0);

		} else {
                // Style 0 clears any simulated bold or skew left by an earlier call.
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
			    setPaintTypeface(paint, typeface);
		}
    }
	

	@Override
	protected ChildLayoutParams generateDefaultLayoutParams() {
	    	return new ChildLayoutParams(
	    			                      ViewGroup.LayoutParams.WRAP_CONTENT,
	    			                      ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ChildLayoutParams generateLayoutParams(AttributeSet attrs) {
	    	return new ChildLayoutParams(
	    			                    ViewGroup.LayoutParams.WRAP_CONTENT,
	    			                    ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ChildLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
	    	return new ChildLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
	    	return p instanceof ChildLayoutParams;
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
	        // Only this view's own state is saved and restored, never its children's.
	        dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
	        dispatchThawSelfOnly(container);
	}

	
	/**
	 * Returns the cursor of this view.
	 */
	public GameCursor getCursor() {
		return cursor;
	}
	
	
	/**
	 * Returns the value the layout model holds for the
	 * given node.
	 * 
	 * @param fit node to look up
	 * @return    value from the layout model
	 */
	double getNodeHeight(Node fit) {
		return layoutModel.getNodeValue(fit);
	}
	
	
	/**
	 * Returns the node the layout model associates with
	 * the given value.
	 * 
	 * @param y value on which to find node
	 * @return  associated node for that value
	 */
	Node getNode(int y) {
		return layoutModel.findNodeAtValue(y);
	}


	/**
	 * Sets the header text size in scaled pixels.
	 * 
	 * @param size size to set
	 */
	public void setHeaderTextSize(float size) {
		setPaintTextSizeUnit(headerPaint, TypedValue.COMPLEX_UNIT_SP, size);
	}


	/**
	 * Sets the normal text size in scaled pixels.
	 * 
	 * @param size size to set
	 */
	public void setTextSize(float size) {
		setPaintTextSizeUnit(textPaint, TypedValue.COMPLEX_UNIT_SP, size);
	}


	/**
	 * Sets the typeface of the normal text.
	 * 
	 * @param typeface typeface to set
	 */
	public void setTypeface(Typeface typeface) {
		setPaintTypeface(textPaint, typeface);
	}


	@Override
	public boolean shouldDelayChildPressedState() {
	        // Returning false means press feedback on children is not postponed.
	        return false;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event == null) {
			return false;
		}

		int actionCode = event.getActionMasked();
		float atX = event.getX();
		float atY = event.getY();
		
		if (actionCode == MotionEvent.ACTION_CANCEL) {
			
			// A cancelled gesture drops the press, so no link opens.
			pressedLayout = null;
			
		} else if (actionCode == MotionEvent.ACTION_DOWN) {
			
			// A new gesture picks the text block under the finger. Later events keep it only while
			// the touch stays inside its bounds.
			pressedLayout = findLayoutAt(atX, atY);		    
		}
		
		if (pressedLayout != null) {

			Rect2 bounds = getBoundsOf(pressedLayout);
			if (bounds == null) {
				// cannot find them anymore; assume view changed
				pressedLayout = null;
			} else {
				// The comparisons are strict, so a point exactly on an edge counts as outside.
				boolean overTarget =
			   	bounds.getBottom() > atY
			   	   && bounds.getTop() < atY
				   && bounds.getRight() > atX
				   && bounds.getLeft() < atX;
			    
				if (!overTarget) {
					pressedLayout = null;
				} else if (actionCode == MotionEvent.ACTION_UP) {
					URLSpan clickLink =
						               findLinkAt(pressedLayout,
						            		      bounds,
						            		      atX, atY);
					if (clickLink != null) {
						openLink(clickLink);
					}
					// The press ends on ACTION_UP whether or not a link was hit.
					pressedLayout = null;
				}
			}
		}
		// Stays true while a text block is pressed, so the gesture keeps coming to this view.
		return super.onTouchEvent(event) || pressedLayout != null;
	}
	
	
	/**
	 * Returns the text layout element, if any, at a given position
	 * in the bounds of the current diagram.
	 * 
	 * @param x  horizontal screen coordinate in pixels of point
	 * @param y  vertical screen coordinate in pixels of point
	 * @return   text layout element at that position (or null)
	 */
	private StaticLayout findLayoutAt(float x, float y) {
		
		if (layoutModel == null) {
			return null;
		}
		if (layoutModel.getLayoutCount() <= nodeIndex) {
			return null;
		}

		Page currLayout = layoutModel.getLayoutAt(nodeIndex);
		ArrayList<Object> items = currLayout.getItems();
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			Rect2 bounds = currLayout.getRect(item);
			if (!(item instanceof StaticLayout)) {
				continue;
			}
			boolean overTarget = bounds.getBottom() > y
					&& bounds.getTop() < y
					&& bounds.getRight() > x
					&& bounds.getLeft() < x;
			if (overTarget) {
				return (StaticLayout) item;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the link in a given text layout element, if any,
	 * at a given position in the bounds of the current diagram.
	 * 
	 * @param link layout to find link for at this position
	 * @param inBounds bounds of given layout in view coordinates
	 * @param x  horizontal screen coordinate in pixels of point
	 * @param y  vertical screen coordinate in pixels of point
	 * @return   link at that position (or null)
	 */
	private URLSpan findLinkAt(StaticLayout link,
			                   Rect2 inBounds,
			                   float x, float y)
	{
		// Converts to coordinates local to the text block, matching the translation used in
		// onDraw.
		int atX = (int)(x - inBounds.getLeft());
		int atY = (int)(y - inBounds.getTop());
		
		int line = link.getLineForVertical(atY);
		int offset = link.getOffsetForHorizontal(line, atX);
		
		// The text must be Spannable for this cast. When spans overlap at the offset, the first
		// one returned wins.
		URLSpan[] links =
		      ((Spannable) link.getText())
		         .getSpans(offset, offset+1, URLSpan.class);
		if (links.length > 0) {
			return links[0];
		}
		return null;
	}
	
	
	/**
	 * Returns the layout coordinates of the given item
	 * on the current layout page.
	 * 
	 * @param item  item to look up
	 * @return      its coordinates (or null if there is no current page)
	 */
	private Rect2 getBoundsOf(Object item) {
		
		// Null when the page index is past the laid-out pages; onTouchEvent then treats the view
		// as changed.
		if (layoutModel.getLayoutCount() <= nodeIndex) {
			return null;
		}
		Page currLayout = layoutModel.getLayoutAt(nodeIndex);
		return currLayout.getRect(item);
	}
	
	
	/**
	 * Sets the text size of the given paint and requests a
	 * new layout and drawing if the size is different;
	 * otherwise this does nothing.
	 * 
	 * @param size font size for paint to set
	 */
	private void setPaintTextSize(TextPaint paint,
			                       float size)
	{
		// Exact float comparison: an equal size skips the new layout pass.
		if (size != paint.getTextSize()) {
			// has changed, so we have to recalculate
	        // everything
	        paint.setTextSize(size);
			requestLayout();
			invalidate();
		}
	}
	
	
	/**
	 * Sets the text size of the given paint, interpreting
	 * the size in the given unit.
	 * 
	 * @param unit constant indicating the meaning of the
	 *         size specification
	 * @param size  font size for paint to set in the given unit
	 */
	private void setPaintTextSizeUnit(TextPaint paint,
			                            int unit,
			                            float size)
	{
		Context context = getContext();
	    // Falls back to system display metrics when there is no context.
	    Resources r = context == null ? Resources.getSystem()
	                                  : context.getResources();
	    // In sp, 14 at a scaled density of 2.0 gives 28 pixels.
	    setPaintTextSize(paint, TypedValue.applyDimension(
    		                        		          unit,
    		                        		          size,
    		                        		          r.getDisplayMetrics()));
		
	}
	
	
	
	/**
	 * Sets the typeface of the given paint and requests a
	 * new layout and drawing if it is different; otherwise
	 * this does nothing.
	 * 
	 * @param paint    paint to configure
	 * @param typeface typeface to set
	 */
	private void setPaintTypeface(TextPaint paint,
			                        Typeface typeface)
	{
		// Compares references, so an equal but distinct Typeface object still causes a relayout.
		if (paint.getTypeface() != typeface) {
			paint.setTypeface(typeface);
			requestLayout();
			invalidate();
		}
	}
	


	// integer attribute index data

    static int R_color = 2;    // index of color entry to headerPaint
    static int R_size = 3;     // index of size entry of headerPaint

}
