/*
 * A board fragment that previews a game: its layout supplies the board, a clickable top area
 * reported to a PreviewListener, and text views for the game summary and file name.
 */
package net.alromex.android.fileAccess;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.alromex.android.board.Board;
import net.alromex.android.board.BoardFrag;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.Game;
import net.alromex.sgf.text.SgfTextUtil;

public class FilePreviewFrag extends BoardFrag {
	public interface PreviewListener {
		public void onTopClicked();
	}

    private PreviewListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_preview, container, false);
		setBoard((Board)view.findViewById(R.id.board));
		return view;
	}

    @Override
    public void onDetach() {
        // Dropped on detach so that clicks arriving afterwards are ignored.
        listener = null;
        super.onDetach();
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((LinearLayout) getView().findViewById(R.id.preview_top))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onTopClicked();
						}
					}
				});

		bindViews(getView());
	}

	@Override
	protected void setGame(Game game) {
		super.setGame(game);
        if (getView() == null) {
            return;
        }
		TextView sgfInfo = ((TextView) getView().findViewById(R.id.preview_gameinfo));
		if (game != null){
			BoardArea area = cursor.initialArea();
			board.setFixedArea(area);

			if (game.getFirstGameinfo() != null){
				sgfInfo.setText(SgfTextUtil.getGameSummary(game, false));
			} else {
				sgfInfo.setText("");
			}
		} else {
			sgfInfo.setText("");
			((TextView) getView().findViewById(R.id.preview_filename)).setText("");
		}
	}
}
