package editmode;

import android.view.View;
import android.widget.ImageButton;

import net.alromex.android.board.EditorFrag;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardPosition;

/**
 * Browsing mode. Confirm is shown only when the selected point has a variation.
 */
public class ViewMode extends EditorFrag.EditMode {

	public ViewMode(EditorFrag host) {
		super(host);
	}

	@Override
	public void onConfirm(View view){
		BoardPosition position = getBoardView().getSelectedPosition();
		if(position == null){
			return;
		}
		host.jumpToVariation(position);
	}

	@Override
	protected void refresh() {
		final BoardPosition pos = getBoardView().getSelectedPosition();
		boolean hasVariation = false;
		if(pos != null){
			hasVariation = host.hasVariation(pos);
		}
		final ImageButton confirm = getConfirmButton();
		setConfirmVisible(hasVariation ? View.VISIBLE : View.GONE);
		if(hasVariation){
			confirm.setImageResource(R.drawable.btn_variation);
		}
	}

	@Override
	public int getModeId() {
		return 0;
	}

	@Override
	public int getModeIcon() {
		return R.drawable.btn_mode_view;
	}
	@Override
	public int getButtonGroupId() {
		return R.id.editmode_button_group_view;
	}

	@Override
	public void onBoardTap(int x, int y) {
		// Uses the tapped point directly, without the variation check that refresh makes.
		host.jumpToVariation(BoardPosition.getPosition(x, y));
	}
}
