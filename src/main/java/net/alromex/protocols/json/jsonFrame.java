package net.alromex.protocols.json;

import net.alromex.util.NoObfuscation;

/**
 * Marker for a top-level JSON frame sent as a request or response body.
 */
public interface jsonFrame extends NoObfuscation {
}
