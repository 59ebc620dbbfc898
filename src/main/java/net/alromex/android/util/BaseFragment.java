package net.alromex.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.alromex.android.AlroMex;
import net.alromex.android.help.HelpSgfAct;
import net.alromex.hactarLite.R;

/**
 * Base for the app's fragments: menu dispatch, the wait dialog, popups, setting toggles and a
 * resumed flag.
 */
public class BaseFragment extends Fragment {

    /**
     * True until the first onPause or onSaveInstanceState, so a fresh fragment counts as resumed.
     */
    private boolean resumed = true;

    /**
     * Measure view width as needed for wrap_content. Allows to measure width before Activity possibly calculated it.
     * For example to use with PopupWindow to be below the view
     * @return width in actual pixels
     */
    public static int measureViewWidth(Context ctx, LayoutInflater inflater, int layoutId)
    {
        int parentWidth = ctx.getResources().getConfiguration().screenWidthDp;
        int parentHeight = ctx.getResources().getConfiguration().screenHeightDp;

        FrameLayout parentLayout = new FrameLayout(ctx);
        // With attachToRoot true, inflate returns parentLayout, so the measured width is that of
        // the frame wrapping the layout.
        View view = inflater.inflate(layoutId, parentLayout, true);
        view.forceLayout();
        // A plain int carries no mode bits, so each spec is UNSPECIFIED and the view measures to
        // its content.
        view.measure(parentWidth, parentHeight);
        int width = view.getMeasuredWidth();
        // Detaches the inflated views so the temporary frame holds nothing afterwards.
        parentLayout.removeAllViews();
        return width;
    }

    /**
     * Explicitly ask the current activity to update the options menu.
     */
    protected void refreshOptionsMenu() {
        FragmentActivity activity = getActivity();
        if (null != activity)
            activity.invalidateOptionsMenu();
    }

    /**
     * Show a PopupWindow near a view -- above, below or to left/right of it.
     *
     * @param toolTipView   The PopUp View
     * @param refView       The view to position from.
     */
    public void showWindowNearView(final View refView, final PopupWindow toolTipView){

        int[] refLocation = new int[2];
        refView.getLocationOnScreen(refLocation);

        int refX = refLocation[0];
        int refY = refLocation[1];
        int posX;
        int posY;

        // Requires an attached activity; getHeight and getWidth give the display size in pixels.
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        int screenHeight = display.getHeight();
        int screenWidth = display.getWidth();

        int gravity = Gravity.NO_GRAVITY;

        // left-right position
        if(2* screenWidth/3 < refX){
            gravity |= Gravity.RIGHT;
            posX = screenWidth - refX - refView.getWidth();
        } else {
            gravity |= Gravity.LEFT;
            posX = refX;
        }

        // up-down position
        if(screenHeight/2 < refY){
            gravity |= Gravity.BOTTOM;
            posY = screenHeight - refY;
        } else {
            gravity |= Gravity.TOP;
            // Upper half: the popup starts just below the view.
            posY = refY + refView.getHeight();
        }

        toolTipView.showAtLocation(refView, gravity,
                posX, posY);
    }

    /**
     * Show instruction for the given game rule
     * @param atariGo true for ATARI-Go, false for conventional GO
     * @param captures number of captures for ATARI-Go, ignored if atariGo == false
     */
    public void openRulesHelp(boolean atariGo, int captures) {
        Intent intent = new Intent(getActivity(), HelpSgfAct.class);
        intent.setAction(atariGo ? "net.alromex.android.intent.RULES_ATARIGO" : "net.alromex.android.intent.RULES_GO");
        if (atariGo)
            intent.putExtra("net.alromex.android.intent.RULES_ATARIGO_CAPTURE", captures);
        startActivity(intent);
    }

    /**
     * Action bar menu items handling
     * @param item menu's item
     * @return true if handled
     */
    protected boolean handleMenuItem(MenuItem item) {
        return false;
    }

    /**
     * Popup Wait dialog to prevent some user actions
     * and indicate execution of potentially long-lasting operation
     * @param cancel title for cancel button
     * @param title title for dialog
     * @param message message for dialog
     * @param args message format arguments
     */
    public void showWaitDialog(int cancel, int title, int message, Object... args) {
        if (findWaitDialog() != null)
            return; // already opened

        ConfirmDialog.DialogBuilder builder = new ConfirmDialog.DialogBuilder();
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message, args);
        builder.setCancelButton(cancel, "dialogWaitCancel");
        // If showing throws IllegalStateException, no dialog appears and nothing is reported.
        // Unlike the activity's dialog, no view init method is set.
        try {
            builder.build().show(getActivity().getSupportFragmentManager(), "waitDialog");
        }
        catch (IllegalStateException e) {
            // nothing to do
        }
    }

    /**
     * Switch GraphicBoard setting
     */
    public void toggleGraphicBoard() {
        AlroMex.setGraphicBoardEnabled(!AlroMex.isGraphicBoardEnabled());
        refreshOptionsMenu();
    }

    /**
     * Switch Labels setting
     */
    public void toggleLabels() {
        AlroMex.setKeepScreenOn(!AlroMex.isKeepScreenOn());
        refreshOptionsMenu();
    }

    /**
     * Switch move numbers setting
     */
    public void toggleMoveNumbers() {
        AlroMex.setShowCoordinates(!AlroMex.isShowCoordinates());
        refreshOptionsMenu();
    }

    /**
     * Switch debug setting
     */
    public void toggleDebugMode() {
        AlroMex.setSoundOn(!AlroMex.isSoundOn());
        refreshOptionsMenu();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (handleMenuItem(item))
            return true;
        else
            return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && handleMenuItem(item))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume returns, while onPause and onSaveInstanceState clear it before calling super.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        resumed = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Open help screen
     */
    public void openHelp() {
        openHelpTopic("");
    }

    /**
     * Show Help for the given topic
     * @param category help topic
     */
    public void openHelpTopic(String category) {
        AlroMex.showHelp(getActivity(), category);
    }

    /**
     * Callback for Wait dialog
     */
    public void dialogWaitCancel(ConfirmDialog dialog) {
        closeHost();
    }

    public void showPopup(View v) {
        v.showContextMenu();
    }

    public PopupWindow createPopupWindow(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(layoutId, null, false);

        final PopupWindow window = new PopupWindow(getActivity());
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        window.setContentView(layout);
        window.setOutsideTouchable(true);

        return window;
    }

    protected void dismissSafely(DialogFragment dialog) {
        // Unlike the activity version, there is no isFinishing check.
        if (null != dialog) {
            try {
                dialog.dismiss();
            }
            catch (NullPointerException e) {
                // ignored
            }
        }
    }

    @Nullable
    protected DialogFragment findWaitDialog() {
        // Null while the fragment is detached.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return null;
        return (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("waitDialog");
    }

    /**
     * Just call Activity.finish but is used in respect of callback from WaitDialog in Fragments
     */
    public void closeHost() {
        FragmentActivity activity = getActivity();
        // Requires an attached activity.
        activity.finish();
    }

    protected void populateSpinner(int resourceId, Spinner spinner) {
        // resourceId must name a string array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                spinner.getContext(), resourceId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public boolean isActive() {
        // True only while the flag says resumed and the fragment is attached to an activity that
        // is not finishing.
        return resumed && getActivity() != null && !getActivity().isFinishing();
    }
}
