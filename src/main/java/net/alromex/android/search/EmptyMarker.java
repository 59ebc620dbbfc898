/*
 * An empty final class with no fields, methods or state.
 */
package net.alromex.android.search;

public final class EmptyMarker {
}
