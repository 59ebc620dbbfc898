/*
 * A spinner for the game sort order that maps between a position in its list and the sort settings
 * in SearchParams. Index 0 is the default sorting, 1 is key DT descending and 2 is DT ascending.
 * sortIndexOf turns params into an index for setSortSettings, and applySortIndex writes an index
 * back into a params builder.
 */
package net.alromex.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.SearchGameSortOrder;
import net.alromex.protocols.json.search.SearchParams;

public class SortSelection extends AppCompatSpinner
{
  /**
   * A non-default sort with any key other than DT maps to 0, so the default entry is shown for it.
   */
  public static int sortIndexOf(SearchParams p) {
    int sortIndex = 0;
    SearchGameSortOrder sorting = p.getSorting();
    if(!sorting.isDefault()) {
      String sortKey = sorting.getSortKey();
      if(sortKey != null && sortKey.equals("DT")) {
        sortIndex = sorting.isAscending() ? 2 : 1;
      }
    }
    return sortIndex;
  }

  public void populateSortKeys(Context context)
  {
    ArrayAdapter<CharSequence> adapter =
      ArrayAdapter.createFromResource(context,
        R.array.search_sorting_keys,
        android.R.layout.simple_spinner_item);
    // Specify the layout to use when the list of choices appears
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // Apply the adapter to the spinner
    setAdapter(adapter);
  }


  public SortSelection(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public static void applySortIndex(int sortIndex,
                      SearchParams.Builder paramsBuilder)
  {
    String sortKey;
    boolean sortAsc = true;
    switch(sortIndex) {
      // Any other index, including -1 when nothing is selected, falls through to case 0 and gives
      // a null key with ascending order.
      default:
      case 0:
        sortKey = null;
        break;
      case 1:
        sortKey = "DT";
        sortAsc = false;
        break;
      case 2:
        sortKey = "DT";
        sortAsc = true;
        break;
    }
    SearchGameSortOrder sorting =
                   new SearchGameSortOrder(sortKey, sortAsc);
    paramsBuilder.setSorting(sorting);
  }

  public void applySelectedSort(SearchParams.Builder paramsBuilder) {
    applySortIndex(getSelectedItemPosition(), paramsBuilder);
  }

  public void setSortSettings(SearchParams params)
  {
    int sortIndex = sortIndexOf(params);
    setSelection(sortIndex);
  }

}
