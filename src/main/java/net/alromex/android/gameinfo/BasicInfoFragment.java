/*
 * Shows and edits the basic game properties of a ValueInfo in a bound layout: player names and
 * ranks, handicap, komi, result and, when creating, board size. readFromInfo copies a ValueInfo
 * into the widgets and writeToInfo copies them back. The result is kept in the result field and
 * translated between GameResult types and two spinner positions by showResult and
 * readResultFromUi. Edits to the name fields notify the listener, and selections in the result
 * spinners re-run readResultFromUi. suppressChanges is false from construction until the first
 * write or read, and again while readFromInfo fills the widgets, so programmatic text changes do
 * not notify.
 */
package net.alromex.android.gameinfo;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.ui.binding.GameinfoBasicBinding;

import net.alromex.android.util.BundleUtil;
import net.alromex.hactarLite.R;
import net.alromex.sgf.property.GameResult;
import net.alromex.sgf.property.ValueInfo;

public class BasicInfoFragment extends GameinfoFragment {

	/**
	 * Working copy of the result, created on demand by readResultFromUi and replaced by
	 * readFromInfo.
	 */
	protected GameResult result;

    /**
     * Null between onDestroyView and the next onCreateView; the public read and write methods
     * return early then.
     */
    GameinfoBasicBinding binding;

	boolean suppressChanges = false;

    TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            // Notifies only while suppressChanges is true, which leaves out the text set inside
            // readFromInfo; in GameinfoEditAct the listener then writes both fragments back into
            // the shared ValueInfo.
            if (listener != null && suppressChanges) {
                listener.onInfoChanged();
            }
        }

        public void	beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    };

	/**
	 * Applies the base class editable flag to every input; it is called at the end of
	 * readFromInfo, once the view exists.
	 */
	private void updateTextEditable() {
		applyTextEditable(binding.infoeditBlackName);
		applyTextEditable(binding.infoeditWhiteName);
		applyTextEditable(binding.infoeditBlackRank);
		applyTextEditable(binding.infoeditWhiteRank);
		applyTextEditable(binding.infoeditKomi);	
		applyTextEditable(binding.infoeditResultWinPoints);

		applySpinnerEditable(binding.infoeditHandicap);
		applySpinnerEditable(binding.infoeditResultType);	
		applySpinnerEditable(binding.infoeditResultWin);
}

	/**
	 * Type 0, 3, 1 and 2 select positions 0, 3, 4 and 5 of the type spinner. Any other type
	 * selects position getWinner() there, and the win spinner position comes from the type (4→0,
	 * 6→1, 5→2, 7→3, 8→4); a null result shows position 0.
	 */
	private void showResult() {
		
		int t = result != null ? result.getType() : 0;
		Spinner v = binding.infoeditResultType;
		if (t == 0) {
			v.setSelection(0);
		} else if (t == 3) {			
			v.setSelection(3);
		} else if (t == 1) {			
			v.setSelection(4);
		} else if (t == 2) {			
			v.setSelection(5);
		} else {			
			if (result != null) {
				v.setSelection(result.getWinner());
				v = binding.infoeditResultWin;

				if (t == 4) {
					v.setSelection(0);
					// Only type 4 fills the points field; other types leave its previous text in
					// place.
					binding.infoeditResultWinPoints.setText(BundleUtil.formatNumber(result.getWinPoints(), 2));
				} else if (t == 6) {
					v.setSelection(1);
				} else if (t == 5) {
					v.setSelection(2);
				} else if (t == 7) {
					v.setSelection(3);
				} else if (t == 8) {
					v.setSelection(4);
				}
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With attachToRoot false, the fragment framework adds the returned root to container
        // itself.
        binding = GameinfoBasicBinding.inflate(inflater, container, false);
        LinearLayout root = binding.getRoot();

        populateSpinner(R.array.boardsize_array, binding.infoeditBoardsize);
        // The board size choice is visible only when creating, but getBoardSize reads the spinner
        // either way.
        binding.infoeditBoardsizeLayout.setVisibility(creating ? View.VISIBLE : View.GONE);

        populateSpinner(R.array.result_type_array, binding.infoeditResultType);
        populateSpinner(R.array.result_win_array, binding.infoeditResultWin);
        populateSpinner(R.array.handicap_array, binding.infoeditHandicap);

        // Shared by both result spinners, so any selection re-derives result and the enabled state
        // of the dependent widgets.
        AdapterView.OnItemSelectedListener winSelected = new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                readResultFromUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        binding.infoeditResultType.setOnItemSelectedListener(winSelected);
        binding.infoeditResultWin.setOnItemSelectedListener(winSelected);

        binding.infoeditKomi.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Only the two name fields are watched; rank and komi edits reach the ValueInfo only when
        // writeToInfo runs.
        binding.infoeditBlackName.addTextChangedListener(textWatcher);
        binding.infoeditWhiteName.addTextChangedListener(textWatcher);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        binding = null;
    }

    /**
     * Inverse of showResult. Type positions 0, 3, 4 and 5 become types 0, 3, 1 and 2. Positions 1
     * and 2 become the winner, and the win position picks the type (0→4 with points, 1→6, 2→5,
     * 3→7, anything else stays 8). Example: type position 2 with win position 1 gives winner 2 and
     * type 6.
     */
    void readResultFromUi() {

        int type = binding.infoeditResultType.getSelectedItemPosition();
        boolean qual = type == 1 || type == 2;
        // The win spinner is enabled only for type positions 1 and 2, and only when editing is
        // allowed; the points field additionally needs win position 0.
        binding.infoeditResultWin.setEnabled(qual && editable);

        int t = binding.infoeditResultWin.getSelectedItemPosition();
        binding.infoeditResultWinPoints.setEnabled(qual && (t == 0));

        // Created lazily, so a ValueInfo without a result still gets one once the spinners are
        // read.
        if (result == null) {
            result = new GameResult();
        }
        if (type == 0) { // no result
            result.setType(0);
        } else
        if (type == 3) {
            result.setType(3);
        } else
        if (type == 4) {
            result.setType(1);
        } else
        if (type == 5) {
            result.setType(2);
        } else {
            result.setWinner(type);
            result.setType(8);
            if (t == 0) {
                result.setType(4);
                result.setWinPoints(BundleUtil.parseFloat(binding.infoeditResultWinPoints.getText().toString(), 0));
            } else if (t == 1) {
                result.setType(6);
            } else
            if (t == 2) {
                result.setType(5);
            } else
            if (t == 3) {
                result.setType(7);
            }
        }

    }

    /**
     * The handicap is stored as the spinner position and komi as raw text. Setting suppressChanges
     * at the end lets later name edits notify the listener.
     */
    public void writeToInfo(ValueInfo info) {

        if (binding == null) return;

        info.setBlackPlayer(binding.infoeditBlackName.getText().toString());
        info.setWhitePlayer(binding.infoeditWhiteName.getText().toString());
        info.setBlackRank(binding.infoeditBlackRank.getText().toString());
        info.setWhiteRank(binding.infoeditWhiteRank.getText().toString());
        info.setHandicap(binding.infoeditHandicap.getSelectedItemPosition());

        String komi = binding.infoeditKomi.getText().toString();
        info.setKomiRaw(komi);

        readResultFromUi();
        info.setResult(result);

        suppressChanges = true;
    }

	/**
	 * Fills the widgets with notification held off, then notifies the listener once explicitly.
	 * The finally block restores suppressChanges even if a setter throws, and handicaps outside
	 * 0..9 show position 0.
	 */
	public void readFromInfo(ValueInfo info) {

        if (binding == null) return;

        suppressChanges = false;
        try {

            binding.infoeditBlackName.setText(info.getBlackPlayer());
            binding.infoeditWhiteName.setText(info.getWhitePlayer());
            binding.infoeditBlackRank.setText(info.getBlackRank());
            binding.infoeditWhiteRank.setText(info.getWhiteRank());

            int handicap = info.getHandicap();
            if (handicap >= 0 && handicap <= 9) {
                binding.infoeditHandicap.setSelection(handicap);
            } else {
                binding.infoeditHandicap.setSelection(0);
            }
            binding.infoeditKomi.setText(info.getKomiRaw());

            result = info.getResult();
            showResult();

		    updateTextEditable();

		    if (listener != null) {
			    listener.onInfoChanged();
            }
		} finally {
            suppressChanges = true;
		}
	}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reloads after the framework restores widget state, so the shared ValueInfo overrides
        // restored text; setListener must already have been called.
        readFromInfo(listener.getGameinfo());
    }

    @Override
    public void setCreating(boolean creating) {
        super.setCreating(creating);
    }

    /**
     * Position 0 gives 19, position 1 gives 13 and any other position gives 9; binding must be
     * non-null.
     */
    protected int getBoardSize() {
        int sz = 19;
        int i = binding.infoeditBoardsize.getSelectedItemPosition();
        if (i == 0) sz = 19;
        else if (i == 1) sz = 13;
        else sz = 9;
        return sz;
    }
}
