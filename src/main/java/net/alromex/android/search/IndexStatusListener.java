/*
 * A single-method callback interface that is handed a new SearchIndexStatus value.
 */
package net.alromex.android.search;

public interface IndexStatusListener {
    void onStatusChanged(SearchIndexStatus status);
}
