/*
 * Serves as the catch-all family for SGF properties that no other family defines, keeping their
 * data as ValueUnknown.
 */
package net.alromex.sgf.property;

import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.GenericProperty;

public class FamilyUnknown extends FamilyDef {
	static FamilyUnknown unknownInstance = new FamilyUnknown();



	/**
	 * Returns the property already defined for sgfId, or else creates an Unknown for it, adds it
	 * with addProp and returns that, so the result is never null.
	 */
	public GenericProperty getProperty(String sgfId) {
		GenericProperty prop = super.getProperty(sgfId);
		if(prop != null) {
			return prop;
		}
		Unknown prop2 = new Unknown(sgfId);
		addProp(prop2);
		return prop2;
	}

	protected FamilyUnknown() {
	}

	public static FamilyUnknown getFamilyUnknown() {
		return unknownInstance;
	}

	@Override
	public Class<ValueUnknown> getDataClass() {
		return ValueUnknown.class;
	}

	@Override
	public FamilyValue getNewValue() {
		return new ValueUnknown();
	}
}
