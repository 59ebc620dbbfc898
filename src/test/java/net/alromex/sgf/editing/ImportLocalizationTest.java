/*
 * Replaces node texts by localization id. The node tagged GWRILID[m1] takes its comment from key
 * m1_c and its name from m1_n, a node without the tag keeps its own comment, and no node carries
 * m2. The edit runs through BulkEditSelectionState over the whole game, and the new text is
 * written out in the SGF.
 */
package net.alromex.sgf.editing;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;

import org.junit.Test;

import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;

public class ImportLocalizationTest {

	@Test
	public void replacesTextsByLocalizationId() throws Exception {
		Game game = new SGFFile("(;GM[1]SZ[9];B[cc]C[hello]GWRILID[m1];W[gg]C[keep]N[name])").getGame(0);
		LinkedHashMap<String, String> texts = new LinkedHashMap<>();
		texts.put("m1_c", "hallo");
		texts.put("m1_n", "Zug");
		texts.put("m2_c", "unused");
		BulkEditSelectionState importer = new BulkEditSelectionState();
		// as the comment flow screen does: the whole game
		importer.setState(false, true, true, true, false, null);
		importer.processSelected(game, null, new ImportLocalization(texts));
		assertEquals("hallo", game.getRoot().getNodeAt(1).getComment());
		assertEquals("Zug", game.getRoot().getNodeAt(1).getNodeName());
		assertEquals("keep", game.getRoot().getNodeAt(2).getComment());
		assertTrue(game.getSGF(), game.getSGF().contains("C[hallo]"));
	}
}
