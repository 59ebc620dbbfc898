/*
 * Parses small GIB, NGF and UGI game texts into a Game and checks the SGF text it prints. GIB
 * comes from a temporary .gib file with no format passed, NGF from a byte stream typed by MIME
 * type, and UGI with FORMAT_AUTO. Each test looks for expected properties and moves as substrings
 * of getSGF().
 */
package net.alromex.sgf.sgfimport;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;

public class ImportTest {

	/**
	 * Encodes the text as UTF-8 and returns only the first game, so each text holds one game.
	 */
	private static Game read(String text, int format) throws Exception {
		SGFFile file = new SGFFile();
		file.readFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), format);
		return file.getGame(0);
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void importsGibFileByItsName() throws Exception {
		File gib = folder.newFile("game.gib");
		// STO 0 2 1 15 3 is expected as colour 1 at x 15, y 3, which in SGF letters is pd; colour
		// 2 at 3, 15 gives dp.
		Files.write(gib.toPath(), ("\\[GAMEBLACKNAME=Lee (9D)\\]\n\\[GAMEWHITENICK=kim\\]\n"
				+ "\\[GAMERESULT=B+R\\]\n\\HS\n\\HE\n\\GS\nINI 0 1 0 &4\n"
				+ "STO 0 2 1 15 3\nSTO 0 3 2 3 15\n\\GE\n").getBytes(StandardCharsets.UTF_8));
		Game game = new SGFFile(gib).getGame(0);
		String sgf = game.getSGF();
		// The name field "Lee (9D)" is expected to split into PB[Lee] and BR[9D].
		assertTrue(sgf, sgf.contains("PB[Lee]") && sgf.contains("BR[9D]") && sgf.contains("PW[kim]"));
		assertTrue(sgf, sgf.contains(";B[pd]") && sgf.contains(";W[dp]"));
	}

	@Test
	public void importsNgf() throws Exception {
		// The rank is cut from each name line and the time from the date line. In the move lines,
		// gg on 9x9 is expected at x 5, y 3, which is fd.
		Game game = read("Friendly\n9\nWhite Player 2d\nBlack Player 3k\nOnline\n0\n0\n5.5\n20240102 [12:00]\n0\n"
				+ "White wins by 3.5 points\n2\nPMABBccCC\nPMACWggGG\n",
				SGFFile.getTypeFromMimetype("application/x-go-ngf"));
		String sgf = game.getSGF();
		assertTrue(sgf, sgf.contains("SZ[9]") && sgf.contains("PB[Black Player]") && sgf.contains("WR[2d]"));
		assertTrue(sgf, sgf.contains("RE[W+3.5]") && sgf.contains("DT[2024-01-02]"));
		// NGF rows count from the bottom: "cc" on 9x9 is (1,7)
		assertTrue(sgf, sgf.contains(";B[bh]") && sgf.contains(";W[fd]"));
	}

	@Test
	public void ngfSixStoneHandicapSitsOnTheStarPoints() throws Exception {
		// Six stones on 19x19 are expected on the corner star points plus the side points dj and
		// pj, with no stone at the centre jj or at dk.
		String sgf = read("Friendly\n19\nWhite 2d\nBlack 3k\nOnline\n6\n0\n0.5\n20240102\n0\nWhite wins by 3.5\n0\n",
				SGFFile.getTypeFromMimetype("application/x-go-ngf")).getSGF();
		assertTrue(sgf, sgf.contains("HA[6]") && sgf.contains("[dj]") && sgf.contains("[pj]"));
		assertFalse(sgf, sgf.contains("[jj]") || sgf.contains("[dk]"));
	}

	@Test
	public void importsUgiWithFigureText() throws Exception {
		// UGI rows also count from the bottom: CC on 9x9 gives x 2, y 6 (cg) and GG gives gc. The
		// .Text block under [Figure] becomes a C property.
		Game game = read("[Header]\nSize=9\nPlayerB=Black,1d\nPlayerW=White,2d\nWinner=B,R\n"
				+ "[Data]\nCC,B1,1\nGG,W1,2\n[Figure]\n.Text,1\nnice move\n.EndText\n",
				SGFFile.FORMAT_AUTO);
		String sgf = game.getSGF();
		assertTrue(sgf, sgf.contains("PW[White]") && sgf.contains("RE[B+R]"));
		assertTrue(sgf, sgf.contains("B[cg]") && sgf.contains("W[gc]") && sgf.contains("C[nice move]"));
	}

	@Test
	public void importsUgiWithoutRanks() throws Exception {
		String sgf = read("[Header]\nSize=9\nPlayerB=Black\nPlayerW=White\n[Data]\nCC,B1,1\n", SGFFile.FORMAT_AUTO).getSGF();
		assertTrue(sgf, sgf.contains("PB[Black]") && sgf.contains("PW[White]") && sgf.contains("B[cg]"));
	}
}
