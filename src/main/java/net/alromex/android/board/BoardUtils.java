/*
 * Declares an empty final class, BoardUtils, with no members.
 */
package net.alromex.android.board;

public final class BoardUtils {
}
