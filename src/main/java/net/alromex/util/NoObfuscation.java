package net.alromex.util;

/**
 * Marker for classes whose names and fields must be kept as they are, because they are
 * serialized by name (JSON, Parcelable state).
 */
public interface NoObfuscation {
}
