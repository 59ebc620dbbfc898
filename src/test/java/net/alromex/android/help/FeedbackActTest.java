/*
 * Runs the feedback screen against one HactarStubServer, started before all tests and stopped
 * after them. Access is reset before every test. The test sends a message that carries a game,
 * then waits for the confirmation dialog. It then opens the message's thread again by its id and
 * finds the message, with its board, and the server's reply. Results arrive asynchronously and
 * reach the views only once queued main-thread work runs, so every check goes through waitFor,
 * which idles the main looper before each poll.
 */
package net.alromex.android.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hactarstub.HactarStubServer;
import net.alromex.android.StubServerHelper;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.messaging.MessageData;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActTest {

    /**
     * Shared by all tests in the class; set in startServer and stopped in stopServer.
     */
    private static HactarStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServerHelper.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServerHelper.stop(server);
    }

    @Before
    public void newApp() throws Exception {
        // Done before each test rather than once per class, so a test does not reuse the access
        // state left by the one before it.
        StubServerHelper.resetAccess();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms each (about ten seconds) before failing; the looper is idled
        // before each check so that results already posted are delivered.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private static String rowText(RecyclerView list, int row) {
        // A RecyclerView makes no child views until it is measured and laid out; 480 by 4000 gives
        // room for the rows read here. The row index is used as a child index, so it matches the
        // adapter position only while every row fits.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.getChildAt(row).findViewById(R.id.message_text)).getText().toString();
    }

    @Test
    public void aMessageIsSentAndAppearsInItsThread() throws Exception {
        // The message text and the SGF game travel as extras; with a game attached, the screen is
        // expected to show its board.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackAct.class)
                .putExtra(Intent.EXTRA_TEXT, "Is this move good?")
                .putExtra(FeedbackAct.SGF_TEXT_EXTRA, "(;SZ[9];B[ee];W[dc])");
        FeedbackAct act = Robolectric.buildActivity(FeedbackAct.class, intent).setup().get();
        assertEquals(View.VISIBLE, act.findViewById(R.id.feedback_board).getVisibility());
        act.findViewById(R.id.feedbackSend).performClick();
        // The dialog appears only after the server has answered, so the test waits until one is
        // showing before reading its message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(act.getString(R.string.feedback_execution_ok_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The sent message is the adapter's first item; its thread id is what reopens the thread
        // below.
        MessageData sent = ((FeedbackAct.MessageAdapter) ((RecyclerView) act.findViewById(R.id.message_list))
                .getAdapter()).getCurrentList().get(0);
        assertEquals("Is this move good?", sent.getMessage().getMessage());

        // the thread, opened again, holds the message with its game and the server's answer
        String threadId = sent.getThreadId();
        // Given only the thread id, the screen loads the thread itself; two items are expected:
        // the sent message and the server's reply.
        FeedbackAct again = Robolectric.buildActivity(FeedbackAct.class,
                new Intent(act, FeedbackAct.class).putExtra(FeedbackAct.THREAD_EXTRA, threadId)).setup().get();
        RecyclerView thread = again.findViewById(R.id.message_list);
        waitFor(() -> thread.getAdapter().getItemCount() == 2);
        assertEquals("Is this move good?", rowText(thread, 0));
        assertEquals(View.VISIBLE, thread.getChildAt(0).findViewById(R.id.message_board).getVisibility());
        // "Is this move good?" is 18 characters, so the reply's opening reports the length of the
        // sent text and that a game was attached.
        assertTrue(rowText(thread, 1).startsWith("Received 18 characters and a game"));
    }
}
