/*
 * Tests how a stored message of the day becomes an action. storeMessage saves a message,
 * loadMessage returns it while its time limit lasts, and handleAction starts what the stored
 * action names. A plain Activity serves as the context, and its shadow reports the intents that
 * were started. The feedback test starts its own server and sends a message first, so that the
 * "feedback_response" action has a thread to open.
 */
package net.alromex.android.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hactarstub.HactarStubServer;
import net.alromex.android.StubServerHelper;
import net.alromex.android.navigation.SelectTsumegoCategoryAct;
import net.alromex.android.net.NetworkManager;
import net.alromex.protocols.json.messaging.MessageData;
import net.alromex.protocols.json.messaging.MessageOfDayMsg;

@RunWith(RobolectricTestRunner.class)
public class MessageOfTheDayTest {

    /**
     * The show time is in milliseconds, as the 500 ms message that is gone after a 600 ms sleep
     * shows; the "url" entry is what "open_url" opens.
     */
    private static MessageOfDayMsg message(String action, long showTime) {
        MessageOfDayMsg msg = new MessageOfDayMsg();
        msg.setMsg("news");
        msg.setAction(action);
        msg.setActionExtra(Collections.<String, Object>singletonMap("url", "https://example.org/news"));
        msg.setShowTimeMax(showTime);
        return msg;
    }

    @Test
    public void eachActionOpensWhatItNames() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        MessageOfTheDay.storeMessage(act, message("tsumegos", 60000));
        MessageOfTheDay.handleAction(act);
        assertEquals(SelectTsumegoCategoryAct.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // Each handleAction acts on the most recent store, so a new message takes the place of the
        // one before.
        MessageOfTheDay.storeMessage(act, message("purchases", 60000));
        MessageOfTheDay.handleAction(act);
        assertEquals("net.alromex.android.billing3.PurchaseAct",
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        MessageOfTheDay.storeMessage(act, message("open_url", 60000));
        MessageOfTheDay.handleAction(act);
        // "open_url" opens the extra's url with ACTION_VIEW instead of naming an activity.
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
    }

    @Test
    public void aMessageIsKeptUntilItsTimeRunsOut() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Read straight away, the 500 ms message is still there; after 600 ms loadMessage returns
        // null.
        MessageOfTheDay.storeMessage(act, message("tsumegos", 500));
        assertEquals("news", MessageOfTheDay.loadMessage(act).getMsg());
        Thread.sleep(600);
        assertNull(MessageOfTheDay.loadMessage(act));
        // With no message left to load, handleAction starts nothing, even once queued main-thread
        // work has run.
        MessageOfTheDay.handleAction(act);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void aFeedbackAnswerOpensItsThread() throws Exception {
        // Started for this test only and stopped in finally, so a failing assertion does not leave
        // the server running.
        HactarStubServer server = StubServerHelper.start();
        try {
            StubServerHelper.resetAccess();
            Activity act = Robolectric.buildActivity(Activity.class).setup().get();
            // Sending a private message creates the thread that the "feedback_response" action
            // must lead to; the other arguments are left null.
            MessageData sent = NetworkManager.sendPrivateMessage(act, null, null, "hello", null, null);
            MessageOfTheDay.storeMessage(act, message("feedback_response", 60000));
            MessageOfTheDay.handleAction(act);
            Intent started = null;
            // The thread is looked up asynchronously: poll up to 200 times, 50 ms apart, idling
            // the looper each round. If nothing starts, started is still null and the next line
            // fails.
            for (int i = 0; i < 200 && started == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(act).getNextStartedActivity();
            }
            assertEquals(FeedbackAct.class.getName(), started.getComponent().getClassName());
            // The started screen must get the thread of the message sent above.
            assertEquals(sent.getThreadId(), started.getStringExtra(FeedbackAct.THREAD_EXTRA));
        } finally {
            StubServerHelper.stop(server);
        }
    }
}
