/*
 * Binds the collection-info form's ten child views by id to typed fields, and fails fast when any
 * of them is missing. bind looks up every id in a fixed order into an array. The private
 * constructor then casts that array into the fields by position, so the ids array in bind and the
 * index order in the constructor must stay in step. inflate creates the tree detached, optionally
 * adds it to the parent, then binds it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import net.alromex.hactarLite.R;

/**
 * The collection info form (layout tsumego_collection_info) under a ScrollView root; all views
 * required.
 */
public final class TsumegoCollectionInfoBinding {
    private final ScrollView root;
    public final EditText titleEdit;
    public final TextView titleText;
    public final EditText descEdit;
    public final TextView descText;
    public final TextView categoryText;
    public final CheckBox randomColorBox;
    public final CheckBox randomColorTextBox;
    public final CheckBox randomRotationBox;
    public final TextView sgfUriLabel;
    public final TextView sgfUriView;

    /**
     * v is indexed in the order of ids in bind, from index 0 (title_edit) to index 9
     * (sgf_uri_view); a reordered ids array would cast views into the wrong fields.
     */
    private TsumegoCollectionInfoBinding(ScrollView root, View[] v) {
        this.root = root;
        titleEdit = (EditText) v[0];
        titleText = (TextView) v[1];
        descEdit = (EditText) v[2];
        descText = (TextView) v[3];
        categoryText = (TextView) v[4];
        randomColorBox = (CheckBox) v[5];
        randomColorTextBox = (CheckBox) v[6];
        randomRotationBox = (CheckBox) v[7];
        sgfUriLabel = (TextView) v[8];
        sgfUriView = (TextView) v[9];
    }

    public ScrollView getRoot() {
        return root;
    }

    public static TsumegoCollectionInfoBinding bind(View view) {
        // Checked in field order; the first absent one is reported.
        int[] ids = {R.id.title_edit, R.id.title_text, R.id.desc_edit, R.id.desc_text, R.id.category_text,
                R.id.random_color_box, R.id.random_color_text_box, R.id.random_rotation_box,
                R.id.sgf_uri_label, R.id.sgf_uri_view};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewBindings.findChildViewById(view, ids[i]);
            if (views[i] == null) {
                String missingId = view.getResources().getResourceName(ids[i]);
                // The message names the missing id through getResourceName, in its
                // package:type/entry form.
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
        return new TsumegoCollectionInfoBinding((ScrollView) view, views);
    }

    public static TsumegoCollectionInfoBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                       boolean attachToParent) {
        View view = inflater.inflate(R.layout.tsumego_collection_info, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static TsumegoCollectionInfoBinding inflate(LayoutInflater inflater) {
        // Form with no parent: the root gets no parent-derived layout params and is never
        // attached.
        return inflate(inflater, null, false);
    }
}
