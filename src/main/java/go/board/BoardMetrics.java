/*
 * Board-size type; it adds nothing to the GameConf contract it extends.
 */
package go.board;

import net.alromex.sgf.GameConf;

public interface BoardMetrics extends GameConf {
}
