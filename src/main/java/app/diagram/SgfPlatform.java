/*
 * Supplies the SGF library's platform hooks on Android. Numeric error, exception, game-info and
 * result codes from the library are mapped to string resources and formatted with the given
 * parameters through the context from AlroMex.getContext(). Property names are looked up as string
 * resources by name.
 */
package app.diagram;

import net.alromex.android.AlroMex;
import net.alromex.hactarLite.R;
import net.alromex.sgf.PlatformInterfaces;

/**
 * Android specific interface implementations.
 */
public class SgfPlatform extends PlatformInterfaces {

    /**
     * Parse error and warning codes; unlisted codes, such as 3 or 5, fall through to the general
     * internal-error string.
     */
    private int errorStringId(int errorId) {
        switch (errorId) {
            case 1:
                return R.string.sgf_error_line;
            case 2:
                return R.string.sgf_error_due;
            case 4:
                return R.string.sgf_end_of_file;
            case 6:
                return R.string.sgf_warn_missing;
            case 7:
                return R.string.sgf_warn_missing_name;
            case 9:
                return R.string.sgf_warn_root_not_allowed;
            case 8:
                return R.string.sgf_warn_root_missing;
            case 10:
                return R.string.sgf_warn_not_allowed;
            case 11:
                return R.string.sgf_warn_property_repeated;
            case 12:
                return R.string.sgf_warn_value_not_multiple;
            case 13:
                return R.string.sgf_warn_value_2_not_allowed;
            case 14:
                return R.string.sgf_warn_not_accepted;
            case 15:
                return R.string.sgf_warn_value_must_have;
            case 16:
                return R.string.sgf_err_unknown_charset;
            default:
                return R.string.sgf_err_internal_general;
        }
    }

    /**
     * Move exception codes; unlisted codes, including 6, give 0 instead of a fallback string.
     */
    private int exceptionStringId(int errorId) {
        switch (errorId) {
            case 1:
                return R.string.sgf_exception_is_pass;
            case 2:
                return R.string.sgf_exception_is_missing;
            case 3:
                return R.string.sgf_exception_move_at;
            case 4:
                return R.string.sgf_exception_is_on_top_of;
            case 5:
                return R.string.sgf_exception_is_on_top_of_warn;
            case 7:
                return R.string.sgf_exception_is_ko;
            case 8:
                return R.string.sgf_exception_is_user;
        }
        return 0;
    }

    /**
     * Game-info and move text codes: 1 to 4 pick the game-info line texts, 5 to 9 the time formats
     * and 10 to 17 the move labels. Any other code gives 0.
     */
    private int gameinfoStringId(int idx) {
        switch (idx) {
            case 10:
                return R.string.sgf_move_black;
            case 11:
                return R.string.sgf_move_white;
            case 12:
                return R.string.sgf_move_nro_black;
            case 13:
                return R.string.sgf_move_nro_white;
            case 14:
                return R.string.sgf_move_black_short;
            case 15:
                return R.string.sgf_move_white_short;
            case 16:
                return R.string.sgf_move_nro_short_black;
            case 17:
                return R.string.sgf_move_nro_short_white;
            case 5:
                return R.string.sgf_text_time_format;
            case 6:
                return R.string.sgf_text_time_format_h;
            case 7:
                return R.string.sgf_text_time_format_m;
            case 8:
                return R.string.sgf_text_time_format_s;
            case 9:
                return R.string.sgf_text_time_format_ss;
            case 1:
                return R.string.sgf_text_gameinfo_line;
            case 2:
                return R.string.sgf_text_gameinfo_multiline;
            case 3:
                return R.string.sgf_text_gameinfo_noplayer_line;
            case 4:
                return R.string.sgf_text_gameinfo_noplayer_multiline;
        }
        return 0;
    }

    /**
     * Result kinds 2 to 8; 0, 1 and any other value map to the unknown-result string.
     */
    private int resultStringId(int result) {
        switch (result) {
            case 2:
                return R.string.sgf_result_void;
            case 3:
                return R.string.sgf_result_jigo;
            case 4:
                return R.string.sgf_return_points;
            case 5:
                return R.string.sgf_result_time;
            case 6:
                return R.string.sgf_result_resign;
            case 7:
                return R.string.sgf_result_forfeit;
            case 8:
                return R.string.sgf_result_win;
            default:
                return R.string.sgf_result_unknown;
        }
    }

    @Override
    public String getSgfAnnotationText(int annoId) {
        // Not taken from resources: id 3 yields "Anno 3".
        return "Anno " + annoId;
    }

    @Override
    public String getErrorMessageText(int errorId, Object[] pars) {
        // pars fill the placeholders of the chosen format string, as Context.getString(int,
        // Object...) does.
        return AlroMex.getContext().getString(errorStringId(errorId), pars);
    }

    @Override
    public String getSgfExceptionText(int errorId, Object[] pars) {
        return AlroMex.getContext().getString(exceptionStringId(errorId), pars);
    }

    @Override
    public String getSgfPropertyName(String name) {
        // A property such as "KM" is looked up as the string resource "sgf_p_km" of the app.
        String pr_name = name.toLowerCase();
        int id_sgf_name = AlroMex.getContext().getResources().getIdentifier("sgf_p_" + pr_name,
                "string", AlroMex.getContext().getPackageName());
        if (id_sgf_name == 0) {
            // A property without a resource keeps its given name in its original case; for
            // example, "XY" stays "XY" when sgf_p_xy does not exist.
            return name;
        }
        return AlroMex.getContext().getString(id_sgf_name);
    }

    @Override
    public String getSgfResultText(int result) {
        return AlroMex.getContext().getString(resultStringId(result));
    }

    @Override
    public String getSgfText(int textId, Object[] pars) {
        return AlroMex.getContext().getString(gameinfoStringId(textId), pars);
    }

}
