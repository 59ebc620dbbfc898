/*
 * Turns a text search condition into fixed bounds and lowercased word lists once, then match tests
 * each packed game's info against them. HC and DT terms bound handicap and date according to their
 * relation. PB, PW and EV values become words that must all occur in their field, and other keys
 * are ignored.
 */
package net.alromex.sgf.search.engine;

import java.util.List;
import java.util.Locale;

import net.alromex.protocols.json.search.TextSearchCondition;
import net.alromex.protocols.json.search.TextSearchTerm;
import net.alromex.sgf.util.GameIdentity;

public class TextGameFilter<R extends GameIdentity> {
    private static final Locale locale = Locale.ENGLISH;
    private final TextSearchCondition condition;
    private final boolean active;
    private final String[] blackNames;
    private final String[] whiteNames;
    private final int minHandicap;
    private final int maxHandicap;
    private final String startDateFrom;
    private final String startDateTo;
    private final String[] eventNames;
    private final boolean fixColor;

    public TextGameFilter( TextSearchCondition condition ) {
        this.condition = condition;
        boolean act = false;
        // There is no handicap upper limit unless an HC term sets one.
        int maxH = Short.MAX_VALUE;
        List<TextSearchTerm> terms = condition.getConditions();
        // Any term at all makes the filter active, even one whose key is skipped below.
        if ( ! terms.isEmpty() ) {
            act = true;
        }
        String white = null;
        String black = null;
        int minH = 0;
        String dateFrom = null;
        String dateTo = null;
        String event = null;
        for ( TextSearchTerm t : terms ) {
            switch ( t.getKey() ) {
                default: continue;
                case "HC":
                    int h = ( (Number) t.getValue() ).intValue();
                    // The relation is tested with contains in the order >, <, =, so >= and <= act
                    // like > and <. Both bounds are inclusive in match, so HC > 2 still admits
                    // handicap 2.
                    if ( t.getRelation().contains( ">" ) ) {
                        minH = h;
                    }
                    else if ( t.getRelation().contains( "<" ) ) {
                        maxH = h;
                    }
                    else if ( t.getRelation().contains( "=" ) ) {
                        minH = maxH = h;
                    }
                    break;
                case "PB":
                    black = t.getValue().toString().toLowerCase( locale );
                    break;
                case "PW":
                    white = t.getValue().toString().toLowerCase( locale );
                    break;
                case "EV":
                    event = t.getValue().toString().toLowerCase( locale );
                    break;
                case "DT":
                    // Dates stay as given and match compares them as strings, which follows date
                    // order only for one zero-padded, year-first format.
                    String d = t.getValue().toString();
                    if ( t.getRelation().contains( ">" ) ) dateFrom = d;
                    else if ( t.getRelation().contains( "<" ) ) dateTo = d;
                    else if ( t.getRelation().contains( "=" ) ) dateFrom = dateTo
                            = d;
                    break;
            }
            act = true;
        }
        active = act;
        // Splitting on single whitespace characters can leave empty words, which matchesTerms
        // skips.
        blackNames = black != null ? black.split( "\\s" ) : null;
        whiteNames = white != null ? white.split( "\\s" ) : null;
        minHandicap = minH;
        maxHandicap = maxH;
        startDateFrom = dateFrom;
        startDateTo = dateTo;
        eventNames = event != null ? event.split( "\\s" ) : null;
        this.fixColor = condition.isFixColor();
    }

    /**
     * True when every non-empty term is a substring of the lowercased value; a null value fails
     * unless all terms are empty. Example: terms john and smi match John Smith.
     */
    private boolean matchesTerms( String[] terms, String value ) {
        String s = value != null ? value.toLowerCase( locale ) : null;
        for ( String t : terms ) {
            if ( t.length() > 0 ) {
                if ( s == null || ! s.contains( t ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean match( PackedGame<R> game ) {
        PackedGameInfo info = game.getInfo();
        if ( ! active ) return true;
        if ( info == null ) return false;
        // Unless fixColor is set, names not found on their own color are tried on the other, so a
        // PW query also matches games where that player had black.
        if ( whiteNames != null && ! matchesTerms( whiteNames, info.getWhite() ) ) {
            if ( fixColor || ! matchesTerms( whiteNames, info.getBlack() ) ) return false;
        }
        if ( blackNames != null && ! matchesTerms( blackNames, info.getBlack() ) ) {
            if ( fixColor || ! matchesTerms( blackNames, info.getWhite() ) ) return false;
        }
        Integer g = info.getHandicap();
        int h = g != null ? g : 0;
        if ( h < minHandicap || h > maxHandicap ) return false;
        String d = info.getStartDate();
        // A game without a date fails whenever either date bound is set.
        if ( startDateFrom != null && ( d == null || d.compareTo( startDateFrom )  < 0 ) ) {
            return false;
        }
        if ( startDateTo != null && ( d == null || d.compareTo( startDateTo )  > 0 ) ) {
            return false;
        }
        if ( eventNames != null && ! matchesTerms( eventNames, info.getEvent() ) ) return false;
        return true;
    }
}
