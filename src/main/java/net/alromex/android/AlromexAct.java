/*
 * Main menu screen whose buttons open the file browser in create or open mode, the game-type
 * picker, the tsumego categories, search, recent pro games and the SGF intro. Each of these opens
 * with a scale-up transition from the pressed button. The options menu opens about, feedback and
 * purchase. While started it listens for message-of-the-day updates and shows the latest in a note
 * view, and on each resume it shows any pending access notices.
 */
package net.alromex.android;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import access.AccessChecker;

import net.alromex.android.fileAccess.FileBrowser;
import net.alromex.android.help.AboutAct;
import net.alromex.android.help.FeedbackAct;
import net.alromex.android.help.HelpSgfAct;
import net.alromex.android.help.MessageOfTheDay;
import net.alromex.android.navigation.SelectGameTypeAct;
import net.alromex.android.navigation.SelectTsumegoCategoryAct;
import net.alromex.android.search.SearchStartAct;
import net.alromex.android.util.BaseActivity;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.messaging.MessageOfDayMsg;

public class AlromexAct extends BaseActivity implements MessageOfTheDay.MessageOfDayListener {

    private void setNoteText(MessageOfDayMsg msg) {
        TextView noteView = findViewById(R.id.main_note_text);
        // A null message clears the note; otherwise the message text is rendered as HTML.
        if (msg != null)
            noteView.setText(Html.fromHtml(msg.getMsg()));
        else
            noteView.setText("");
    }
    
    public void openFeedback() {
    	// show feedback view
    	Intent intent = new Intent(this, FeedbackAct.class);
    	startActivity(intent);
    }

	public void openAbout() {
		// open about dialog
		Intent intent = new Intent(this, AboutAct.class);
		startActivity(intent);
	}

	/**
     * Handler to create new game. This launches the appropriate pick-game panel.
     * @param button selected
     */
    public void createGame(View button) {
        Intent intent=new Intent(this, FileBrowser.class);
        // Opens the same file browser as editGame; only the intent action differs, CREATE here and
        // OPEN there.
        intent.setAction("net.alromex.android.fileAccess.FileBrowser.CREATE");
        startActivity(intent, transitionOptions(button));
    }

	/**
	 * Handler to edit game. This launches the appropriate pick game panel.
	 * @param button selected
	 */
    public void editGame(View button) {
		Intent intent=new Intent(this, FileBrowser.class);
		intent.setAction("net.alromex.android.fileAccess.FileBrowser.OPEN");
		startActivity(intent, transitionOptions(button));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.main_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// A null item falls through to the superclass.
    	if (item != null) {
    		int itemId = item.getItemId();
		    if (itemId == R.id.menu_about) {
			    openAbout();
			    return true;
		    }
			if (itemId == R.id.menu_feedback) {
				openFeedback();
				return true;
		    }
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so notices queued while another screen was shown appear when the
		// user returns here.
		AccessChecker.getInstance(AlroMex.getContext()).getNotices().showPending(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so messages update the note only while this
		// screen is started.
		MessageOfTheDay.setListener(this);             // listen for messages received
        // set last known message read
        setNoteText(MessageOfTheDay.loadMessage(this));
	}

	@Override
	protected void onStop() {
		MessageOfTheDay.removeListener(this);
		super.onStop();
	}
	
    public void playNow(View button) {
    	Intent intent = new Intent(this, SelectGameTypeAct.class);
        startActivity(intent, transitionOptions(button));
    }
    public void proGames(View button) {
		// createRecentIntent may return null, in which case nothing opens.
		Intent intent = SearchStartAct.createRecentIntent(this, null);
		if (intent != null)
			startActivity(intent, transitionOptions(button));
	}

	public void searchGames(View button) {
		// open search window
		Intent intent = new Intent(this, SearchStartAct.class);
		startActivity(intent, transitionOptions(button));
	}

    public void showIntro(View button) {
    	Intent intent = new Intent(this, HelpSgfAct.class);
    	startActivity(intent, transitionOptions(button));
    }
    public void solveProblems(View button) {
        Intent intent = new Intent(this, SelectTsumegoCategoryAct.class);
        startActivity(intent, transitionOptions(button));
    }

	@Override
	protected boolean handleMenuItem(MenuItem item) {
		// Purchase is handled here; other items go to BaseActivity.
		if (item.getItemId() == R.id.menu_purchase) {
			AccessChecker.getInstance(this).startPurchase(this);
			return true;
		}
		return super.handleMenuItem(item);
	}

	private Bundle transitionOptions(View view) {
		ActivityOptions options;
		// The new screen grows from the button's bounds, starting at its top-left corner and
		// covering its full width and height.
		options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
		return options.toBundle();
	}
	public void noteAction(View view) {
        // Tapping the note passes its action to MessageOfTheDay.
        MessageOfTheDay.handleAction(this);
    }

	@Override
	public void onMessage(MessageOfDayMsg msgOfDay) {
		// Called by MessageOfTheDay while this screen is registered, and replaces the note text.
		setNoteText(msgOfDay);
	}

}
