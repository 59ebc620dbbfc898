/*
 * Declares an empty final class with no defaults or methods.
 */
package net.alromex.android.board;

public final class BoardDefaults {

}
