/*
 * Provides the read-only view mode, in which tapping the board or confirming a selected point
 * moves to the variation that starts there. The confirm button appears only when the fragment
 * reports a variation at the selected point.
 */
package editmode;

import android.view.View;
import android.widget.ImageButton;

import net.alromex.android.board.EditorFrag;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardPosition;

public class ViewMode extends EditorFrag.EditMode {

	public ViewMode(EditorFrag frag) {
		super(frag);
	}

	@Override
	public void onConfirm(View view){
		BoardPosition position = getBoard().getSelectedPosition();
		if(position == null){
			return;
		}
		frag.gotoVariationAt(position);
	}

	@Override
	protected void refresh() {
		final BoardPosition pos = getBoard().getSelectedPosition();
		boolean hasVariation = false;
		if(pos != null){
			hasVariation = frag.hasVariationAt(pos);
		}
		final ImageButton confirm = getConfirmButton();
		setConfirmVisibility(hasVariation ? View.VISIBLE : View.GONE);
		if(hasVariation){
			confirm.setImageResource(R.drawable.btn_variation);
		}
	}

	@Override
	public int getModeIndex() {
		return 0;
	}

	@Override
	public int getIconRes() {
		return R.drawable.btn_mode_view;
	}
	@Override
	public int getViewId() {
		return R.id.editmode_button_group_view;
	}

	@Override
	public void onBoardClick(int x, int y) {
		frag.gotoVariationAt(BoardPosition.getPosition(x, y));
	}
}
