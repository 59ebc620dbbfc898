/*
 * Three ways to treat the diagrams already in a game: keep, remove or update them.
 */
package net.alromex.sgf.editing.printPrep;

/**
 * Handling of diagrams (start figures) already in the game.
 */
public enum OldDiagrams {
	KEEP, REMOVE, UPDATE
}
