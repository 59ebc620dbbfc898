/*
 * Checks that TaskRunner runs a BackgroundTask's work and hands its result or its exception back
 * to the main thread. runTask starts a task that doubles 21 or throws, waits for the work to
 * begin, and then idles the main looper until onPostExecute or onError has written to got. Each
 * callback writes whether it ran on the main looper's thread, followed by the result or the
 * message, so success gives "true42" and failure "truefailed".
 */
package net.alromex.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskRunnerTest {

    /** Result or error, as the UI thread got it. */
    private final StringBuilder got = new StringBuilder();

    private void runTask(final boolean fail) throws InterruptedException {
        // Counted down inside doInBackground, so the wait below ends once the work has started, or
        // after 5 seconds.
        final CountDownLatch worked = new CountDownLatch(1);
        TaskRunner.execute(21, new BackgroundTask<Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer param) throws IOException {
                worked.countDown();
                if (fail)
                    throw new IOException("failed");
                return param * 2;
            }

            @Override
            protected void onPostExecute(Integer result) {
                got.append(Thread.currentThread() == Looper.getMainLooper().getThread()).append(result);
            }

            @Override
            protected void onError(Exception e) {
                got.append(Thread.currentThread() == Looper.getMainLooper().getThread()).append(e.getMessage());
            }
        });
        worked.await(5, TimeUnit.SECONDS);
        // the result is posted to the UI thread after the work ends
        for (int i = 0; i < 50 && got.length() == 0; i++) {
            // At most 50 rounds of 20 ms; the loop stops as soon as got holds anything.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resultAndErrorReachTheUiThread() throws InterruptedException {
        runTask(false);
        assertEquals("true42", got.toString());
        // Cleared so the second run's text is checked on its own.
        got.setLength(0);
        runTask(true);
        assertEquals("truefailed", got.toString());
    }
}
