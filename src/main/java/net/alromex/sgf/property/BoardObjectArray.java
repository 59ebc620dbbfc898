/*
 * A ParentArray of board objects that keeps each element's family-value link in step with the
 * array's parent. Retained elements point at the parent, released ones are cleared, and copied
 * elements are clones with no link.
 */
package net.alromex.sgf.property;

import java.util.Collection;

import net.alromex.sgf.BoardObject;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.util.ParentArray;

public class BoardObjectArray<T extends BoardObject> extends ParentArray<T> {

	
	
	public BoardObjectArray() {
	}

	
	@Override
	protected T copyElement(T el) {
		if (el == null) return null;
		@SuppressWarnings("unchecked")
		T o = (T)el.clone();
		o.setFamilyValue(null);
		return o;
	}


	public BoardObjectArray(int initialSize) {
		super(initialSize);
	}


	public BoardObjectArray(Collection<T> col) {
		super(col);
	}

	
	@Override
	public void setParent(Object parent) {
		// The parent must be a FamilyValue; any other object throws ClassCastException here.
		super.setParent((FamilyValue)parent);
	}


	@Override
	protected void releaseElement(T el) {
		if (el == null) return;
		el.setFamilyValue(null);
	}


	@Override
	protected void retainElement(T el) {
		if (el == null) return;
		el.setFamilyValue((FamilyValue)getParent());
	}

}
