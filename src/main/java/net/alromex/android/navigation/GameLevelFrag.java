/*
 * Shows the levels of one collection in a grid and opens a level on tap. The collection id comes
 * from setCollectionId or from saved state, and loadLevels restarts the collection loader. When
 * that query returns a row, onLoadFinished builds the GameCollection, shows its title and rules
 * text, and only then starts the level loader. The level query fills the adapter with saved
 * records and pads it with unplayed levels up to the collection's limit. That padding reads the
 * collection, so the two loaders must finish in this order.
 */
package net.alromex.android.navigation;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import app.sgf.GameDatabase;
import net.alromex.android.content.SgfContract.LevelCollectionsContract;
import net.alromex.android.content.SgfContract.LevelsContract;
import net.alromex.android.datastore.DbGameCollection;
import net.alromex.android.datastore.GameCollection;
import net.alromex.android.util.BaseFragment;
import net.alromex.engine.levels.LevelId;
import net.alromex.engine.levels.LevelKey;
import net.alromex.engine.levels.LevelRecord;
import net.alromex.hactarLite.R;

/**
 * A fragment for selecting one level from a set.
 */
public class GameLevelFrag extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Field values are rebuilt in onActivityCreated; collection stays null until the collection
	 * loader returns a row.
	 */
	protected GridView levelGrid;
	protected String collectionId;
	protected Button ruleButton;
	protected TextView ruleSummary;
	protected GameDatabase prefs = GameDatabase.getInstance();
	protected GameCollection collection;
	protected LevelAdapter levelAdapter;

	/**
	 * Shows the status of each level in the level grid.
	 */
	public class LevelAdapter extends ArrayAdapter<LevelId> {

		public LevelAdapter(Context context, List<LevelId> objects) {

			super(context, 0, objects);
		}
		
		/**
		 * A missing record counts as inactive. The label is 1-based, so a key number of 0 shows
		 * "1".
		 */
		private void bindLevelRow(View view, 
				LevelRecord rec, 
				LevelKey levelKey) {
			
			boolean isActive = (rec != null) ? rec.isActive() : false;
			TextView tv = (TextView) view
					.findViewById(R.id.level_status_nro);
			tv.setText(Integer.toString(levelKey.getNumber()+1));
			tv.setEnabled(isActive);
			
			bindStatusIcons(isActive, collection, rec, levelKey, view);			
		}

		/**
		 * The move icon shows only for active levels. The check icon shows only when there is a
		 * record with getSecondNumber() above 0.
		 */
		private void bindStatusIcons(boolean isActive, GameCollection levels,
				LevelRecord rec, LevelKey levelKey, View view) {

			int color = levels.getColor(levelKey.getNumber());
			ImageView iv = (ImageView) view
					.findViewById(R.id.level_status_move);
			// color 2 shows the white stone
			iv.setImageResource(color == 2 ? R.drawable.btn_white_stone_small
					: R.drawable.btn_black_stone_small);
			iv.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
			
			iv = (ImageView) view
					.findViewById(R.id.level_status_check);
			iv.setVisibility(
					(rec != null && rec.getSecondNumber() > 0) ? 
							View.VISIBLE : View.INVISIBLE);
		}

		public View createRowView(Context context, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.level_status_row, parent, false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = null;
			if (convertView == null) {
				v = createRowView(getContext(), parent);
			} else {
				v = convertView;
			}

			LevelId levelId = getItem(position);
			if (levelId instanceof LevelRecord)
				bindLevelRow(v, (LevelRecord)levelId, levelId.toLevelKey());
			else 
				bindLevelRow(v, null, (LevelKey)levelId);
			
			return v;
		}

	}
	
	public GameCollection getCollection() {
		return collection;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        levelAdapter = new LevelAdapter(getActivity(), new ArrayList<LevelId>());

        // Brings back the id saved in onSaveInstanceState under KEY_LEVELS.
        if (savedInstanceState != null) {
			collectionId = savedInstanceState.getString(KEY_LEVELS);
		}
		levelGrid = (GridView) getView().findViewById(R.id.game_level_grid);
		levelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {

				openLevel(pos);
			}

        });
		ruleButton = (Button) getView().findViewById(R.id.game_level_rule_button);
		ruleSummary = (TextView) getView().findViewById(R.id.game_level_rule_summary);
        // The adapter is set before loadLevels so that loader results have a list to fill.
        levelGrid.setAdapter(levelAdapter);
        loadLevels();

	}

	public void loadLevels() {
		// Nothing loads while getActivity() gives null. setCollectionId calls this again once the views
		// exist.
		if (getActivity() == null)
			return;
		if (collectionId != null)
			LoaderManager
					.getInstance(this)
					.restartLoader(LOADER_LEVEL_COLL, null, this);
        else
            ruleButton.setEnabled(false);
	}

	/**
	 * A non-null ruleButton means onActivityCreated has run; before that only the id is stored,
	 * and onActivityCreated loads it later.
	 */
	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
		if (ruleButton!=null) {
            ruleButton.setEnabled(false);
            loadLevels();
        }
	}

	public static final int LOADER_LEVEL_COLL = 1;
	public static final int LOADER_LEVEL_ANSW = 2;

	private static final String KEY_LEVELS = "levelFrag.collection";

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Loader<Cursor> ldr = null;
		if (id== LOADER_LEVEL_COLL) {
			ldr = new CursorLoader(getActivity(), LevelCollectionsContract.CONTENT_URI,
			                LevelCollectionsContract.PROJECTION, "collid=?", new String[] {collectionId}, null);
		}
		if (id==LOADER_LEVEL_ANSW) {
			ldr = new CursorLoader(getActivity(), LevelsContract.CONTENT_URI,
						LevelsContract.PROJECTION, "lvlcoll=?", new String[] {collectionId}, null);
		}
		return ldr;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		int id = loader.getId();
		// An empty collection cursor does nothing: the title stays as it was and the level loader
		// is never started.
		if (id == LOADER_LEVEL_COLL && cursor.moveToNext()) {
			
			collection = DbGameCollection.fromCursor(cursor);
			
			String name = collection.getTitle();
			TextView coll = (TextView)getView().findViewById(R.id.game_level_title);
			coll.setText(name);
			int textId = collection.isCustom() ? R.string.atarigo_rules_summary : R.string.go_rules_summary;
			if (ruleSummary!=null) {
				ruleSummary.setText(getActivity().getText(textId));
				// The rules button is enabled only together with the summary, and only after a
				// collection has loaded.
				ruleButton.setEnabled(true);
			}
			LoaderManager.getInstance(this)
					.restartLoader(LOADER_LEVEL_ANSW, null, this);
			
			return;
		} 
		// Relies on collection set by the collection branch above, because the padding loop reads
		// its level limit.
		if (id == LOADER_LEVEL_ANSW && levelAdapter!=null) {
			levelAdapter.clear();
			while (cursor.moveToNext()) {
				LevelRecord levelRecord = DbGameCollection.levelFromCursor(cursor);
				levelAdapter.add(levelRecord);				
			}
			// fill the rest of the collection with levels not answered yet
			for (int i = levelAdapter.getCount(); i<collection.getLevelLimit(); i++)
				if (i==0)
					levelAdapter.add(collection.getLevelRecord(i));
				else
					levelAdapter.add(collection.getLevel(i));
			levelAdapter.notifyDataSetChanged();
			return;
		}		

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Disables the rules button when the collection data is dropped and marks the grid stale
		// when the level data is dropped.
		int id = loader.getId();

		if (id == LOADER_LEVEL_COLL) {
			if (ruleButton!=null)
				ruleButton.setEnabled(false);
		} else if (id == LOADER_LEVEL_ANSW) {
			if (levelAdapter!=null)
				levelAdapter.notifyDataSetInvalidated();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		if (collectionId != null)
			outstate.putString(KEY_LEVELS, collectionId);
		super.onSaveInstanceState(outstate);
	}

	/**
	 * The grid position is passed straight through as the level index, matching the order the
	 * adapter was filled in.
	 */
	public void openLevel(int pos) {

		collection.playLevel(getActivity(), pos);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.select_game_level, container, false);
	}
	
	@Override
	public void onResume() {
        super.onResume();
	}

}
