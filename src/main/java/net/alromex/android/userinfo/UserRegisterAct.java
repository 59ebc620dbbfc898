/*
 * Lets the user register a nick and, for a user who is already logged in, fetches the account once
 * when the screen opens. The register button and the opening fetch both run RegisterTask. The task
 * saves the identity, resets the network service and calls updateUser, then stores the nick the
 * server returns. The task's initialRead flag selects which dialog follows. pendingInitialRead and
 * launchedByAction are kept in the saved state, so recreating the screen does not repeat a fetch
 * that already succeeded.
 */
package net.alromex.android.userinfo;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import access.UserSession;

import net.alromex.android.AlroMex;
import net.alromex.android.net.NetworkManager;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.session.UpdateUserResponse;
import net.alromex.protocols.json.session.UserInfoMsg;

/**
 * Screen for registering a user name.
 */
public class UserRegisterAct extends Activity {
    protected static String INITIAL_READ_KEY = "InitialRead";
    protected static String INITIAL_READ_OPTIONAL_KEY = "InitialReadOptional";

    /**
     * Kept so onDestroy can cancel a task that is still running.
     */
    protected RegisterTask registerTask = null;

    protected UserSession session;

    protected boolean loggedIn;

    // UI references.
    protected ProgressBar progressBar;
    protected Button registerButton;

    /**
     * pendingInitialRead is true while the opening account fetch has not yet succeeded.
     * launchedByAction is true when the starting intent carried an action.
     */
    protected boolean pendingInitialRead;
    protected boolean launchedByAction;

    /**
     * Performs both the register call and the opening fetch; initialRead selects the dialogs shown
     * when it finishes.
     */
    private class RegisterTask extends AsyncTask<String, Integer, Boolean> {

        boolean initialRead;

        RegisterTask(boolean initialRead) {
            this.initialRead = initialRead;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The identity is saved and the service reset before the request, so updateUser runs
            // with the new credentials. Any exception, including an empty response body, is logged
            // and reported as failure.
            try {
                AlroMex.saveIdentity(params[0], params[1], null);
                NetworkManager.invalidateService();
                NetworkManager.ensureReady();
                UpdateUserResponse userInfo = NetworkManager.requireService().updateUser(
                    params[0], params[1])
                    .execute().body();
                UserInfoMsg ui = userInfo.getUpdateuser();
                // Only a response that contains user info counts as success; the nick it holds
                // replaces the stored identity.
                if (ui != null) { // store the registered nick
                    AlroMex.saveIdentity(ui.getNick(), null, null);
                    return true;
                }
            } catch (Exception ex) {
                Log.w("AlroMex", "registration", ex);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Skips UI work once the activity is closing, so no dialog is shown on a finishing
            // window.
            if (isFinishing())
                return;

            try {
                hideProgress();
                if (success) {
                    if (initialRead) {
                        // Clearing the flag, which is saved with the instance state, stops a
                        // recreated screen from fetching again.
                        pendingInitialRead = false;
                    } else {
                        showRegisterSuccessDialog();
                    }
                } else if (initialRead) {
                    showGetFailedDialog();
                } else {
                    hideProgress();
                    showRegisterFailedDialog();
                }
            } catch (Exception ex) {
                Log.w("AlroMex", "UserRegisterAct.post", ex);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressBar.setProgress(progress[0]);
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Disables the button and the name field while a request runs, so a second task cannot be
     * started.
     */
    private void setControlsEnabled(boolean enabled) {
        registerButton.setEnabled(enabled);
        getUsernameField().setEnabled(enabled);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        setControlsEnabled(true);
    }


    private void attemptRegister() {
        String finalUsername = getUsernameField().getText().toString();
        registerTask = new RegisterTask(false);
        // The entered name is passed as both task parameters, so updateUser receives it in both
        // arguments.
        registerTask.execute(finalUsername, finalUsername);
    }

    private EditText getUsernameField() {
        return findViewById(R.id.usernameEdit);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        setControlsEnabled(false);
    }


    /**
     * Reports a failed opening fetch; its OK button closes the screen unless the screen was
     * started with an intent action.
     */
    public void showGetFailedDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setMessage(R.string.register_execution_get_fail_msg)
                .setPositiveButton(R.string.dialog_error_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!launchedByAction) {
                            finish();
                        }
                    }
                });
        AlertDialog alert = b.create();
        alert.setTitle(R.string.register_execution_get_fail_title);
        alert.show();
    }

    public void showRegisterFailedDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setMessage(R.string.register_execution_fail_msg)
                .setPositiveButton(R.string.dialog_error_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = b.create();
        alert.setTitle(R.string.register_execution_fail_title);
        alert.show();
    }

    public void showRegisterSuccessDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setMessage(R.string.register_execution_ok_msg)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = b.create();
        alert.setTitle(R.string.register_execution_ok_title);
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlroMex.initActivity(this);
        setContentView(R.layout.user_register);

        // Set up the register form.
        progressBar = findViewById(R.id.registerProgressBar);

        registerButton = findViewById(R.id.registerButton);
        session = AlroMex.getDataStore();
        // On recreation the flags come from the saved state; on a fresh start the stored user name
        // is shown, a fetch is marked pending, and launchedByAction is read from the intent.
        if (savedInstanceState != null) {
            pendingInitialRead = savedInstanceState.getBoolean(INITIAL_READ_KEY);
            launchedByAction = savedInstanceState.getBoolean(INITIAL_READ_OPTIONAL_KEY);
        } else {
            getUsernameField().setText(session.userName);
            pendingInitialRead = true;
            launchedByAction = getIntent().getAction() != null;
        }

        loggedIn = session.isLoggedIn();

        // The opening fetch runs only for a logged-in user with a fetch still pending. With no
        // login there is nothing to fetch, so the flag is cleared.
        if (loggedIn) {
            if (pendingInitialRead) { // ensure that user object has been retrieved
                registerTask = new RegisterTask(true);
                registerTask.execute(null, null, null);
            }
        } else {
            pendingInitialRead = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops a request that is still running after the screen is
        // gone.
        if (registerTask != null && registerTask.getStatus() == AsyncTask.Status.RUNNING) {
            registerTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INITIAL_READ_KEY, pendingInitialRead);
        outState.putBoolean(INITIAL_READ_OPTIONAL_KEY, launchedByAction);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void register(View v) {
        attemptRegister();
    }
}
