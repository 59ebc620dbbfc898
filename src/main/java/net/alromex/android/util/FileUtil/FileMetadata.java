/*
 * Holds the last-modified time of a listed file; it is null after the no-argument constructor, and
 * Lombok generates the getter, equality and toString.
 */
package net.alromex.android.util.FileUtil;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class FileMetadata {
    private Long lastModified;

    public FileMetadata(long lastModified) {
        this.lastModified = lastModified;
    }
}
