/*
 * Starts the app under Robolectric with native graphics, with the HactarStubServer running for the
 * whole class and NetworkManager pointed at it through a system property. The test checks that the
 * Application is AlroMex and that its start-up logged nothing at error level. It then builds the
 * launcher AlromexAct, lays it out at 480×800, writes a PNG of it and prints its visible texts.
 * Finally it calls each button handler and options item and checks which screen each one starts.
 */
package net.alromex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import hactarstub.HactarStubServer;
import net.alromex.android.net.NetworkManager;
import net.alromex.hactarLite.R;

/**
 * Starts the program with the stand-in server of stubs/: AlroMex, then the launcher AlromexAct. Saves
 * target/main-screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlromexActTest {

    /**
     * Shared by the whole class: started once in startServer and stopped in stopServer.
     */
    private static HactarStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HactarStubServer.start(0);
        // The property is set before any activity is built, so network calls go to the local
        // server; stopServer clears it so later classes do not inherit it.
        System.setProperty(NetworkManager.SERVER_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(NetworkManager.SERVER_PROPERTY);
        server.stop();
    }

    private static void visibleTexts(View v, List<String> out) {
        // A hidden or gone view is skipped together with its whole subtree, and TextViews with
        // empty text are left out.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                visibleTexts(((ViewGroup) v).getChildAt(i), out);
    }

    private static String started(AlromexAct act) {
        Intent intent = shadowOf(act).getNextStartedActivity();
        // An explicit intent is reported as its class name minus the "net.alromex.android."
        // prefix, for example "help.AboutAct"; an implicit one is reported by its action.
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next start in order.
        return intent.getComponent() != null ? intent.getComponent().getClassName().substring("net.alromex.android.".length()) : intent.getAction();
    }

    @Test
    public void mainScreenOpensAndStartsTheScreensItNames() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AlroMex);
        // The application is created before the test body runs, so its start-up logs are already
        // captured here.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("AlroMex"))
            assertTrue(log.msg, log.type < android.util.Log.ERROR);    // AlroMex.onCreate ran whole
        AlromexAct act = Robolectric.buildActivity(AlromexAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = act.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480×800, the same size as the bitmap,
        // so the drawing covers the whole screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        visibleTexts(root, texts);
        System.out.println("Main screen: " + texts);

        // One view is passed to every handler. The handlers are looked up by name with reflection,
        // so each must stay public and take a single View.
        View button = act.findViewById(R.id.main_note_text);
        String[][] buttons = {{"playNow", "navigation.SelectGameTypeAct"}, {"solveProblems", "navigation.SelectTsumegoCategoryAct"},
                {"createGame", "fileAccess.FileBrowser"}, {"editGame", "fileAccess.FileBrowser"},
                {"searchGames", "search.SearchStartAct"}, {"showIntro", "help.HelpSgfAct"}};
        for (String[] b : buttons) {
            AlromexAct.class.getMethod(b[0], View.class).invoke(act, button);
            assertEquals(b[0], b[1], started(act));
        }
        // A bare MenuBuilder is filled by onCreateOptionsMenu, so each item can be found by id and
        // passed to onOptionsItemSelected. The help item starts a view intent and is therefore
        // checked by its action.
        MenuBuilder menu = new MenuBuilder(act);
        act.onCreateOptionsMenu(menu);
        int[] items = {R.id.menu_about, R.id.menu_feedback, R.id.menu_purchase, R.id.menu_preferences, R.id.menu_help};
        String[] screens = {"help.AboutAct", "help.FeedbackAct", "billing3.PurchaseAct", "userinfo.PreferenceAct", Intent.ACTION_VIEW};
        for (int i = 0; i < items.length; i++) {
            act.onOptionsItemSelected(menu.findItem(items[i]));
            assertEquals(screens[i], started(act));
        }
        // Runs whatever the clicks queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
