/*
 * Holds the single hsid session string, with Lombok accessors and equality.
 */
package net.alromex.protocols.json.session;

import lombok.Data;
import net.alromex.util.NoObfuscation;

/**
 * The session id (hsid) a hello or device creation hands out.
 */
@Data
public class SessionMsg implements NoObfuscation {
    private String hsid;
}
