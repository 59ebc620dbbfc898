/*
 * Three board animation levels; at MIN the tsumego next-color view uses only its short fade.
 */
package net.alromex.android.board;

/** 
 * Animation levels.
 * 
 */
public enum AnimationLevel {

  NORMAL,
  REDUCED,
  MIN;
}
