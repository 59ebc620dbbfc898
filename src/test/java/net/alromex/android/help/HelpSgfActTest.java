/*
 * Opens the SGF help screen once per intent action and checks which page the toolbar spinner
 * selects. Each action name gets the "net.alromex.android.intent." prefix. RULES_ATARIGO appears
 * twice; only the second time does it carry a capture count, and that sends it to another page.
 */
package net.alromex.android.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.alromex.hactarLite.R;

@RunWith(RobolectricTestRunner.class)
public class HelpSgfActTest {

    private static HelpSgfAct open(String action, int captures) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpSgfAct.class)
                .setAction("net.alromex.android.intent." + action);
        // The extra is added only for a positive count, so 0 means the intent has no capture
        // extra.
        if (captures > 0)
            intent.putExtra("net.alromex.android.intent.RULES_ATARIGO_CAPTURE", captures);
        HelpSgfAct act = Robolectric.buildActivity(HelpSgfAct.class, intent).setup().get();
        // Idling lets queued work, such as the spinner's selection, run before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    @Test
    public void eachActionOpensItsPage() {
        String[] actions = {"RULES_ATARIGO", "RULES_ATARIGO", "RULES_GO", "TACTICS_END", "TACTICS_CONNECT",
                "TACTICS_CAPTURE", "TACTICS_LIFE"};
        int[] pages = {1, 2, 3, 4, 5, 6, 7};
        for (int i = 0; i < actions.length; i++) {
            // Index 1 is the second RULES_ATARIGO, opened with 3 captures and expected on page 2
            // instead of page 1.
            HelpSgfAct act = open(actions[i], i == 1 ? 3 : 0);
            Spinner titles = act.findViewById(R.id.toolbar_spinner_nav);
            assertEquals(actions[i], pages[i], titles.getSelectedItemPosition());
            // The spinner's shown text must equal the entry of getGameTitles at the expected page.
            assertEquals(act.getGameTitles()[pages[i]], titles.getSelectedItem().toString());
        }
    }
}
