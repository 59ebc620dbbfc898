/*
 * An empty final class that holds no fields or methods.
 */
package net.alromex.android.search;

public final class SearchDefaults {
}
