/*
 * Holds the process-wide SGF reading and printing preferences: character set handling, variation
 * style, the CGoban 2 circle preference, the property names to ignore or not print, and a default
 * diagram figure. One shared object is created lazily by getSGFSettings. loadOptions fills every
 * field from a SettingStorage, using the current value as the fallback for each key. saveOptions
 * writes the same keys back, so a save followed by a load returns the same values. The figure's
 * own options live under the "diagram" sub-storage.
 */
package net.alromex.sgf;

import java.util.HashSet;
import java.util.Set;

import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.view.DiagramElements;

public class SGFSettings {
    /**
     * Ignore circles only in games written by Cgoban2.
     */
    public static final int CGOBAN2_CIRCLE_WHEN_CGOBAN = 1;

    /**
     * Always ignore Cgoban2 circles.
     */
    public static final int CGOBAN2_CIRCLE_ALWAYS = 2;

    /**
     * Never ignore Cgoban2 circles.
     */
    public static final int CGOBAN2_CIRCLE_NONE = 0;

	/**
	 * Shared object: created on the first getSGFSettings call and returned by every later call.
	 */
	private static SGFSettings instance;

	private int variationStyle = 2;

	/**
	 * One of the CGOBAN2_CIRCLE_* values; SGFConfig starts from the same ALWAYS default.
	 */
	private int ignoreCGobanCircle = CGOBAN2_CIRCLE_ALWAYS;

	private String characterSet = "UTF-8";

	private boolean autoCharacterSet = true;

	private boolean forceCharacterSet = true;

	private boolean avoidText = false;

	/**
	 * Property names to ignore.
	 */
	private Set<String> ignorePropertySet = createEmptySet();

	/**
	 * Default property names to ignore.
	 */
	private Set<String> defaultIgnoreProperties = createEmptySet();

	/**
	 * Property names not to print.
	 */
	private Set<String> noPrintPropertySet = createDefaultNoPrintSet();

	/**
	 * Default property names not to print.
	 */
	private Set<String> defaultNoPrintProperties =
		createDefaultNoPrintSet();

	private ValueFigure defaultFigure;

	private SGFSettings() {
		// Hidden constructor for Singleton
	}

	/**
	 * Each call builds a new set, so noPrintPropertySet and defaultNoPrintProperties are separate
	 * objects and clearing the first in loadOptions leaves the defaults intact.
	 */
	private Set<String> createDefaultNoPrintSet() {
		HashSet<String> defaultProps = new HashSet<String>();
		defaultProps.add("GWRIEL");
		defaultProps.add("GWRIGI");
		defaultProps.add("GWRICI");
		defaultProps.add("GWRIEC");
		defaultProps.add("GWRVER");
		defaultProps.add("GWRIMEX");
		defaultProps.add("GWRILID");
		defaultProps.add("GWRIMEX");
		defaultProps.add("GWRITSU");
		defaultProps.add("GWRIEVA");
		defaultProps.add("GWRIMEV");
		defaultProps.add("GWRINEV");
		return defaultProps;
	}

	public static SGFSettings getSGFSettings() {
		if (instance == null) {
			instance = new SGFSettings();
		}
		return instance;
	}

	/**
	 * The figure is built on first use and then shared by loadOptions, saveOptions and the copy
	 * methods.
	 */
	public ValueFigure getDefaultFigure() {
		if (defaultFigure == null) {
			defaultFigure = new ValueFigure(true);
		}
		return defaultFigure;
	}

	/**
	 * A key missing from storage keeps the field's current value, so a partly filled storage
	 * changes only the keys it holds.
	 */
	public void loadOptions(SettingStorage storage) {
		characterSet = storage.getString("charsetNew", characterSet);
		forceCharacterSet = storage.isBoolean("charsetForce",
			forceCharacterSet);
		autoCharacterSet = storage.isBoolean("autocharset",
			autoCharacterSet);

		avoidText = storage.isBoolean("avoidText", avoidText);

		variationStyle = storage.getInteger("property.st", variationStyle);

		ignoreCGobanCircle = storage.getInteger(
			"ignoreCgobanCircle", ignoreCGobanCircle);

		// The sets are cleared and refilled rather than replaced, so references earlier handed out
		// by the set getters see the loaded names. With no stored list, the set falls back to the
		// default set.
		ignorePropertySet.clear();
		ignorePropertySet.addAll(storage.getWordList(
			"property.ignore", defaultIgnoreProperties));

		noPrintPropertySet.clear();
		noPrintPropertySet.addAll(storage.getWordList(
			"property.noprint", defaultNoPrintProperties));

		// Load defaults
		getDefaultFigure().loadOptions(storage.getSubStorage("diagram"));
	}

	/**
	 * Uses exactly the keys that loadOptions reads, so saved settings load back unchanged.
	 */
	public void saveOptions(SettingStorage storage) {
		storage.setString("charsetNew", characterSet);
		storage.setBoolean("charsetForce", forceCharacterSet);
		storage.setBoolean("autocharset", autoCharacterSet);

		storage.setBoolean("avoidText", avoidText);

		storage.setInteger("property.st", variationStyle);

		storage.setInteger("ignoreCgobanCircle", ignoreCGobanCircle);

		storage.setWordList("property.ignore", ignorePropertySet);
		storage.setWordList("property.noprint", noPrintPropertySet);

		// Save defaults
		getDefaultFigure().saveOptions(storage.getSubStorage("diagram"));
	}

	private Set<String> createEmptySet() {
		return new HashSet<String>();
	}

	public String getCharacterSet() {
		return characterSet;
	}

	/**
	 * Returns a clone, so a caller can change its figure without changing the shared default.
	 */
	public ValueFigure getDefaultFigureCopy() {
		return (ValueFigure) getDefaultFigure().clone();
	}

	public DiagramElements getDefaultFigureElementsCopy() {
		return (DiagramElements) getDefaultFigure().getElements().clone();
	}

	/**
	 * Returns a new object with only the field initial values: nothing loaded from storage and not
	 * the shared instance.
	 */
	public SGFSettings getDefaultSettings() {
		return new SGFSettings();
	}

	/**
	 * Get general setting for Cgoban2 interpretation.
	 *
	 * @return The Cgoban2 circle preference
	 */
	public int getIgnoreCGobanCircle() {
		return ignoreCGobanCircle;
	}

	/**
	 * The live set is returned, so a caller's changes apply at once and are written by the next
	 * saveOptions.
	 */
	public Set<String> getIgnorePropertySet() {
		return ignorePropertySet;
	}

	public Set<String> getNoPrintPropertySet() {
		return noPrintPropertySet;
	}

	public int getVariationStyle() {
		return variationStyle;
	}

	public boolean isAutoCharacterSet() {
		return autoCharacterSet;
	}

	public boolean isAvoidText() {
		return avoidText;
	}

	public boolean isForceCharacterSet() {
		return forceCharacterSet;
	}

	public void setAutoCharacterSet(boolean autoCharacterSet) {
		this.autoCharacterSet = autoCharacterSet;
	}

	public void setAvoidText(boolean avoidText) {
		this.avoidText = avoidText;
	}

	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}

	public void setForceCharacterSet(boolean forceCharacterSet) {
		this.forceCharacterSet = forceCharacterSet;
	}

	public void setIgnoreCGobanCircle(int ignoreCircle) {
		this.ignoreCGobanCircle = ignoreCircle;
	}

	public void setVariationStyle(int variationStyle) {
		this.variationStyle = variationStyle;
	}
}
