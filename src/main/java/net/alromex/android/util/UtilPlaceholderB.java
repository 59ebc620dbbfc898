/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package net.alromex.android.util;

public final class UtilPlaceholderB {}
