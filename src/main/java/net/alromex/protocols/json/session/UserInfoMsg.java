/*
 * Holds a user's nick, with Lombok-generated accessors and equality.
 */
package net.alromex.protocols.json.session;

import lombok.Data;
import net.alromex.util.NoObfuscation;

@Data
public class UserInfoMsg implements NoObfuscation {
    private String nick;
}
