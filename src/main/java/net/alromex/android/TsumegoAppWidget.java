/*
 * Draws the current problem of the most recently used problem collection onto home-screen widgets.
 * loadLogic reads that collection's current SGF file and builds a problem logic object.
 * updateWidgets turns it into a status label, a side-to-move stone icon and a rendered board
 * bitmap for each widget id, or a default image when nothing loads. Tapping the board opens the
 * last problem in the activity. The next button sends a broadcast limited to this package, which
 * onReceive handles by advancing the collection and redrawing every widget. System update requests
 * and option changes both end in updateWidgets.
 */
package net.alromex.android;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import app.problems.CursorHolder;
import app.problems.TsumegoCollection;

import java.io.IOException;
import java.io.InputStream;

import net.alromex.android.board.BoardView3;
import net.alromex.android.board.TsumegoAct;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.hactarLite.R;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.view.Diagram;
import net.alromex.tsumego.TsumegoLogic;

/**
 * Implementation of App Widget functionality.
 */
public class TsumegoAppWidget extends AppWidgetProvider {

	/**
	 * Wraps the options lookup behind the static field below, so the field can be replaced. When
	 * that field is null, no options are found and widgets use the default size.
	 */
	static class OptionsProvider {
		Bundle getOptions(AppWidgetManager appWidgetManager, int appWidgetId) {
			return appWidgetManager.getAppWidgetOptions(appWidgetId);
		}
	}

	static OptionsProvider options = new OptionsProvider();

	/**
	 * Returns null in any of these cases: no collection has been used yet, the collection or its
	 * current problem can't be found, or reading or parsing fails. Read and parse errors are
	 * reported before it returns. Only the first game in the SGF file is used.
	 */
	private static TsumegoLogic loadLogic(Context context)
	{
		Uri uri = TsumegoAct.readLastCollectionUri(context);
		if (uri == null) return null;
		try
		{
			TsumegoCollection coll = TsumegoCollection.get(context, uri);
			if (coll == null) return null;
			String current = coll.getCurrent(context);
			if (current == null) return null;
			InputStream is = AndroidFile.getInputStream(context,
					coll.getUri(current));
			SGFFile file = new SGFFile();
			file.readFile(is);
			Game game = file.getGame(0);
			coll.applyToGame(game);
			return TsumegoLogic.create(CursorHolder.defaultCursor, game, null);
		}
		catch (IOException|SGFReadError e)
		{
			AlroMex.reportError(e, "Create problem");
		}

		return null;
	}

	private static Intent openLastIntent(Context context) {
		Intent intent = new Intent(context, TsumegoAct.class);
		intent.setAction("net.alromex.android.tsumego.OPEN_LAST");
		return intent;
	}

	private static Bundle getWidgetOptions(AppWidgetManager appWidgetManager, int appWidgetId) {
		if (options == null) return null;
		return options.getOptions(appWidgetManager, appWidgetId);
	}

	private static void updateWidgets(
			Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds, Bundle options)
	{
		TsumegoLogic lgc = loadLogic(context);
		Diagram diagram = null;
		// These are the defaults when no problem loads: the black-to-play label and a move count
		// of 1. The move count also picks the black stone icon below.
		int tsumegoStatus = R.string.tsumego_status_black;
		int moves = 1;
		if (lgc != null)
		{
			diagram = lgc.getDiagram();
			moves = lgc.getMoveCount();
			switch (lgc.getProblemType()) {
				case SHOW_ORDER: {
					tsumegoStatus = R.string.tsumego_show_order;
					break;
				}
				case SELECT_CORRECT: {
					tsumegoStatus = R.string.tsumego_select_best;
					break;
				}
				case TSUMEGO_CLASSICAL: {
					// Here a move count of 1 means black to play, and any other count means white.
					tsumegoStatus = moves == 1 ?
							R.string.tsumego_status_black :
							R.string.tsumego_status_white;
					break;
				}
				default: {
					// A zero status means no label, so the label text stays empty below.
					tsumegoStatus = 0;
					break;
				}
			}

		}

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		String lab = "";
		// The label is resolved once and shared by every widget in the loop.
		if (tsumegoStatus != 0) lab = context.getResources().getString(tsumegoStatus);
		// Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tsumego_appwidget);

            views.setOnClickPendingIntent(R.id.tsumego_appwidget_button,
					PendingIntent.getActivity(context, 0, openLastIntent(context),
							PendingIntent.FLAG_IMMUTABLE));

			// Setting the package limits the broadcast to this app. onReceive also ignores the
			// action when its target package is another app.
			Intent active = new Intent("net.alromex.android.appwidget.NEXT_PROBLEM");
			active.setPackage(context.getPackageName());
			views.setOnClickPendingIntent(R.id.tsumego_appwidget_next_button,
					PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_IMMUTABLE));

            views.setTextViewText(R.id.tsumego_appwidget_label, lab);
            if (diagram != null) {
				// An options bundle passed in from an options-change callback is used for every
				// widget. Otherwise each widget's own options are looked up.
				Bundle widgetOptions = options;
				if (widgetOptions == null) {
					widgetOptions = getWidgetOptions(appWidgetManager, appWidgetId);
				}
				// With no options, a 110 dp square is used. Sizes are converted from dp to pixels
				// by screen density: a maximum width of 250 dp at density 2.0 gives a 500-pixel
				// bitmap width.
				int w = 110;
				int h = 110;
				if (widgetOptions != null)
				{
					w = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
					h = widgetOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
				}
				w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, displayMetrics);
				h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, displayMetrics);
				Bitmap bm = renderBoard(context, lgc, diagram, w, h);
				views.setImageViewBitmap(R.id.tsumego_appwidget_button, bm);
			}
			else
			{
				views.setImageViewResource(R.id.tsumego_appwidget_button, R.drawable.widget_problem);
			}
			// The same move-count test as the label. It also applies when no problem loaded,
			// because moves stays 1 and the black stone is shown.
			if (moves == 1)
			{
				views.setImageViewResource(R.id.tsumego_appwidget_color, R.drawable.btn_black_stone_small);
			}
			else
			{
				views.setImageViewResource(R.id.tsumego_appwidget_color, R.drawable.btn_white_stone_small);
			}
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

	public static void updateAllWidgets(Context context)
	{
		ComponentName cmp = new ComponentName(
				context, TsumegoAppWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cmp);
		updateWidgets(context, appWidgetManager, appWidgetIds, null);
	}

	@SuppressLint("UnsafeProtectedBroadcastReceiver")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Only the next-problem action is handled here. Every other action goes to the base
		// provider, so the update and options callbacks still arrive.
		if (action.equals("net.alromex.android.appwidget.NEXT_PROBLEM"))
		{
			final String target = intent.getPackage();
			if (target != null && !target.equals(context.getPackageName())) return;
			try
			{
				// On success the collection moves to its next problem and all widgets redraw. The
				// activity is opened instead in three cases: no last collection, the collection
				// lookup returns null, or an IO error occurs.
				Uri uri = TsumegoAct.readLastCollectionUri(context);
				if (uri != null)
				{
					TsumegoCollection coll = TsumegoCollection.get(context, uri);
					if (coll != null)
					{
						coll.selectNextProblem(context);
						updateAllWidgets(context);
						return;
					}
				}
			}
			catch (IOException ignored)
			{
			}
			Intent openIntent = openLastIntent(context);
			// The new-task flag is needed because the activity is started from a receiver context
			// rather than from an activity.
			openIntent.setFlags(openIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(openIntent);
			return;
		}
		super.onReceive(context, intent);
	}

	private static Bitmap renderBoard(Context context, TsumegoLogic lgc, Diagram diagram ,
									  int width, int height)
	{
		return BoardView3.renderBoard(context, lgc.getBoardArea(), diagram,
				width, height);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options)
	{
		// The new options bundle is passed on, so the bitmap size comes from it rather than from a
		// fresh lookup.
		updateWidgets(context, appWidgetManager, new int[] {appWidgetId}, options);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// There may be multiple widgets active, so update all of them
		updateWidgets(context, appWidgetManager, appWidgetIds, null);
	}
}
