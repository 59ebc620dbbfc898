/*
 * Holds one board point or a pass as two byte coordinates and a pass flag. It is built either from
 * a BoardPosition or from a two-letter SGF string, and SGFUtil turns it back into SGF letters. The
 * string constructor starts as a pass and clears the flag only when both letters map inside 0..51
 * and, if a game is given, inside that game's board size. getPosition, isBoard, isType and both
 * output methods all branch on that flag.
 */
package net.alromex.sgf.parser.type;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.GameIOConfig;

public class BoardValue extends ElementaryValue {
	private byte xCoord, yCoord;
	private boolean pass;

	
	public BoardValue(BoardPosition pos) {
		
		xCoord = 0;
		yCoord = 0;
		pass = false;

		if (pos.isPass()) {
			pass = true;
		} else {
			// Coordinates are narrowed to byte, so a position value outside the byte range would
			// not keep its value here.
			xCoord = (byte)pos.getX();
			yCoord = (byte)pos.getY();
		}
	}
	
	
	
	@Override
	public String getSGFString(GameIOConfig config) {
		if (pass) {
			// A pass is written as "tt" only when the config asks for it; otherwise, and with a
			// null config, the value is empty.
			if (config != null && config.encodePassTT()) {
				return "tt";
			} else {
				return "";
			}
		} else {
			return Character.toString(SGFUtil.getX2SGF(xCoord)) + Character.toString(SGFUtil.getX2SGF(yCoord));
		}
	}


	
	@Override
	public String getString() {
		if (pass) {
			return "";
		} else {
			return Character.toString(SGFUtil.getX2SGF(xCoord)) + Character.toString(SGFUtil.getX2SGF(yCoord));
		}
	}

	
	
	
	@Override
	public boolean isBoard(Game game) {
		if (isPass()) return false;
		// A pass is never a board point, whatever the stored coordinates are.
		return (xCoord >= 0 && xCoord < game.getXSize()) && (yCoord >= 0 && yCoord < game.getYSize()) ;
	}



	


	public BoardValue (String c, Game game) {

		// Strings shorter than two characters, including the empty one, stay a pass at 0,0.
		pass = true;
		xCoord = 0;
		yCoord = 0;
		
		if (c.length() >= 2) {
			xCoord = (byte)(SGFUtil.getSGF2X(c.charAt(0)));
			yCoord = (byte)(SGFUtil.getSGF2X(c.charAt(1)));

			// Coordinates outside the largest possible board are treated as a pass
			if ( (xCoord < 0 || xCoord >= 52) || (yCoord < 0 || yCoord >= 52)) pass = true;
			else {
				pass = false;
				// Without a game only the 0..51 limit applies.
				if (game != null && (xCoord >= game.getXSize() || yCoord >= game.getYSize())) pass = true;
			}
		}

	}


	
	@Override
	public int getLocationX() {
		return xCoord;
	}

	@Override
	public int getLocationY() {
		return yCoord;
	}

	@Override
	public BoardPosition getPosition() {
		return pass ? BoardPosition.getPassPosition() : BoardPosition.getPosition(xCoord, yCoord);
	}
	

	@Override
	public boolean isPass() {
		return pass;
	}

	

	@Override
	public boolean isType(int type) {
		if (pass) {
			// A pass answers to mask bit 0x20 and a real point to bit 0x10, so one value never
			// matches both.
			return (type & 0x20) != 0;
		} else {
			return (type & 0x10) != 0;
		}
	}


}
