/*
 * Holds the display flags for a diagram (title, coordinates, exceptions, hcPoints, move range),
 * built with defaults for screen or print and stored in settings under a caller-given key prefix.
 */
package net.alromex.sgf.view;

import java.io.Serializable;

import net.alromex.sgf.SettingStorage;

public class DiagramElements implements Cloneable, Serializable {
	public static final int ELEMENT_SCREEN = 0;
	public static final int ELEMENT_PRINT_DEF = 1;
	public static final int ELEMENT_COUNT = 2;
	/**
	 * Indexed by the element type, so getName works only for types 0 and 1 and throws for any
	 * other value.
	 */
	private static final String[] names = { "Screen", "Print" };
	private boolean title = false;
	private boolean coordinates = true;
	private boolean exceptions = true;
	private boolean hcPoints = true;
	private boolean addMoveRange = false;
	private int initialType;

	public DiagramElements(int type) {
		this.initialType = type;
		// Print defaults turn coordinates off; every other flag keeps the same default for both
		// types.
		if (type == ELEMENT_PRINT_DEF) {
			coordinates = false;
		}
	}
	/**
	 * Two instances are equal only when the type and all five flags match; hashCode folds the same
	 * six values.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof DiagramElements)) {
			return false;
		}
		DiagramElements de = (DiagramElements) obj;
		return (de.initialType == initialType
			&& de.addMoveRange == addMoveRange
			&& de.coordinates == coordinates
			&& de.exceptions == exceptions
			&& de.hcPoints == hcPoints
			&& de.title == title);
	}
	public int hashCode() {
		// Starts from a base plus the type, then multiplies by 43 and adds 0 or 1 for each flag in
		// turn.
		int r = 32895 + initialType;
		r = r * 43 + (title ? 1 : 0);
		r = r * 43 + (coordinates ? 1 : 0);
		r = r * 43 + (exceptions ? 1 : 0);
		r = r * 43 + (hcPoints ? 1 : 0);
		r = r * 43 + (addMoveRange ? 1 : 0);
		return r;
	}
	/**
	 * Each key is read with the current value as its default, so a missing key keeps the
	 * constructor default; the type itself is neither loaded nor saved.
	 */
	public void loadElements(String prefix, SettingStorage mgr) {
		title = mgr.isBoolean(prefix + ".title", title);
		coordinates = mgr.isBoolean(prefix + ".coordinates", coordinates);
		exceptions = mgr.isBoolean(prefix + ".exceptions", exceptions);
		hcPoints = mgr.isBoolean(prefix + ".hcPoints", hcPoints);
		addMoveRange = mgr.isBoolean(prefix + ".addmoverange", addMoveRange);
	}
	public void saveElements(String prefix, SettingStorage mgr) {
		mgr.setBoolean(prefix + ".title", title);
		mgr.setBoolean(prefix + ".coordinates", coordinates);
		mgr.setBoolean(prefix + ".exceptions", exceptions);
		mgr.setBoolean(prefix + ".hcPoints", hcPoints);
		mgr.setBoolean(prefix + ".addmoverange", addMoveRange);
	}
	/**
	 * A shallow copy is enough because every field is a primitive.
	 */
	public Object clone() {
		try {
			return (DiagramElements) super.clone();
		}
		catch (CloneNotSupportedException e) {
			return null;
		}
	}
	public int getInitialType() {
		return initialType;
	}
	public String getName() {
		return names[initialType];
	}
	public boolean isAddMoveRange() {
		return addMoveRange;
	}
	public boolean isCoordinates() {
		return coordinates;
	}
	public boolean isExceptions() {
		return exceptions;
	}
	public boolean isHcPoints() {
		return hcPoints;
	}
	public boolean isTitle() {
		return title;
	}
	public void setAddMoveRange(boolean addMoveRange) {
		this.addMoveRange = addMoveRange;
	}
	public void setCoordinates(boolean coordinates) {
		this.coordinates = coordinates;
	}
	public void setExceptions(boolean exceptions) {
		this.exceptions = exceptions;
	}
	public void setHcPoints(boolean hcPoints) {
		this.hcPoints = hcPoints;
	}
	public void setTitle(boolean title) {
		this.title = title;
	}
}
