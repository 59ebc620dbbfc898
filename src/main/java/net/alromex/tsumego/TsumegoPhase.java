/*
 * Seven phase constants that a tsumego can be in, from STARTING to OVER.
 */
package net.alromex.tsumego;

/**
 * Phase of a tsumego being solved; kept in TsumegoState and saved with it as JSON.
 */
public enum TsumegoPhase {
	STARTING, ONGOING, FREE, SHOWN, SOLVED, WRONG, OVER
}
