/*
 * Reads SGF text and bytes into SGFFile games and checks what the reader yields: game info,
 * comments, markup and variations, and a round trip through write. It also covers time and date
 * forms, a charset found in Shift_JIS bytes, and the errors for a cancelled read and for text that
 * ends inside a value.
 */
package net.alromex.sgf;

import static org.junit.Assert.*;

import java.nio.charset.Charset;

import org.junit.Test;

import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.util.DefaultCancelStatus;

public class SgfReadWriteTest {

	/**
	 * The root holds game info, followed by black cc with a comment and white gg with a triangle
	 * and a label. Two branches follow: cg, and gc with a comment.
	 */
	static final String SGF = "(;GM[1]FF[4]SZ[9]PB[Black]PW[White]KM[6.5]RE[W+R]"
			+ ";B[cc]C[first move];W[gg]TR[cc]LB[ee:A](;B[cg])(;B[gc]C[variation]))";

	@Test
	public void readsWritesAndReadsAgain() throws Exception {
		SGFFile file = new SGFFile(SGF);
		assertTrue(file.getErrors().toString(), file.getErrors().isEmpty());
		Game game = file.getGame(0);
		ValueInfo info = game.getFirstGameinfo();
		assertEquals("Black", info.getBlackPlayer());
		assertEquals(6.5, info.getKomi(), 0.001);
		Variation main = game.getRoot();
		// Node 0 is the root, so node 1 is black's cc and node 2 is white's gg.
		assertEquals("first move", main.getNodeAt(1).getComment());
		Node second = main.getNodeAt(2);
		assertEquals(1, second.getValueMark().getMarkup().size());
		assertEquals(1, second.getValueMark().getLabel().size());
		// the first continuation goes on in the main line, the other one is a variation of it
		assertEquals(BoardPosition.getSGFPositionNew("cg"), main.getNodeAt(3).getBoardMove().getPosition());
		assertEquals(1, second.getChildCount());
		// The second branch, gc, hangs under node 2 as its only child variation.
		assertEquals("variation", second.getVariationAt(0).getNodeAt(0).getComment());

		SGFFile again = new SGFFile(file.write());
		// Writing and reading again must give the same SGF text for the game.
		assertEquals(game.getSGF(), again.getGame(0).getSGF());
	}

	@Test
	public void readsKoreanMinutesAsMinutes() throws Exception {
		ValueInfo info = new SGFFile("(;GM[1]SZ[19]TM[30분];B[pd])").getGame(0).getFirstGameinfo();
		// 30 minutes give 1800 seconds of game time.
		assertEquals(1800, info.getTime().getGameTime(), 0.001);
	}

	@Test
	public void readsATwoDigitYearOfANumericDate() throws Exception {
		ValueInfo info = new SGFFile("(;GM[1]SZ[19]DT[25.12.85];B[pd])").getGame(0).getFirstGameinfo();
		// 25.12.85 is read as day, month, year, and the year 85 becomes 1985.
		assertEquals("1985-12-25", info.getDate().getDatesString());
	}

	@Test
	public void detectsCharsetOfText() throws Exception {
		String text = "(;GM[1]SZ[19]PB[本因坊秀策]PW[井上幻庵因碩]C[黒番の勝ち。素晴らしい対局でした。];B[pd])";
		// The bytes carry no CA property, so the reader has to find the charset from the content.
		SGFFile file = new SGFFile(text.getBytes(Charset.forName("Shift_JIS")));
		ValueInfo info = file.getGame(0).getFirstGameinfo();
		assertEquals("本因坊秀策", info.getBlackPlayer());
		assertEquals("黒番の勝ち。素晴らしい対局でした。", file.getGame(0).getRootNode().getComment());
	}

	@Test
	public void readsItsOwnSgfTextBack() throws Exception {
		Game game = new SGFFile("(;CA[UTF-8]C[本因坊 élan])".getBytes("UTF-8")).getGame(0);
		// screens hand games on as getSGF() text
		assertEquals("本因坊 élan", new SGFFile(game.getSGF()).getGame(0).getRootNode().getComment());
	}

	@Test
	public void cancelledReadKeepsTheGames() throws Exception {
		SGFFile file = new SGFFile(SGF);
		Game before = file.getGame(0);
		DefaultCancelStatus status = new DefaultCancelStatus();
		// The status is cancelled before the read starts, so readFile must stop with SGFReadError.
		status.cancel();
		file.setReadStatus(status);
		try {
			file.readFile("(;GM[1]SZ[19];B[pd])");
			fail();
		} catch (SGFReadError expected) {
			// The game read earlier must still be the same object.
			assertSame(before, file.getGame(0));
		}
	}

	@Test
	public void reportsMalformedSgf() throws Exception {
		try {
			// The comment value is never closed, so the reader reaches the end of input inside it.
			new SGFFile("(;GM[1]SZ[9];B[cc]C[open");
			fail();
		} catch (SGFReadError expected) {
			assertTrue(expected.isEOF());
		}
	}
}
