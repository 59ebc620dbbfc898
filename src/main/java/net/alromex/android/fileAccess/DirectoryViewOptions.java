/*
 * Immutable sort key and direction for a directory listing; Lombok's @Data generates constructor,
 * getters, equals, hashCode and toString.
 */
package net.alromex.android.fileAccess;

import lombok.Data;
import net.alromex.util.NoObfuscation;

@Data
public class DirectoryViewOptions implements NoObfuscation {
    private final Sorting sort;
    private final SortingDir dir;

    public enum Sorting implements NoObfuscation {
      FILENAME, CHANGED
    }

    public enum SortingDir implements NoObfuscation {
      ASC, DESC
    }
}
