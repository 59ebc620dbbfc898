/*
 * Serves an SGF game from a local JDK HttpServer and follows the whole route a browsable http link
 * takes. The package manager must resolve the link to HttpLoader alone; HttpLoader must finish and
 * start the editor with the same URI; and EditorAct must download and parse the game. The server
 * binds port 0 so the system picks a free port, which is then read back into the link, and the
 * finally block stops the server even when an assertion fails.
 */
package net.alromex.android.board;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.alromex.android.util.HttpLoader;
import net.alromex.sgf.BoardPosition;

/** A web link to an SGF file: the manifest routes it to HttpLoader, which hands it to the editor. */
@RunWith(RobolectricTestRunner.class)
public class HttpLinkTest {

    @Test
    public void anHttpSgfLinkOpensInTheEditor() throws Exception {
        byte[] sgf = "(;GM[1]SZ[9];B[dd];W[ff])".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/games/pro.sgf", exchange -> {
            // The length argument is the exact body size, so the response goes out with that
            // Content-Length and closing the stream completes it.
            exchange.sendResponseHeaders(200, sgf.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sgf);
            }
        });
        server.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/games/pro.sgf");
            Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
            // Queries the activities declared to accept this intent, with flags 0; exactly one
            // match shows that no other activity also claims the link.
            List<ResolveInfo> handlers = ctx.getPackageManager().queryIntentActivities(view, 0);
            assertEquals(1, handlers.size());
            assertEquals(HttpLoader.class.getName(), handlers.get(0).activityInfo.name);

            // The resolved class is set on the intent so buildActivity starts the same activity
            // the system would pick.
            view.setClassName(ctx, handlers.get(0).activityInfo.name);
            HttpLoader loader = Robolectric.buildActivity(HttpLoader.class, view).setup().get();
            assertTrue(loader.isFinishing());
            Intent edit = shadowOf(loader).getNextStartedActivity();
            assertEquals(link, edit.getData());
            EditorFrag frag = Robolectric.buildActivity(EditorAct.class, edit).setup().get().editorFragment;
            // Waits at most 250 × 20 ms, about 5 s, for the background load to set the game; the
            // assertNotNull afterwards is what reports a timeout.
            for (int i = 0; i < 250 && frag.game == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(frag.game);
            frag.goForwardOne();
            // The first move B[dd] must come out as (3, 3), which ties the SGF letters to
            // zero-based coordinates, with a as 0.
            assertEquals(BoardPosition.getPosition(3, 3), frag.getCurrentNode().getBoardMove().getPosition());
        } finally {
            server.stop(0);
        }
    }
}
