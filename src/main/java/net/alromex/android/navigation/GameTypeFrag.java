/*
 * Lists every level collection from the content provider, with one extra row at the end for buying
 * more levels. A tap on a row goes to OnCollectionClickListener, and the purchase row gives a null
 * collection. On first creation the fragment remembers the last played collection as pendingLevel.
 * Once the loader delivers, scrollToPendingCollection scrolls to that row a single time and
 * reports it with move set to false. The adapter has to exist before the loader finishes, so
 * onViewCreated creates it before initLoader.
 */
package net.alromex.android.navigation;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import access.AccessChecker;
import app.sgf.GameDatabase;
import net.alromex.android.board.PlayAct;
import net.alromex.android.content.SgfContract.LevelCollectionsContract;
import net.alromex.android.datastore.DbGameCollection;
import net.alromex.android.datastore.GameCollection;
import net.alromex.android.util.BaseFragment;
import net.alromex.engine.levels.LevelId;
import net.alromex.engine.levels.LevelKey;
import net.alromex.hactarLite.R;

/**
 * A fragment to select a level collection.
 */
public class GameTypeFrag extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	protected GameDatabase prefs;
	protected OnCollectionClickListener listener;
	protected TypeAdapter typeAdapter;
	/**
	 * Set only on a fresh start and cleared on its first use, so the automatic scroll happens at
	 * most once.
	 */
	protected LevelKey pendingLevel;

	public GameTypeFrag() {

		prefs = GameDatabase.getInstance();
	}

    /**
     * Clears pendingLevel before searching, so a collection that is not found is not searched
     * again. The match compares the collection id with the level's name.
     */
    public void scrollToPendingCollection() {
        if (typeAdapter==null || pendingLevel == null)
            return;
        LevelId levelId = pendingLevel;
        pendingLevel = null;
        for (int i=0; i<typeAdapter.getCount(); i++) {
            GameCollection collection = typeAdapter.getCollectionAt(i);
            // The purchase row gives a null collection, so this null check skips it.
            if (collection != null && collection.getCollectionId().equals(levelId.getName())) {
                ListView grid = (ListView) getView().findViewById(
                        R.id.game_type_grid);
                grid.smoothScrollToPosition(i);
                if (listener != null)
                    listener.onCollectionClicked(collection, false, null);
                break;
            }
        }
    }

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
        // A recreated fragment has a saved state and does not scroll to the last collection again.
        if (saved==null)
            pendingLevel = PlayAct.loadLastCollection(getActivity());
	}

	@Override
	public void onDetach() {
		
		// Drops the listener on detach so no clicks are passed to an activity that has gone.
		listener = null;
		super.onDetach();
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);

		ListView grid = (ListView) getView().findViewById(R.id.game_type_grid);
        grid.setAdapter(typeAdapter = new TypeAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

                GameCollection collection = typeAdapter.getCollectionAt(pos);
				if (listener != null)
					listener.onCollectionClicked(collection, true, view);
			}

		});

		LoaderManager.getInstance(this).initLoader(LOADER_LEVEL_COLLECTIONS, null, this);

        // Without purchase access the button for more levels is hidden, which matches the options
        // menu in the activity.
        if (!AccessChecker.getInstance(getContext()).canPurchase())
            getView().findViewById(R.id.select_more_levels_button).setVisibility(View.GONE);

	}

	public void setListener(OnCollectionClickListener listener) {
		this.listener = listener;
	}

	public interface OnCollectionClickListener {
		public void onCollectionClicked(GameCollection collection, boolean move,
				View itemView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.select_game_type, container, false);
	}

    public class TypeAdapter extends CursorAdapter {
        /**
         * The adapter starts with no cursor and auto-requery is off; rows arrive only through
         * swapCursor from the loader callbacks.
         */
        public TypeAdapter() {
            super(getActivity(), null, false);
        }

        /**
         * Returns null both for a missing cursor row and for the purchase row; callers treat null
         * as the purchase action.
         */
        public GameCollection getCollectionAt(int pos) {
            Cursor cursor = (Cursor)  getItem(pos);
            if (cursor==null || isPurchaseRow(cursor))
                return null;
            return DbGameCollection.fromCursor(cursor);
        }

        @Override
        public void bindView(View v, Context ctx, Cursor cursor) {
            LinearLayout lay = (LinearLayout) v;
            TextView tv = (TextView) lay.findViewById(R.id.type_name);
            TextView tv2 = (TextView) lay.findViewById(R.id.type_description);
            ImageView imv = (ImageView) lay.findViewById(R.id.type_board_image);
            // The purchase row always shows as enabled, while a collection row shows as enabled
            // only when isExtended() is true.
            if (isPurchaseRow(cursor)) {
                 tv.setText(R.string.purchase_additional_title);
                 tv.setEnabled(true);
                 tv2.setText(R.string.purchase_additional_text);
                 tv2.setEnabled(true);
                 imv.setImageResource(R.drawable.btn_add_level);
            }
            else {
	            GameCollection  collection = DbGameCollection.fromCursor(cursor);
	            String name = collection.getTitle();
	            tv.setText(name);
	            // getBoardDrawable returns an image resource. A value of 0 leaves the image
	            // as it was.
	            int imgres = collection.getBoardDrawable();
                if (imgres!=0)
                    imv.setImageResource(imgres);
	            tv2.setText(collection.getBoardSizeLabel());
                boolean isExt = collection.isExtended();
                tv.setEnabled(isExt);
                tv2.setEnabled(isExt);
            }
        }

        /**
         * Only the appended purchase row puts null in column 1. Real collection rows must
         * therefore have a non-null value there.
         */
        private boolean isPurchaseRow(Cursor cursor) {
            return cursor.getString(1)==null;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            GameCollection item = getCollectionAt(i);
            return (item==null || item.isExtended());
        }

        @Override
        public View newView(Context ctx, Cursor cursor, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.type_status_row, viewGroup, false);
        }
    }

    private static final int LOADER_LEVEL_COLLECTIONS = 1;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		if (id != LOADER_LEVEL_COLLECTIONS)
			return null;
		return new CursorLoader(getActivity(),
				LevelCollectionsContract.CONTENT_URI, LevelCollectionsContract.PROJECTION, null, null,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		int id = loader.getId();

        if (id == LOADER_LEVEL_COLLECTIONS) {
            // extra row at the end for purchasing more levels
            MatrixCursor lastLevel = new MatrixCursor(LevelCollectionsContract.PROJECTION, 1);
            // The null in column 1 marks this row for isPurchaseRow.
            lastLevel.addRow(new Object[] {(long) Integer.MAX_VALUE, null, 2, null, "", null});
            Cursor newCursor = new MergeCursor(new Cursor[] {cursor, lastLevel});
            if (typeAdapter!=null) {
                typeAdapter.swapCursor(newCursor);
                // Posting waits until the list has processed the new cursor before scrolling to
                // the pending collection.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPendingCollection();
                    }
                });
            }
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		int id = loader.getId();

        // Removes the cursor from the adapter so the list no longer reads a cursor the loader has
        // released.
        if (id == LOADER_LEVEL_COLLECTIONS && typeAdapter!=null)
            typeAdapter.swapCursor(null);
	}

}
