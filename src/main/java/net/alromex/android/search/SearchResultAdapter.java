/*
 * Binds game search results into RecyclerView rows. Players, result and date come straight from
 * the row's game info, while file name and location are resolved from the game's URI in a
 * background task. Each holder keeps the game info it was last bound to. The task writes its
 * results only if the holder still holds that same object, so a recycled holder never shows
 * another row's file. Tapping the game frame selects the row and, when the game has a non-empty
 * URI, tells the listener.
 */
package net.alromex.android.search;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.SearchResultGameRowBinding;
import app.sgf.SgfFiles;

import net.alromex.android.board.Board;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.BoardHolder;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.search.SearchResultGameinfo;
import net.alromex.sgf.property.GameResult;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.text.SgfTextUtil;

public class SearchResultAdapter extends ResultAdapter<SearchResultAdapter.SearchResultHolder> {

	static class SearchResultHolder extends RecyclerView.ViewHolder implements BoardHolder {
		public TextView blackNameView;
		public TextView whiteNameView;
		public ViewGroup playerNameLayout;
		View gameFrame;
		/**
		 * The game info last bound to this holder; the background lookup compares against it to
		 * detect rebinding.
		 */
		SearchResultGameinfo gameInfo;
		protected Board board;
		SearchResultGameRowBinding binding;

		public void setBoard(Board board) {
			this.board = board;
		}

		@Override
		public Board getBoardView() {
			return board;
		}

		public SearchResultHolder(SearchResultGameRowBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
			this.blackNameView = (TextView) binding.getRoot().findViewById(R.id.black_player_name);
			this.whiteNameView = (TextView) binding.getRoot().findViewById(R.id.white_player_name);
			this.playerNameLayout = (ViewGroup) binding.getRoot().findViewById(R.id.player_name_layout);
			gameFrame = binding.getRoot().findViewById(R.id.search_result_game_frame);

			setBoard(binding.board);
			getBoardView().setExtraDisplay(new SelectionHighlighter());
		}
	}

	@Override
	public void onBindViewHolder(SearchResultHolder holder, final int position) {
		bindRow(holder, getItem(position));
		final ResultRow row = getItem(position);
		final SearchResultGameinfo gameInfo = row.getGameinfo();
		final SearchResultHolder holder_ = holder;
		// Set before the background task starts so the task's identity checks see the current row.
		holder_.gameInfo = gameInfo;
		// Name and location are cleared and hidden because a recycled holder may still show the
		// previous row's file; they reappear only after a successful lookup.
		holder.binding.name.setText("");
		holder.binding.location.setText("");
		holder.binding.name.setVisibility(View.GONE);
		holder.binding.location.setVisibility(View.GONE);

		holder.binding.name.setVisibility(View.GONE);
		holder.binding.location.setVisibility(View.GONE);

		// Stays true when there is no game info or both player strings come out empty, which hides
		// the whole name layout.
		boolean noPlayers = true;
		if (gameInfo != null) {
			String p;
			p = SgfTextUtil.getPlayerInfo(gameInfo.getBlack(), gameInfo.getBlackRank());
			holder.blackNameView.setText(p);
			p = SgfTextUtil.getPlayerInfo(gameInfo.getWhite(), gameInfo.getWhiteRank());
			holder.whiteNameView.setText(p);
			if (holder.blackNameView.getText().length() != 0 || holder.whiteNameView.getText().length() != 0) {
				noPlayers = false;
			}
			String resStr = gameInfo.getResult();
			// A null result gives empty text; otherwise the raw string is parsed into GameResult
			// and formatted.
			holder.binding.result .setText(resStr != null ? SgfTextUtil.getResultString(new GameResult(resStr)) : "");

			holder.binding.date.setText(gameInfo.getDate() != null ? gameInfo.getDate() : "");
		}

		holder.playerNameLayout.setVisibility(noPlayers ? View.GONE : View.VISIBLE);

		// The info row shows only when some player text exists and the result text is non-empty;
		// otherwise it is hidden.
		boolean noInfoRow = holder.binding.result .getText().length() == 0 && holder.binding.result .getText().length() == 0 || noPlayers;
		holder.binding.infoRow.setVisibility(noInfoRow ? View.GONE : View.VISIBLE);

		if (row == selectedRow) {
			holder.binding.getRoot().setBackgroundResource(R.color.design_default_color_secondary_variant);
		}
		else {
			holder.binding.getRoot().setBackgroundResource(R.color.transparent);
		}
		holder.gameFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ResultRow row = getItem(position);
				setSelectedRow(row);
				SearchResultGameinfo gameInfo = row.getGameinfo();
				// The row is selected on every tap, but the listener hears of it only when the URI
				// is non-null and non-empty.
				if (gameInfo != null && gameInfo.getUri() != null && gameInfo.getUri().length() != 0) {
					listener.notifyRowUpdated(position, view.getId(), row);
				}
			}
		});
		if (gameInfo != null) {
			// Resolve the file name and location off the UI thread
			TaskRunner.execute(new BackgroundTask<Void, Void>() {
				boolean pending;
				String fileName, pathText;
				@Override
				protected Void doInBackground(Void v) {
					// pending stays true unless the URI path is taken, and then the views are
					// never made visible.
					pending = true;
					fileName = null;
					pathText = null;
					// Skips the file lookup when the holder was rebound before the task ran.
					if (gameInfo != null && gameInfo == holder_.gameInfo) {
						String uri = gameInfo.getUri();
						if (uri != null && uri.length() > 0) {
							Uri uri_uri = Uri.parse(uri);
							AndroidFile file = AndroidFile.fromUri(getActivity(), uri_uri);
							fileName = SgfFiles.getUiName(getActivity(), file);
							pathText = SgfFiles.getPathForUi(getActivity(), file);
							pending = false;
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					// The holder may have been rebound to another row meanwhile
					if (holder_.gameInfo == gameInfo) {
						if (fileName != null) {
							holder_.binding.name.setText(fileName);
						}
						if (pathText != null) {
							holder_.binding.location.setText(pathText);
						}
						// A true pending leaves name and location hidden, as reset in
						// onBindViewHolder.
						if (!pending) {
							holder_.binding.name.setVisibility(View.VISIBLE);
							holder_.binding.location.setVisibility(View.VISIBLE);

							holder_.binding.name.setVisibility(View.VISIBLE);
							holder_.binding.location.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}

	/**
	 * areContentsTheSame always returns true, so a row matched by identity across a list update is
	 * not reported as changed and is not rebound.
	 */
	public SearchResultAdapter(Activity activity_, SearchFragment listener_) {
		super(new DiffUtil.ItemCallback<ResultRow>() {
			@Override
			public boolean areContentsTheSame(ResultRow oldItem, ResultRow newItem) {
					return true;
				}
			
			@Override
			public boolean areItemsTheSame(ResultRow oldItem, ResultRow newItem) {
				return oldItem == newItem;
			}
		}, activity_, listener_);
	}

	@Override
	public SearchResultAdapter.SearchResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		@SuppressWarnings("UnnecessaryLocalVariable")
		SearchResultGameRowBinding binding = SearchResultGameRowBinding.inflate(activity.getLayoutInflater(), parent, false);
		return new SearchResultHolder(binding);
	}
}
