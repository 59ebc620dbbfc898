/*
 * Hosts the play board. Most button handlers forward directly to the play fragment, and back
 * presses are left entirely to the fragment. Two static helpers keep the last played level
 * collection under one key in the "play_state" preferences.
 */
package net.alromex.android.board;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import access.AccessChecker;
import net.alromex.android.util.BaseActivity;
import net.alromex.engine.levels.LevelKey;
import net.alromex.hactarLite.R;

public class PlayAct extends BaseActivity {

	protected PlayFrag playFragment;

	public void finishActivity(View arg0) {
		finish();
	}

	private static final String LAST_COLLECTION = "lastCollectionUri";

	/**
	 * Returns null when no collection has been stored yet.
	 */
	public static LevelKey loadLastCollection(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"play_state", 0);
		String uri = pref.getString(LAST_COLLECTION, null);
		if (uri == null) {
			return null;
		}
		return new LevelKey(uri);
	}

	public static boolean saveLastCollection(Context context, LevelKey uri) {
		SharedPreferences pref = context.getSharedPreferences(
				"play_state", 0);
		String oldUri = pref.getString(LAST_COLLECTION, null);
		String newUri = uri.toString();
		// Skips the write and returns false when the stored value already equals the new one; uri
		// must not be null because toString is called on it.
		if ((oldUri != null) && oldUri.equals(newUri)) {
			return false;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(LAST_COLLECTION, newUri);
		editor.commit();
		return true;
	}

	public void moreLevels(View view) {
		// Finishes only when the access check passes; otherwise the activity stays open.
		if (AccessChecker.from(this).checkAccess(this)) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_board_root);
		playFragment = (PlayFrag) getSupportFragmentManager()
				.findFragmentById(R.id.play_board_fragment);
	}

	@Override
	public void onBackPressed() {
		playFragment.handleBack();
	}

	public void playGiveHint(View view) {
		playFragment.undoMove();
	}

	public void playMove(View view) {
		playFragment.onAddMoveClicked();
	}

	public void playPass(View view) {
		playFragment.onPassClicked();
	}

	public void playResign(View view) {
		playFragment.onResignClicked();
	}

	public void reviewGame(View view) {
		playFragment.openEditor();
	}

	public void startNextLevel(View view) {
		playFragment.retryLevel();
	}

	public void startSameLevel(View view) {
		playFragment.retryCurrentLevel();
	}

	public void undoScoring(View view) {
		playFragment.onUndoClicked();
	}

	@Override
	public void openHelp() {
		openHelpTopic("help_play");
	}

}
