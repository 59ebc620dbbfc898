/*
 * Base for the game info fragments. It holds the listener and the editable and creating flags that
 * the host sets before views exist, plus helpers that toggle widget editability and move text
 * between EditText widgets and the ValueInfo text map.
 */
package net.alromex.android.gameinfo;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import net.alromex.android.util.BaseFragment;
import net.alromex.sgf.property.ValueInfo;

import extinfo.GameinfoListener;

public class GameinfoFragment extends BaseFragment {

	protected GameinfoListener listener;

	protected boolean editable;	
	protected boolean creating;	

	protected void applyTextEditable(EditText v) {
		v.setClickable(editable);
		v.setFocusable(editable);
		v.setFocusableInTouchMode(editable);
		v.setCursorVisible(editable);
	}
	protected void saveText(ValueInfo info, String name, EditText txt) {
		String value = txt.getText().toString();
		// Empty text removes the key, so this method never stores empty values; loadText shows a
		// missing key as empty text.
		if (value.length() == 0) {
			info.getTextValues().remove(name);
		} else {
			info.getTextValues().put(name,  value);
		}
	}

	protected void loadText(ValueInfo info, String name, EditText txt) {
		String v = info.getTextValues().get(name);
		if (v == null) {
			v = "";
		}
		txt.setText(v);
	}
	protected void applySpinnerEditable(Spinner v) {
		v.setEnabled(editable);
	}	
	protected View findView(int id) {
		// Valid only while the view exists, since getView() returns null otherwise.
		return getView().findViewById(id);
	}	
	public void setCreating(boolean creating) {
		this.creating = creating;
	}	
	
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
	public void setListener(GameinfoListener listener) {
		this.listener = listener;
	}
}
