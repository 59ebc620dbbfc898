/*
 * Checks under Robolectric that the about screen shows its version line and the licence-refusal
 * text, and that its feedback action starts the feedback screen.
 */
package net.alromex.android.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.alromex.hactarLite.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActTest {

    @Test
    public void showsTheVersionAndTheRefusedLicence() {
        AboutAct act = Robolectric.buildActivity(AboutAct.class).setup().get();
        String version = ((TextView) act.findViewById(R.id.about_hactar_info_text)).getText().toString();
        // The text must be "Version: 1.0 (1) id=", then exactly ten characters, then " / " and one
        // or more digits; the text itself is the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(version, version.matches("Version: 1\\.0 \\(1\\) id=.{10} / \\d+"));
        assertEquals("No Market license.",
                ((TextView) act.findViewById(R.id.about_hactar_license_text)).getText().toString());

        // The test passes a null view, so sendFeedback has to start FeedbackAct without using its
        // argument.
        act.sendFeedback(null);
        assertEquals(FeedbackAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }
}
