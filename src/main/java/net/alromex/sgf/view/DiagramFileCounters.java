/*
 * Counts diagram nodes across a sequence of games, where each game's start numbers continue from
 * the previous game's totals.
 */
package net.alromex.sgf.view;

import net.alromex.sgf.Game;

public class DiagramFileCounters {
	protected Game game;
	protected int gameNro;
	protected int mainStart = 0;
	protected int varStart = 0;
	/**
	 * Leaves the game unset, so the total getters can only be used after a game is assigned.
	 */
	protected DiagramFileCounters () {
	}
	public void resetAll() {
		gameNro = 0;
		mainStart = 0;
		varStart = 0;
	}
	/**
	 * For example, a previous game with mainStart 5 and 3 main diagram nodes gives this game
	 * mainStart 8 and the next game number.
	 */
	public DiagramFileCounters(DiagramFileCounters prev, Game game) {
		this.game = game;
		if (prev != null) {
			gameNro = prev.gameNro + 1;
			mainStart = prev.getMainTotal();
			varStart = prev.getVarTotal();
		}
	}
	public int getGameNro() {
		return gameNro;
	}
	public int getMainStart() {
		return mainStart;
	}
	public int getMainTotal() {
		return mainStart + game.getDiagramMainNodes().size();
	}
	public int getVarStart() {
		return varStart;
	}
	public int getVarTotal() {
		return varStart + game.getDiagramVarNodes().size();
	}
}
