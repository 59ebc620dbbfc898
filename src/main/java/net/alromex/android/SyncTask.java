/*
 * Runs a background check that asks the access checker to sync when it reports a sync is needed,
 * then records the server sync time once that sync reports back. Static helpers let callers
 * request a sync directly, or only when the user is signed in. fetchLevelUpdates pulls level data
 * starting from the stored server sync index, writes it to the local database through
 * storeSyncData and moves the index forward.
 */
package net.alromex.android;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import access.AccessChecker;
import access.AccessChecker.ResultCallback;
import net.alromex.android.datastore.DbGameCollection;
import net.alromex.android.net.NetworkManager;
import net.alromex.protocols.json.play.CollectionInfoMsg;
import net.alromex.protocols.json.play.LevelInfoMsg;
import net.alromex.protocols.json.play.LevelUpdateResponse;

public class SyncTask extends Thread {

	SyncTask(Context context)
	{
		this.context = context;
	}

	/**
	 * When not signed in, no sync is requested and the callback, if given, gets false at once.
	 */
	public static void syncIfSignedIn(Context context, ResultCallback callback)
	{
		if (AccessChecker.getInstance(context).isSignedIn())
		{
			requestSync(context, callback);
		}
		else
		{
			if (callback != null) {
				callback.onResult(false);
			}
		}
	}

	/**
	 * Either list may be null, and then that part is skipped. Each level becomes a four-string
	 * list of collection, level number as text, icon and score, in that order.
	 */
	public static void storeSyncData(List<CollectionInfoMsg> collection,
			List<LevelInfoMsg> levels) {
		if (collection != null) {
			ArrayList<ContentValues> coll_cv = new ArrayList<>();
			for (CollectionInfoMsg coll : collection) {
				ContentValues cv = new ContentValues();
				cv.put("collid", coll.getId());
				cv.put("visibility", coll.getVisib());
				cv.put("levelsmax", coll.getLevels());
				cv.put("colldesc", coll.getDesc());
				cv.put("collicon", coll.getIcon());
				coll_cv.add(cv);
			}
			DbGameCollection.upsertAll(coll_cv);
		}

		if (levels != null) {
			ArrayList<List<String>> level_list = new ArrayList<>();
			for (LevelInfoMsg level : levels) {
				level_list.add(Arrays.asList(level.getColl(),
						Integer.toString(level.getLevel()),
						level.getIcon(),
						level.getScore()));
			}
			DbGameCollection.importLevels(level_list);
		}
	}

	public static void fetchLevelUpdates()
			throws IOException
	{
		NetworkManager.ensureReady();
		LevelUpdateResponse body = NetworkManager.requireService()
				.getLevels(AlroMex.getServerSyncIndex()).execute().body();
		storeSyncData(body.getCollection(), body.getLevel());
		// The stored index changes only for a positive value, so a result of zero makes the next
		// fetch start from the same index.
		int maxIndex = body.getLevelsOk();
		if (maxIndex > 0)
		{
			AlroMex.setServerSyncIndex(maxIndex);
		}
	}

	@Override
	public void run()
	{
		try
		{

			// Any exception from the check or the request is logged, and the thread ends without
			// rethrowing.
			if (AccessChecker.getInstance(context).needsSync())
				requestSync(context, SyncTask::onSyncDone);
		}
		catch (Exception e)
		{
			Log.w("AlroMex", "SyncTask", e);
		}
	}

	public static void requestSync(Context context, ResultCallback callback) {
		AccessChecker.getInstance(context).sync(callback);
	}

	/**
	 * The success flag is ignored, so the sync time is updated after a failed sync too.
	 */
	private static void onSyncDone(boolean success)
	{
		AlroMex.updateServerSyncTime();
	}

	private Context context;
}
