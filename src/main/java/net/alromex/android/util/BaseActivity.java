package net.alromex.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.Properties;

import net.alromex.android.AlroMex;
import net.alromex.android.datastore.GameCollection;
import net.alromex.android.help.HelpSgfAct;
import net.alromex.android.net.EventManagement;
import net.alromex.android.userinfo.PreferenceAct;
import net.alromex.hactarLite.R;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.util.GsonHelpers;

/**
 * Base for the app's activities: toolbar setup, shared menu handling, the wait dialog, permission
 * results and raw resource loading.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * convert device independent pixel to actual pixels
     * @param c context to determine resolution
     * @param dp pixels to convert
     */
    public static float dpToPx(Context c, float dp) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        // 160 dpi is the baseline density: 24 dp at 480 dpi gives 72 px.
        return dp * (metrics.densityDpi) / 160f;
    }

    protected final Gson gson;

    //todo: find a better way of dealing with toolbar
    /**
     * Instance of toolbar.
     * May not be initialized.
     */
    protected Toolbar toolbar;

    public BaseActivity() {
        gson = GsonHelpers.configFull(new GsonBuilder()).create();
    }

    /**
     * Callback for Wait dialog creation
     */
    public View dialogWaitInit(ConfirmDialog dialog) {
        // Returns an indeterminate spinner as the dialog body.
        ProgressBar waitDialogProgress = new ProgressBar(this);
        waitDialogProgress.setIndeterminate(true);
        return waitDialogProgress;
    }

    protected void dismissSafely(DialogFragment dialog) {
        // Nothing is dismissed once the activity is finishing; a NullPointerException from z2 is
        // swallowed.
        if (!isFinishing() && dialog != null) {
            try {
                dialog.dismiss();
            }
            catch (NullPointerException e) {
                // ignored
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu items get the same handling as options-menu items before falling back to
        // the superclass.
        if (handleMenuItem(item))
            return true;
        else
            return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlroMex.initActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item skips handleMenuItem and goes straight to the superclass.
        if (item != null && handleMenuItem(item))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        // Only request code 2 reaches the hooks; every other code goes only to the superclass.
        if (2 == requestCode) {
            int denial = 0;
            // A single denied permission makes the whole request count as denied.
            for (int res: grantResults)
                denial |= (PackageManager.PERMISSION_DENIED == res) ? 1 : 0;
            // an empty result means the request was cancelled
            if(0 != denial || 0 == grantResults.length)
                onPermissionDenied(requestCode);
            else
                onPermissionGranted(requestCode);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onUserLeaveHint() {
        EventManagement.onActivityPaused(this);
        super.onUserLeaveHint();
    }

    /**
     * Load SGF from RawResource.
     * Return null on error.
     * @param rawResourceId resource id (i.e. R.raw.file)
     */
    protected SGFFile loadSgfResource(int rawResourceId) {
        InputStream stream = null;
        try {
            stream = getResources().openRawResource(rawResourceId);
            SGFFile f = new SGFFile();
            f.readFile(stream);
            return f;
        } catch (IOException|SGFReadError e) {
            // Only IOException and SGFReadError yield null; other exceptions propagate. The stream
            // is closed in every case.
            Log.w("AlroMex", "Loading resource", e);
        }
        finally {
            if (stream != null)
                try {
                    stream.close();
                }
                catch (IOException e) {
                    //nothing to do about it
                }
        }
        return null;
    }

    /**
     * Load Properties from RawResource.
     * Return null on error.
     * @param rawResourceId resource id (i.e. R.raw.file)
     */
    protected Properties loadPropertiesResource(int rawResourceId) {
        Properties loaded = new Properties();
        try {
            try (InputStreamReader reader = new InputStreamReader(getResources().openRawResource(rawResourceId))){
                loaded.load(reader);
            } catch (MalformedInputException | UnmappableCharacterException e) { // open file as binary and decode by itself
                // Drops entries read before the decoding error, so the second load starts empty.
                loaded.clear(); // will not throw
                try (InputStream stream = getResources().openRawResource(rawResourceId);) {
                    loaded.load(stream);
                }
            }
        } catch (IOException e) {
            Log.w("AlroMex", "Loading resource", e);
            loaded = null;
        }
        return loaded;
    }

    @Override
    public void setContentView(int layoutResbyID) {
        super.setContentView(layoutResbyID);
        // Reassigned on every setContentView, so toolbar is null after a layout without
        // R.id.toolbar.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
    }

    /**
     * onClick handler to switch graphical board
     * @param v ignored
     */
    public void switchGraphicBoard(View v) {
        AlroMex.setGraphicBoardEnabled(!AlroMex.isGraphicBoardEnabled());
    }

    /**
     * Action bar menu items handling
     * @param item menu's item
     * @return true if handled
     */
    protected boolean handleMenuItem(MenuItem item) {
        // Hook run before every menu action; its result is ignored here.
        prepareAction();
        switch (item.getItemId()) {
            case R.id.menu_preferences:
                openPreferences();
                return true;

            case R.id.menu_help:
                openHelp();
                return true;

            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // With no parent activity declared, Up does nothing but is still reported as
                // handled.
                if (upIntent != null) {
                    // A task root has nothing beneath it to return to, so a new back stack is
                    // built.
                    if (isTaskRoot() || NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        // This activity is NOT part of this app's task, so create a new task
                        // when navigating up, with a synthesized back stack.
                        TaskStackBuilder.create(this)
                                // Add all of this activity's parents to the back stack
                                .addNextIntentWithParentStack(upIntent)
                                // Navigate up to the closest parent
                                .startActivities();
                    } else {
                        // This activity is part of this app's task, so simply
                        // navigate up to the logical parent activity.
                        NavUtils.navigateUpTo(this, upIntent);
                    }
                }
                return true;
            default:
                // Not handled here; the caller passes it to the superclass.
                return false;
        }
    }

    /**
     * Show Help for the given topic
     * @param category help topic
     */
    public void openHelpTopic(String category) {
        prepareAction();
        AlroMex.showHelp(this, category);
    }

    /**
     * Open Preference screen
     */
    public void openPreferences() {
        prepareAction();
        Intent intent = new Intent(getApplicationContext(), PreferenceAct.class);
        startActivity(intent);
    }

    /**
     * Show instruction for the given game rule
     * @param atariGo true for ATARI-Go, false for conventional GO
     * @param captures number of captures for ATARI-Go, ignored if atariGo == false
     */
    public void openRulesHelp(boolean atariGo, int captures) {
        prepareAction();
        Intent intent = new Intent(this, HelpSgfAct.class);
        intent.setAction(atariGo ? "net.alromex.android.intent.RULES_ATARIGO" : "net.alromex.android.intent.RULES_GO");
        if (atariGo)
            intent.putExtra("net.alromex.android.intent.RULES_ATARIGO_CAPTURE", captures);
        startActivity(intent);
    }

    /**
     * Instruction for the game rule
     * @param collection game definition
     */
    public void openRulesForCollection(GameCollection collection) {
        if (null == collection)
            return;
        // Custom collections open the ATARI-Go rules with their source number as the capture
        // count; others open the GO rules.
        openRulesHelp(collection.isCustom(), collection.getSourceNumber());
    }

    protected boolean prepareAction() {
        return false;
    }

    /**
     * Hook for Back (and other keys): a subclass returns true when it consumed the press.
     */
    protected boolean handleBackPress() {
        return false;
    }

    public void showHelp(View v){
        openHelp();
    }

    /**
     * Open help screen
     */
    public void openHelp() {
        openHelpTopic("");
    }

    /**
     * Show Wait dialog. May be called multiply.
     * Use <i>dismissWaitDialog</i> to close dialog.
     */
    public void showWaitDialog(int cancel, int title, int message, Object... args) {
        // Only one wait dialog at a time, found by the "waitDialog" tag that findWaitDialog also
        // uses.
        if (findWaitDialog() != null)
            return; // already opened

        ConfirmDialog.DialogBuilder builder = new ConfirmDialog.DialogBuilder();
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message, args);
        // The cancel and init callbacks are looked up by name, so renaming dialogWaitCancel or
        // dialogWaitInit breaks the wait dialog.
        builder.setCancelButton(cancel, "dialogWaitCancel");
        builder.setViewInitMethod("dialogWaitInit");
        ConfirmDialog dialog = builder.build();
        dialog.show(getSupportFragmentManager(), "waitDialog");
    }

    @Override
    protected void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Empty hooks for request code 2; subclasses override them to react.
     */
    protected void onPermissionGranted(int requestCode) {

    }

    protected void onPermissionDenied(int requestCode) {

    }

    public void showPopup(View v) {
        v.showContextMenu();
    }

    public void showPreferences(View v) {
        openPreferences();
    }

    /**
     * Callback for Wait dialog's cancel button
     */
    public void dialogWaitCancel(ConfirmDialog dialog) {
        // Cancelling the wait dialog ends the activity.
        exitActivity();
    }

    public void exitActivity() {
        finish();
    }

    public void dismissWaitDialog() {
        // Does nothing when no wait dialog is shown.
        dismissSafely(findWaitDialog());
    }

    protected DialogFragment findWaitDialog() {
        return (DialogFragment)getSupportFragmentManager().findFragmentByTag("waitDialog");
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Same toolbar wiring as the layout-id overload; keep both in step.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
    }
}
