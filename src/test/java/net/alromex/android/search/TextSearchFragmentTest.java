/*
 * Tests of TextSearchFragment hosted in a bare AppCompatActivity. With every field empty,
 * buildCondition returns null; typing a black player's name yields exactly one PB term with the
 * "like" operator. State handed in through setSearchState before the fragment has a view still
 * shows in buildParams once the fragment is attached.
 */
package net.alromex.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.protocols.json.search.TextSearchCondition;
import net.alromex.protocols.json.search.TextSearchTerm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The text conditions pane: only the fields that hold text become search terms. */
@RunWith(RobolectricTestRunner.class)
public class TextSearchFragmentTest {

    private TextSearchFragment open() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TextSearchFragment frag = new TextSearchFragment();
        // commitNow runs the transaction at once, so the fragment has its view by the time open
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
        return frag;
    }

    @Test
    public void emptyFieldsAddNoCondition() {
        TextSearchFragment frag = open();
        // Empty fields give no condition at all, not an empty one.
        assertNull(frag.buildCondition());

        ((EditText) frag.getView().findViewById(R.id.search_black_edit)).setText("Go Seigen");
        // The comparison relies on TextSearchTerm equality over field, operator and text.
        assertEquals(Collections.singletonList(new TextSearchTerm("PB", "like", "Go Seigen")),
                frag.buildCondition().getConditions());
    }

    @Test
    public void stateSetBeforeTheViewIsKept() {
        TextSearchCondition cond = new TextSearchCondition();
        cond.setFixColor(false);
        cond.setConditions(new ArrayList<>());
        SearchParams.Builder params = new SearchParams.Builder();
        params.setSgfType(Collections.singleton("LOCAL"));
        TextSearchFragment frag = new TextSearchFragment();
        // The state is set while the fragment has no view, so it must be held until the view is
        // created.
        frag.setSearchState(cond, params.build());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
        // The SGF type set survives view creation unchanged.
        assertEquals(Collections.singleton("LOCAL"), frag.buildParams().getSgfType());
    }
}
