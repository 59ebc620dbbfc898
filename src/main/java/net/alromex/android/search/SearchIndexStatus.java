/*
 * A value object holding the number of indexed files and two flags, one for whether an update is
 * needed and one for whether indexing is running. The fields are set only by the constructor, and
 * Lombok generates equals, hashCode and toString from all three.
 */
package net.alromex.android.search;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class SearchIndexStatus {
    private int indexedFiles;
    private boolean updateNeeded;
    private boolean indexingOngoing;

    public SearchIndexStatus(int indexedFiles, boolean updateNeeded, boolean indexingOngoing) {
        this.indexedFiles = indexedFiles;
        this.updateNeeded = updateNeeded;
        this.indexingOngoing = indexingOngoing;
    }

    public int getIndexedFiles() {
        return indexedFiles;
    }

    public boolean isIndexingOngoing() {
        return indexingOngoing;
    }

    public boolean isUpdateNeeded() {
        return updateNeeded;
    }
}
