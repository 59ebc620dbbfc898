/*
 * Contract between the game info pages and their host, which supplies the info and hears of edits.
 */
package extinfo;

import net.alromex.sgf.property.ValueInfo;

/**
 * The host of the game info pages: holds the info being edited and hears of changes.
 */
public interface GameinfoListener {

    ValueInfo getGameinfo();

    void onInfoChanged();

    String getLocation();
}
