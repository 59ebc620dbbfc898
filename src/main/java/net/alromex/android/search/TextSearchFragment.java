/*
 * Holds the text search form: player names, event, date range, sort key, a fix-color switch and
 * checkboxes for game sources. buildCondition and buildParams read the form into a
 * TextSearchCondition and SearchParams. setSearchState stores incoming state and applies it once
 * the views exist. Every edit calls notifyChanged, which asks a SearchStartAct host to schedule a
 * refresh. Chosen sources are saved to the "search_options" preferences on pause and reloaded
 * whenever pending state is applied, and NetBasic access decides which source checkboxes are shown
 * and how they map to source types.
 */
package net.alromex.android.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import access.AccessChecker;

import net.alromex.android.util.BaseFragment;
import net.alromex.android.util.DateDisplayPicker;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.SearchParams;
import net.alromex.protocols.json.search.TextSearchCondition;
import net.alromex.protocols.json.search.TextSearchTerm;

public class TextSearchFragment extends BaseFragment {
	protected EditText blackEdit, whiteEdit, eventEdit;
	protected DateDisplayPicker fromDatePicker, toDatePicker;
	protected SortSelection sortSelection;
	protected CheckBox fixColorCheck;
	/**
	 * Held until the views exist, then applied and cleared by applyPendingState; pendingParams
	 * works the same way.
	 */
	protected TextSearchCondition pendingCondition;
	protected SearchParams pendingParams;
	protected CheckBox localCheck, proCheck, amaCheck;
	protected CheckBox tsumegoCheck, miscCheck, demoCheck;

	/**
	 * One listener instance serves the text fields, date pickers, checkboxes and the sort spinner.
	 */
	protected SearchChangeListener changeListener = new SearchChangeListener();
	
	/**
	 * Also handles the get-more button, which opens the access offer instead of clearing a date.
	 */
	private final View.OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.search_date_from_clear:
				fromDatePicker.setDate(null);
				break;
			case R.id.search_date_to_clear:
				toDatePicker.setDate(null);
				break;
			case R.id.search_include_get_more:
				AccessChecker.getInstance(getContext()).showGetMore(getActivity());
				break;
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A missing set, as before the first save, reaches applySources as null and checks every
	 * source.
	 */
	private void loadSources() {
		SharedPreferences settings = getActivity().getSharedPreferences("search_options", Context.MODE_PRIVATE);
		Set<String> types = settings.getStringSet("searchSources", null);
		applySources(types);
	}

	private void applySources(Set<String> types) {
		if (types == null) {
			localCheck.setChecked(true);
			proCheck.setChecked(true);
			amaCheck.setChecked(true);
			tsumegoCheck.setChecked(true);
			miscCheck.setChecked(true);
			demoCheck.setChecked(true);
		} else {
			localCheck.setChecked(types.contains("LOCAL"));
			proCheck.setChecked(types.contains("PRO"));
			amaCheck.setChecked(types.contains("AMA"));
			tsumegoCheck.setChecked(types.contains("TSUMEGO"));
			miscCheck.setChecked(types.contains("MISC"));
			// The demo box follows "PRO" because collectSources records a checked demo box as PRO
			// and NET.
			demoCheck.setChecked(types.contains("PRO"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_text_conditions, container, false);
		fromDatePicker = (DateDisplayPicker) view.findViewById(R.id.search_from_datepicker);
		toDatePicker = (DateDisplayPicker) view.findViewById(R.id.search_to_datepicker);
		// Change listeners are attached before applyPendingState runs, so filling the form from
		// pending state also fires notifyChanged.
		fromDatePicker.addTextChangedListener(changeListener);
		toDatePicker.addTextChangedListener(changeListener);
		blackEdit = bindEditText((EditText) view.findViewById(R.id.search_black_edit));
		whiteEdit = bindEditText((EditText) view.findViewById(R.id.search_white_edit));
		sortSelection = view.findViewById(R.id.search_sorting_key_spinner);
		sortSelection.populateSortKeys(getActivity());
		sortSelection.setOnItemSelectedListener(changeListener);
		view.findViewById(R.id.search_date_from_clear).setOnClickListener(clearClickListener);
		view.findViewById(R.id.search_date_to_clear).setOnClickListener(clearClickListener);
		fixColorCheck = (CheckBox) view.findViewById(R.id.search_fix_color_button);
		fixColorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updatePlayerLabels();
				notifyChanged(TextSearchFragment.this);
			}
		});
		eventEdit = bindEditText((EditText) view.findViewById(R.id.search_event_edit));
		localCheck = bindCheckBox((CheckBox) view.findViewById(R.id.search_include_local));
		proCheck = bindCheckBox((CheckBox) view.findViewById(R.id.search_include_pro));
		amaCheck = bindCheckBox((CheckBox) view.findViewById(R.id.search_include_ama));
		tsumegoCheck = bindCheckBox((CheckBox) view.findViewById(R.id.search_include_tsumego));
		miscCheck = bindCheckBox((CheckBox) view.findViewById(R.id.search_include_misc));
		demoCheck = bindCheckBox((CheckBox) view.findViewById(R.id.search_include_demo));
		// Must come after every view field is assigned, since applyPendingState treats a null
		// blackEdit as no views and otherwise writes to all of them.
		applyPendingState();
		view.findViewById(R.id.search_include_get_more).setOnClickListener(clearClickListener);
		updateNetworkLayout(view);
		return view;
	}

	/**
	 * Each non-empty field becomes one term keyed by its SGF property: PB and PW for the players,
	 * DT for dates, EV for the event. For example, black "Lee" with only a from date gives two
	 * terms: PB like Lee and DT > that date. With every field empty the result is null, so sort
	 * and source choices alone produce no condition.
	 */
	public TextSearchCondition buildCondition() {
		ArrayList<TextSearchTerm> conditions = new ArrayList<TextSearchTerm>();
		String text = readText(blackEdit);
		if (text != null) {
			conditions.add(new TextSearchTerm("PB", "like", text));
		}
		text = readText(whiteEdit);
		if (text != null) {
			conditions.add(new TextSearchTerm("PW", "like", text));
		}
		text = fromDatePicker.getIsoDate();
		if (text != null) {
			conditions.add(new TextSearchTerm("DT", ">", text));
		}
		text = toDatePicker.getIsoDate();
		if (text != null) {
			conditions.add(new TextSearchTerm("DT", "<", text));
		}
		text = readText(eventEdit);
		if (text != null) {
			conditions.add(new TextSearchTerm("EV", "like", text));
		}
		if (conditions.isEmpty()) {
			return null;
		}
		TextSearchCondition condition = new TextSearchCondition();
		condition.setConditions(conditions);
		condition.setFixColor(fixColorCheck.isChecked());
		return condition;
	}

	/**
	 * Sort and sources are always read, even when buildCondition would return null.
	 */
	public SearchParams buildParams() {
		SearchParams.Builder params = new SearchParams.Builder();
		sortSelection.applySelectedSort(params);
		params.setSgfType(collectSources());
		return params.build();
	}

	/**
	 * May be called before onCreateView; the state is then kept and applied there.
	 */
	public void setSearchState(TextSearchCondition searchCondition,
							   SearchParams params) {
		this.pendingCondition = searchCondition;
		this.pendingParams = params;
		applyPendingState();
	}

	/**
	 * All fields are cleared first so keys absent from the condition end up empty; unknown keys
	 * are ignored.
	 */
	public void fillFromCondition(TextSearchCondition condition) {
		setTextValue(blackEdit, null);
		setTextValue(whiteEdit, null);
		setTextValue(eventEdit, null);
		fromDatePicker.setIsoDate(null);
		toDatePicker.setIsoDate(null);
		for (TextSearchTerm term : condition.getConditions()) {
			String key = term.getKey();
			switch (key) {
			case "PB":
				setTextValue(blackEdit, term.getValue());
				break;
			case "PW":
				setTextValue(whiteEdit, term.getValue());
				break;
			case "EV":
				setTextValue(eventEdit, term.getValue());
				break;
			case "DT":
				String relation = term.getRelation();
				// contains lets relations such as ">=" or "<=" map to the from and to pickers too;
				// a DT term with neither sign is dropped.
				if (relation.contains(">")) {
					fromDatePicker.setIsoDate(term.getValue().toString());
				} else if (relation.contains("<")) {
					toDatePicker.setIsoDate(term.getValue().toString());
				}
				break;
			}
		}
		fixColorCheck.setChecked(condition.isFixColor());
	}

	public void applyParams(SearchParams params) {
		sortSelection.setSortSettings(params);
		// A null source set leaves the checkboxes as loaded from preferences.
		if (params.getSgfType() != null) {
			applySources(params.getSgfType());
		}
	}

	/**
	 * With fix color checked the labels read black and white, otherwise first and second player;
	 * does nothing when the view is gone.
	 */
	void updatePlayerLabels() {
		View parent = getView();
		if (parent == null) {
			return;
		}
		boolean isFixColor = fixColorCheck.isChecked();
		((TextView) parent.findViewById(R.id.search_black_text))
				.setText(isFixColor ? R.string.search_players_black : R.string.search_players_1st);
		((TextView) parent.findViewById(R.id.search_white_text))
				.setText(isFixColor ? R.string.search_players_white : R.string.search_players_2nd);
	}

	private void saveSources() {
		SharedPreferences settings = getActivity().getSharedPreferences("search_options", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try {
			// commit writes synchronously, before onPause continues.
			editor.putStringSet("searchSources", collectSources());
		} finally {
			editor.commit();
		}
	}

	@Override
	public void onPause() {
		saveSources();
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updatePlayerLabels();
	}

	@Override
	public void onResume() {
		// Re-reads NetBasic access on each resume so the shown source layout matches the current
		// access.
		updateNetworkLayout(getView());
		super.onResume();
	}

	static void notifyChanged(TextSearchFragment instance) {
		instance.openStartActivity();
	}

	private CheckBox bindCheckBox(CheckBox checkBox) {
		checkBox.setOnCheckedChangeListener(changeListener);
		return checkBox;
	}

	private EditText bindEditText(EditText editText) {
		editText.addTextChangedListener(changeListener);
		return editText;
	}

	private boolean isNetBasic() {
		AccessChecker sal = AccessChecker.getInstance(getContext());
		return sal.hasAccess("NetBasic");
	}

	/**
	 * Empty text maps to null, the signal buildCondition uses to skip a field.
	 */
	private String readText(EditText editText) {
		String text = editText.getText().toString();
		return text.length() == 0 ? null : text;
	}

	/**
	 * With NetBasic, each checked network box adds its own type, and any of them also adds NET:
	 * pro and misc checked gives PRO, MISC, NET. Without it only the demo box counts, so local and
	 * demo checked gives LOCAL, PRO, NET. The ama, tsumego and misc boxes are ignored in that
	 * case.
	 */
	private Set<String> collectSources() {
		Set<String> types = new HashSet<String>();
		if (localCheck.isChecked()) {
			types.add("LOCAL");
		}
		if (isNetBasic()) {
			if (proCheck.isChecked()) {
				types.add("PRO");
			}
			if (amaCheck.isChecked()) {
				types.add("AMA");
			}
			if (tsumegoCheck.isChecked()) {
				types.add("TSUMEGO");
			}
			if (miscCheck.isChecked()) {
				types.add("MISC");
			}
			if (proCheck.isChecked() || amaCheck.isChecked() ||
					tsumegoCheck.isChecked() || miscCheck.isChecked()) {
				types.add("NET");
			}
		} else {
			// Without network access the demo option stands for the pro source
			if (demoCheck.isChecked()) {
				types.add("PRO");
				types.add("NET");
			}
		}
		return types;
	}

	private void setTextValue(EditText editText, Object value) {
		if (value != null) {
			editText.setText(value.toString());
		} else {
			editText.setText("");
		}
	}

	/**
	 * isNetBasic true shows the network source layout and hides the demo one; false does the
	 * reverse.
	 */
	private void updateNetworkLayout(View view) {
		boolean accessLimited = isNetBasic();
		view.findViewById(R.id.search_include_demo_layout).setVisibility(accessLimited ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.search_include_network_layout).setVisibility(accessLimited ? View.VISIBLE : View.GONE);
	}

	/**
	 * Has no effect unless getActivity() is a SearchStartAct.
	 */
	private void openStartActivity() {
		FragmentActivity activity = getActivity();
		if (activity instanceof SearchStartAct) {
			SearchStartAct startActivity = (SearchStartAct) activity;
			startActivity.scheduleRefresh();
		}
	}

	/**
	 * Pending condition first, then saved sources, then pending params, so sources carried by
	 * params override the saved ones.
	 */
	private void applyPendingState() {
		// Views are not created yet; the state is applied in onCreateView
		if (blackEdit == null) {
			return;
		}
		if (pendingCondition != null) {
			fillFromCondition(pendingCondition);
			pendingCondition = null;
		}
		loadSources();
		if (pendingParams != null) {
			applyParams(pendingParams);
			pendingParams = null;
		}
	}

	/**
	 * beforeTextChanged and afterTextChanged both notify, so one text edit calls notifyChanged
	 * twice.
	 */
	private class SearchChangeListener implements AdapterView.OnItemSelectedListener,
			TextWatcher, CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			notifyChanged(TextSearchFragment.this);
		}

		@Override
		public void afterTextChanged(Editable v) {
			notifyChanged(TextSearchFragment.this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			notifyChanged(TextSearchFragment.this);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			notifyChanged(TextSearchFragment.this);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
}
