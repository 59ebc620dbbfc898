/*
 * Request holding a db name and a path; Lombok generates the accessors, equals and hashCode.
 */
package net.alromex.protocols.json.search;

import lombok.Data;
import net.alromex.util.NoObfuscation;

@Data
public class GameReadRequest implements NoObfuscation {
  private String db;
  private String path;
}
