/*
 * Writes a small 9×9 game to a temporary file, opens it in EditorAct, and drives the game-info
 * screen from the editor's menu all the way back to the file on disk. The editor's request intent
 * is used to build a separate GameinfoEditAct, and that activity's result intent is handed back to
 * the editor with receiveResult. The editor is then paused, and after the looper settles the file
 * is parsed again with SGFFile to check both the edited fields and the untouched ones. The main
 * looper is idled between steps because loading and saving finish off the test thread.
 */
package net.alromex.android.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.alromex.android.gameinfo.GameinfoEditAct;
import net.alromex.hactarLite.R;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.property.ValueInfo;

/** Game info: opened from the editor, edited on both pages, written back into the game's file. */
@RunWith(RobolectricTestRunner.class)
public class GameinfoEditTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sleeps 20 ms and then runs pending main-looper tasks, once per round, so results posted from
     * background work get delivered; settle(5) therefore allows about 100 ms.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void editedInfoIsSavedInTheFile() throws Exception {
        File file = folder.newFile("game.sgf");
        Files.write(file.toPath(), "(;GM[1]SZ[9]PB[Black]PW[White];B[cc])".getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(Intent.ACTION_EDIT, Uri.fromFile(file));
        open.setClass(RuntimeEnvironment.getApplication(), EditorAct.class);
        ActivityController<EditorAct> editor = Robolectric.buildActivity(EditorAct.class, open).setup();
        EditorFrag frag = editor.get().editorFragment;
        // Polls for at most 250 rounds, about 5 s, until the editor fragment has loaded the game.
        for (int i = 0; i < 250 && frag.game == null; i++)
            settle(1);

        shadowOf(editor.get()).clickMenuItem(R.id.menu_gameinfo);
        // The menu click starts the info screen for a result; this request intent is later used
        // both to build GameinfoEditAct and as the request key passed to receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(editor.get()).getNextStartedActivityForResult();
        assertEquals(GameinfoEditAct.class.getName(), request.intent.getComponent().getClassName());
        GameinfoEditAct info = Robolectric.buildActivity(GameinfoEditAct.class, request.intent).setup().get();
        settle(5);

        EditText black = info.findViewById(R.id.infoedit_black_name);
        assertEquals("Black", black.getText().toString());
        black.setText("Honinbo Shusaku");
        ((EditText) info.findViewById(R.id.infoext_event)).setText("Castle game");
        // Called directly with null instead of a button click; it must finish the screen and set a
        // result whose serializable extra carries the edited ValueInfo.
        info.infoOk(null);
        assertTrue(info.isFinishing());
        Intent result = shadowOf(info).getResultIntent();
        assertEquals("Honinbo Shusaku",
                ((ValueInfo) result.getSerializableExtra("net.alromex.android.Gameinfo.value")).getBlackPlayer());

        // The result is fed back under the original request intent, then the editor is paused; the
        // ten settle rounds give the write time to finish before the file is read.
        shadowOf(editor.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
        editor.pause();
        settle(10);
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        ValueInfo read = new SGFFile(saved).getGame(0).getFirstGameinfo();
        // The saved text is used as the assertion message, so a failure shows what was written;
        // white's name must come back unchanged, and the event text lands under the SGF EV
        // property.
        assertEquals(saved, "Honinbo Shusaku", read.getBlackPlayer());
        assertEquals("White", read.getWhitePlayer());
        assertEquals("Castle game", read.getTextValues().get("EV"));
    }
}
