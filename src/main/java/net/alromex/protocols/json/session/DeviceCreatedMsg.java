/*
 * Holds the id and key returned for a new device, with Lombok accessors.
 */
package net.alromex.protocols.json.session;

import lombok.Data;
import net.alromex.util.NoObfuscation;

/**
 * Credentials of a newly created device.
 */
@Data
public class DeviceCreatedMsg implements NoObfuscation {
    private String id;
    private String key;
}
