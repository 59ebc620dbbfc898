/*
 * The two kinds of game that print preparation distinguishes: a game or a problem.
 */
package net.alromex.sgf.editing.printPrep;

/**
 * Kind of game being prepared for printing.
 */
public enum GameType {
	GAME, PROBLEM
}
