/*
 * Two display flags that are read when board references are turned into text.
 */
package net.alromex.sgf.view;

/**
 * Display options used when formatting board references as text.
 */
public interface BoardViewOptions {

	boolean isCoordinateJapanese();

	boolean isCombineKo();

}
