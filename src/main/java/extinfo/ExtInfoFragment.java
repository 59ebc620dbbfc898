/*
 * Binds ten editable text fields to game-info properties by position: PROPERTIES[i] is the
 * property id for the field FIELDS[i], so both arrays must keep the same length and order.
 * onViewCreated fills each field from the host's info, then attaches a watcher that reports every
 * edit to the host. writeToInfo copies all fields back into a given info object.
 */
package extinfo;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.alromex.android.gameinfo.GameinfoFragment;
import net.alromex.hactarLite.R;
import net.alromex.sgf.property.ValueInfo;

/**
 * The second info page: the game's other text properties (name, event, round, date, place,
 * rules, time, source, annotator, comment), one field each.
 */
public class ExtInfoFragment extends GameinfoFragment {

    static final String[] PROPERTIES = {"GN", "EV", "RO", "DT", "PC", "RU", "TM", "SO", "AN", "GC"};
    static final int[] FIELDS = {R.id.infoext_game_name, R.id.infoext_event, R.id.infoext_round,
            R.id.infoext_date, R.id.infoext_place, R.id.infoext_rules, R.id.infoext_time,
            R.id.infoext_source, R.id.infoext_annotator, R.id.infoext_comment};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gameinfo_ext, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ValueInfo info = listener.getGameinfo();
        for (int i = 0; i < FIELDS.length; i++) {
            EditText field = view.findViewById(FIELDS[i]);
            applyTextEditable(field);
            // When the host has no info, the fields keep whatever the layout gives them.
            if (info != null) {
                loadText(info, PROPERTIES[i], field);
            }
            // The watcher is added after loading, so filling the field does not itself report a
            // change.
            field.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    if (listener != null) {
                        listener.onInfoChanged();
                    }
                }
            });
        }
    }

    public void writeToInfo(ValueInfo info) {
        // Without a view there are no fields to read, so the info is left untouched.
        if (getView() == null) return;
        for (int i = 0; i < FIELDS.length; i++) {
            saveText(info, PROPERTIES[i], (EditText) findView(FIELDS[i]));
        }
    }
}
