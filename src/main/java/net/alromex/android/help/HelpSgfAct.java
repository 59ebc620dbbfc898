/*
 * Help viewer built on FlowAct: all help pages are games in one raw SGF resource, and the intent
 * action chooses which page opens first. Each page index has a matching raw text resource in
 * pageResIds whose localized properties are applied to the game once it is ready, and page titles
 * come from a string-array resource.
 */
package net.alromex.android.help;

import android.content.Intent;
import android.os.Bundle;

import net.alromex.android.net.EventManagement;
import net.alromex.android.sgfflow.FlowAct;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.StatisticsData;
import net.alromex.sgf.Game;

public class HelpSgfAct extends FlowAct {
    protected final int helpResId =R.raw.help;

    /**
     * Indexed by page number, so the order must match the games in the help SGF and the page
     * numbers chosen in loadFromIntent.
     */
    protected final int[] pageResIds = new int[] {
            R.raw.hactar_intro_text,
            R.raw.rules_atarigo_text,
            R.raw.rules_capture3_text,
            R.raw.rules_go_text,
            R.raw.go_end_text,
            R.raw.go_connecting_text,
            R.raw.go_capturing_text,
            R.raw.go_ld_text,
    };
    /**
     * A missing or unknown action opens page 0. For RULES_ATARIGO a capture count of 3 selects
     * page 2, while 1 or no extra keeps page 1.
     */
    @Override
    protected void loadFromIntent(Intent intent) {
        String a = intent.getAction();
        int page=0;
        if(a!=null) {
            switch (a) {
                case "net.alromex.android.intent.RULES_ATARIGO":
                    page=1;
                    Bundle extras=intent.getExtras();
                    if(extras!=null) {
                        int cap=extras.getInt("net.alromex.android.intent.RULES_ATARIGO_CAPTURE",0);
                        if(cap>1) {
                            page=2;
                        }
                    }
                    break;
                case "net.alromex.android.intent.RULES_GO":
                    page=3;
                    break;
                case "net.alromex.android.intent.TACTICS_END":
                    page=4;
                    break;
                case "net.alromex.android.intent.TACTICS_CONNECT":
                    page=5;
                    break;
                case "net.alromex.android.intent.TACTICS_CAPTURE":
                    page=6;
                    break;
                case "net.alromex.android.intent.TACTICS_LIFE":
                    page=7;
                    break;
            }
        }
        // Loads the whole help SGF at the chosen page and records which page was opened in a
        // statistics event.
        boardFragment.setSgfFile(loadSgfResource(helpResId), page);
        EventManagement.submitStat(StatisticsData.builder()
                .category("help").action("showhelp").value("openpage",page).build());
    }

    @Override
    protected void prepareGame(Game game) {
        // intentionally left blank
    }

    @Override
    protected String[] getGameTitles() {
        return getResources().getStringArray(R.array.help_contents_array);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onGameReady(Game game) {
        // The current index must lie within pageResIds (0 to 7).
        applyLocalizedProperties(game, pageResIds[getCurrentIndex()]);
    }
}
