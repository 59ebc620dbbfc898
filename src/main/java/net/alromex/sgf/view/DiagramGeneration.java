/*
 * Bundles the switches that steer diagram generation, deriving them from one of three types (game,
 * preview, print) and persisting only the type and the count of numbered stones.
 */
package net.alromex.sgf.view;

import net.alromex.sgf.SettingStorage;

public class DiagramGeneration implements Cloneable {
	/**
	 * The values are ordered so that checks with >= 1 cover both preview and print, and >= 2
	 * covers print alone.
	 */
	public static final int DIAGRAM_GEN_PRINT = 2;
	public static final int DIAGRAM_GEN_PRINT_PREVIEW = 1;
	public static final int DIAGRAM_GEN_GAME = 0;
	public static final int DIAGRAM_GEN_COUNT = 3;
	/**
	 * Indexed by type, so getName throws for any type outside 0 to 2.
	 */
	private static final String[] names = { "Game", "Preview", "Print" };
	
	private int initialType = DIAGRAM_GEN_GAME;
	private boolean printGeneration = false;
	
	private int showLastNumbers  = 0;
	private boolean collectComment = false;
	private int scaleNumberModulus = 100;
	private boolean collectMarking = false;
	private boolean allowHide = false;
	private boolean allowBounds = false;
	private boolean scaleNumbersDefault = false;
	private boolean moveAnalysis = false;
	
	public DiagramGeneration(int type) {
		applyType(type);
	}
	
	/**
	 * Overwrites every derived flag except scaleNumberModulus; for preview (1) this gives scaled
	 * numbers by default, no numbered last stones, no bounds, no comment collection, marking
	 * collection, hiding, print generation and no move analysis.
	 */
	private void applyType(int type) {
		this.initialType = type;
		scaleNumbersDefault = (type == DIAGRAM_GEN_GAME) ? false : true;
		showLastNumbers = (type == DIAGRAM_GEN_GAME) ? 1 : 0;
		allowBounds = (type >= DIAGRAM_GEN_PRINT_PREVIEW) ? false : true;
		collectComment = (type >= DIAGRAM_GEN_PRINT) ? true : false;
		collectMarking = (type >= DIAGRAM_GEN_PRINT_PREVIEW) ? true : false;
		allowHide =  (type >= DIAGRAM_GEN_PRINT_PREVIEW) ? true : false;
		printGeneration =  (type >= DIAGRAM_GEN_PRINT_PREVIEW) ? true : false;
		moveAnalysis = (type == DIAGRAM_GEN_GAME) ? true : false;
	}
	
	public void loadElements(String prefix, SettingStorage mgr) {
		// A missing key yields -1 and leaves the current settings alone; a stored type is applied
		// first because applyType would otherwise overwrite the loaded count of numbered stones.
		int type = mgr.getInteger(prefix + ".type", -1);
		if (type >= 0) {
			applyType(type);
		}
		showLastNumbers = mgr.getInteger(prefix + ".numberedstones", showLastNumbers);
	}

	/**
	 * Only the type and the number count are written, so values changed through the other setters
	 * are lost on the next load.
	 */
	public void saveElements(String prefix, SettingStorage mgr) {
		mgr.setInteger(prefix + ".type", initialType);
		mgr.setInteger(prefix + ".numberedstones", showLastNumbers);
	}
	public Object clone() {
		try {
			return super.clone();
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
	public int getScaleNumberModulus() {
		return scaleNumberModulus;
	}
	public int getShowLastNumbers() {
		return showLastNumbers;
	}
	public boolean isAllowBounds() {
		return allowBounds;
	}
	public boolean isAllowHide() {
		return allowHide;
	}
	public boolean isCollectComment() {
		return collectComment;
	}
	public boolean isCollectMarking() {
		return collectMarking;
	}
	public boolean isMoveAnalysis() {
		return moveAnalysis;
	}
	public boolean isPrintGeneration() {
		return printGeneration;
	}
	public boolean isScaleNumbersDefault() {
		return scaleNumbersDefault;
	}
	public void setAllowBounds(boolean allowBounds) {
		this.allowBounds = allowBounds;
	}
	public void setAllowHide(boolean allowHide) {
		this.allowHide = allowHide;
	}
	public void setCollectComment(boolean collectComment) {
		this.collectComment = collectComment;
	}
	public void setCollectMarking(boolean collectMarking) {
		this.collectMarking = collectMarking;
	}
	public void setMoveAnalysis(boolean moveAnalysis) {
		this.moveAnalysis = moveAnalysis;
	}
	public void setPrintGeneration(boolean printGeneration) {
		this.printGeneration = printGeneration;
	}
	public void setScaleNumberModulus(int scaleNumberModulus) {
		this.scaleNumberModulus = scaleNumberModulus;
	}
	public void setScaleNumbersDefault(boolean scaleNumbersDefault) {
		this.scaleNumbersDefault = scaleNumbersDefault;
	}
	public void setShowLastNumbers(int showLastNumbers) {
		this.showLastNumbers = showLastNumbers;
	}
}
