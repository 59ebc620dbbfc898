/*
 * Plays a move at the board's selected point with the colour to move, through the host fragment's
 * playMove. refresh keeps the board's next-stone colour and the confirm icon in step with that
 * colour. It shows the confirm button only when the selected point is a valid move. onConfirm
 * repeats the lookup, passing true, before playing.
 */
package editmode;

import android.view.View;
import android.widget.ImageButton;

import net.alromex.android.board.EditorFrag;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardPosition;

/**
 * Edit mode that records moves: the selected point is played with the colour to move, in line or
 * as a new variation as the host decides.
 */
public class RecordMode extends EditorFrag.EditMode implements View.OnClickListener {

	public RecordMode(EditorFrag frag) {
		super(frag);
	}

	/**
	 * A next-move colour of 0 is played as colour 1, as the pass menu does.
	 */
	private int getMoveColor() {
		int color = getCursor().getCurrentDiagram().getNextMoveColor();
		return color == 0 ? 1 : color;
	}

	@Override
	public void onConfirm(View view) {
		int color = getMoveColor();
		// The position is looked up afresh on each confirm; null means nothing is played.
		BoardPosition pos = getBoard().getValidMovePosition(color, true);
		if (pos != null) {
			frag.playMove(pos, color);
		}
	}

	@Override
	protected void refresh() {
		if (getGame() == null) {
			return;
		}
		int color = getMoveColor();
		getBoard().setNextToAdd(color);
		// Both a selected point and a valid move are needed; this lookup passes false, unlike the
		// one in onConfirm.
		boolean playable = getBoard().getSelectedPosition() != null
				&& getBoard().getValidMovePosition(color, false) != null;
		setConfirmVisibility(playable ? View.VISIBLE : View.GONE);
		if (playable) {
			getConfirmButton().setImageDrawable(getDrawable(
					color == 1 ? R.drawable.btn_black_stone : R.drawable.btn_white_stone));
		}
		view.findViewById(R.id.editmode_undo).setEnabled(frag.canUndo());
		// Move deletion is enabled only when the host reports that the move can be edited.
		view.findViewById(R.id.editmode_delete_move).setEnabled(frag.canEditMove());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.editmode_undo:
				frag.undo();
				break;
			case R.id.editmode_delete_move:
				frag.deleteCurrentMove();
				break;
		}
	}

	@Override
	public void setView(View view) {
		super.setView(view);
		view.findViewById(R.id.editmode_undo).setOnClickListener(this);
		view.findViewById(R.id.editmode_delete_move).setOnClickListener(this);
	}

	@Override
	public int getModeIndex() {
		return 1;
	}

	@Override
	public int getIconRes() {
		return R.drawable.btn_mode_record;
	}

	@Override
	public int getViewId() {
		return R.id.editmode_button_group_record;
	}

	@Override
	public void onBoardClick(int x, int y) {
		onConfirm(null);
	}
}
