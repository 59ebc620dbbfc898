/*
 * Turns a GameResult into the text shown to the user. The userIsBlack flag picks between the
 * wording for the user winning and the opponent winning, and most types append a detail from
 * describeWinPoints.
 */
package net.alromex.android.util;

import android.content.Context;
import android.content.res.Resources;

import net.alromex.hactarLite.R;
import net.alromex.sgf.property.GameResult;

public class GameResultText {
    private static String describeWinPoints(Context context, GameResult result) {
        Resources r = context.getResources();
        switch (result.getType()) {
        // Tests for whole points: 7.0 truncates to 7 and compares equal, so the plural string gets
        // 7, while 6.5 truncates to 6 and uses the decimal string.
        case 4: int valp = (int)result.getWinPoints();
                if (valp == result.getWinPoints()) {
                    return r.getQuantityString(R.plurals.play_result_points_integer, valp, valp);
                }
                return r.getString(R.string.play_result_points, result.getWinPoints());
        case 5: return r.getString(R.string.play_result_time);
        // Any other type adds an empty detail.
        default: return "";
        }
    }
    
    public static String getResultText(Context context, GameResult result, boolean userIsBlack) {
        if (result.getType() == 0 ||
                result.getType() == 2) {
            return "No result";
        }
        if (result.getType() == 3) {
            return context.getString(R.string.play_result_draw);
        }
        if (result.getType() == 6) {
            return context.getString(userIsBlack?R.string.play_result_win_you_resign:R.string.play_result_win_hactar_resign);
        }
        if (result.getType() == 8) {
            return context.getString(userIsBlack?R.string.play_result_win_you:R.string.play_result_win_hactar);
        }
        // Every type not handled above reaches this line, including types for which
        // describeWinPoints returns an empty string.
        return context.getString(userIsBlack?R.string.play_result_win_you_reason:R.string.play_result_win_hactar_reason,
            describeWinPoints(context,result));
    }
}
