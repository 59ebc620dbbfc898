/*
 * Shows search result rows in a RecyclerView, each with a board and a count taken from row.size().
 * Each holder registers itself as a listener on its own board. When a point is dragged there, the
 * holder hands the move to the adapter, which selects the row and passes position and point to the
 * listener. Clicks on any of four views select the row and report the tapped view's id.
 * Highlighting compares each bound row to the selected row by reference.
 */
package net.alromex.android.search;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.SearchResultPatternRowBinding;

import net.alromex.android.board.Board;
import net.alromex.android.board.BoardEventListener;
import net.alromex.android.util.BoardHolder;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.search.ResultRow;

public class GroupCountAdapter extends ResultAdapter<GroupCountAdapter.GroupCountHolder> {

	/**
	 * Called from a holder's onPointMoved; the position is the one stored at that holder's last
	 * bind.
	 */
	public void onRowPointMoved(final int position, int pointX, int pointY) {
		final ResultRow row = getItem(position);
		setSelectedRow(row);
		listener.notifyRowSelected(position, row, pointX, pointY);
	}

	/**
	 * Holder is its own board listener, but only onPointMoved reacts; the other board events are
	 * ignored.
	 */
	class GroupCountHolder extends RecyclerView.ViewHolder implements BoardHolder, BoardEventListener {
		SearchResultPatternRowBinding binding;
		protected Board board;
		GroupCountAdapter adapter;
		int position;
		/**
		 * The four views that share the click listener set in onBindViewHolder.
		 */
		View[] clickTargets = new View[4];


		public void setBoard(Board board) {
			this.board = board;
		}

		@Override
		public Board getBoardView() {
			return board;
		}

		public GroupCountHolder(SearchResultPatternRowBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
			clickTargets[0] = binding.frame;
			clickTargets[1] = binding.button3;
			clickTargets[2] = binding.button5;
			clickTargets[3] = binding.gameButton;

			setBoard(binding.board);
			getBoardView().addBoardListener(this);
		}
		@Override
		public void onAreaChanged(BoardArea area) {
		}

		@Override
		public void onPointClicked(int x, int y) {
		}

		@Override
		public void onPointReleased(int x, int y) {
		}

		@Override
		public void onPointMoved(int x, int y) {
			// adapter stays null until the first bind, so moves on a never-bound holder do
			// nothing.
			if (adapter != null) {
				adapter.onRowPointMoved(position, x, y);
			}
		}

		@Override
		public void onZoomChanged(boolean isZoomed) {
		}
	}

	@Override
	public void onBindViewHolder(GroupCountHolder holder, final int position) {
		ResultRow row = getItem(position);
		// Refreshed on every bind because holders are recycled across rows.
		holder.adapter = this;
		holder.position = position;
		bindRow(holder, row);
		holder.binding.count.setText(Integer.toString(row.size()));
		if (row == selectedRow) {
			holder.binding.getRoot().setBackgroundResource(R.color.design_default_color_secondary_variant);
		}
		else {
			holder.binding.getRoot().setBackgroundResource(R.color.transparent);
		}
		holder.binding.frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ResultRow row1 = getItem(position);
				setSelectedRow(row1);
			}
		});
		// Passing view.getId() lets the listener tell the frame, the two buttons and the game
		// button apart.
		View.OnClickListener clickGame = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ResultRow row1 = getItem(position);
				setSelectedRow(row1);
				listener.notifyRowUpdated(position, view.getId(), row1);
			}
		};
		for (int i = 0; i < holder.clickTargets.length; ++i) {
			holder.clickTargets[i].setOnClickListener(clickGame);
		}
	}

	@Override
	public GroupCountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		@SuppressWarnings("UnnecessaryLocalVariable")
		LayoutInflater inflater = activity.getLayoutInflater();
		SearchResultPatternRowBinding binding = SearchResultPatternRowBinding.inflate(inflater, parent, false);
		GroupCountHolder holder = new GroupCountHolder(binding);
		holder.getBoardView().setExtraDisplay(new SelectionHighlighter());
		return holder;
	}

	/**
	 * areContentsTheSame always returns false, so every row DiffUtil matches by identity is still
	 * reported as changed and rebound, keeping count and highlight current.
	 */
	public GroupCountAdapter(Activity activity_, SearchFragment listener_) {
		super(new DiffUtil.ItemCallback<ResultRow>() {
			@Override
			public boolean areContentsTheSame(ResultRow oldItem, ResultRow newItem) {
				return false;
			}

			@Override
			public boolean areItemsTheSame(ResultRow oldItem, ResultRow newItem) {
				return oldItem == newItem;
			}
		}, activity_, listener_);
	}
}
