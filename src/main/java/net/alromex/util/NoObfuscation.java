package net.alromex.util;

/**
 * Marker for classes whose names and fields are kept as they are: they are read and written as JSON.
 */
public interface NoObfuscation {
}
