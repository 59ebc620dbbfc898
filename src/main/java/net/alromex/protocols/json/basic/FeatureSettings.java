/*
 * Settings for one feature, namely whether it is enabled, with Lombok accessors and constructors.
 */
package net.alromex.protocols.json.basic;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.util.NoObfuscation;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FeatureSettings implements NoObfuscation {

    private boolean enabled;
}
