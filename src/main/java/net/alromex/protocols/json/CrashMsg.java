/*
 * Lombok bean carrying crash details as a name-to-value map that starts empty.
 */
package net.alromex.protocols.json;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import net.alromex.util.NoObfuscation;

@Data
@NoArgsConstructor
public class CrashMsg implements NoObfuscation {
    private Map<String,Object>  values = new HashMap<>();

}
