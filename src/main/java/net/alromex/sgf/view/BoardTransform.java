/*
 * Maps board coordinates and colors under mirrors, an axis swap, translations and color inversion.
 * A transform computes x' = mX*x + offsetX and y' = mY*y + offsetY, swaps the two when invertXY is
 * set and flips the color when invertColor is set. mX and mY are always 1 or -1. Transforms are
 * built from a bit mask or an offset pair, can be inverted or multiplied, and are applied to
 * positions, coordinate arrays or whole float grids.
 */
package net.alromex.sgf.view;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameConf;

public class BoardTransform {

	final public static int TYPE_TRANS_MIRROR_X = 0;
	final public static int TYPE_TRANS_MIRROR_Y = 1;
	final public static int TYPE_TRANS_ROTATE_90 = 2;
	final public static int TYPE_TRANS_ROTATE_180 = 3;
	final public static int TYPE_TRANS_ROTATE_270 = 4;

	final public byte mX, mY;
	final public byte offsetX, offsetY;
	final public boolean invertXY;
	final public boolean invertColor;

	/**
	 * Bits of the type mask: ROTATE_X and ROTATE_Y mirror across size-1, ROTATE_XY swaps the axes
	 * and ROTATE_COLOR flips colors. Values below ROTATE_AFFINE_MAX give the 8 geometric
	 * combinations; values below ROTATE_ALL_MAX add the color variants.
	 */
	public final static int ROTATE_X = 1;
	public final static int ROTATE_Y = 2;
	public final static int ROTATE_XY = 4;
	public final static int ROTATE_COLOR = 8;

	public final static int ROTATE_MIRRORXY_MAX = ROTATE_XY;
	public final static int ROTATE_AFFINE_MAX = ROTATE_COLOR;
	public final static int ROTATE_ALL_MAX = ROTATE_COLOR * 2;

	/**
	 * Built with a null GameConf, which works because the configuration is only read for the
	 * ROTATE_X and ROTATE_Y bits.
	 */
	final public static BoardTransform TRANS_ROTATEXY = new BoardTransform(ROTATE_XY, null);

	final public static int[] ROTATION_TYPES = { ROTATE_X, ROTATE_Y, ROTATE_Y + ROTATE_XY, ROTATE_X + ROTATE_Y,
			ROTATE_X + ROTATE_XY };

	public BoardTransform(int type, GameConf conf) {

		super();

		// Set matrix values
		if ((type & ROTATE_X) != 0) {
			this.offsetX = (byte) (conf.getXSize() - 1);
			this.mX = -1;
		} else {
			this.offsetX = 0;
			this.mX = 1;
		}

		if ((type & ROTATE_Y) != 0) {
			this.offsetY = (byte) (conf.getYSize() - 1);
			this.mY = -1;
		} else {
			this.offsetY = 0;
			this.mY = 1;
		}

		this.invertXY = (type & ROTATE_XY) != 0;
		this.invertColor = (type & ROTATE_COLOR) != 0;
	}

	/**
	 * Since mX and mY are ±1 they are their own reciprocals, so only the offset needs negating and
	 * scaling. For example, mirroring X on a 19-wide board (mX=-1, offsetX=18) inverts to itself.
	 * With a swap, the x and y roles exchange.
	 */
	private BoardTransform(BoardTransform trans) {

		// Invert matrix
		if (trans.invertXY) {
			this.invertXY = true;

			this.mX = trans.mY;
			this.mY = trans.mX;

			this.offsetX = (byte) (-trans.mY * trans.offsetY);
			this.offsetY = (byte) (-trans.mX * trans.offsetX);
		} else {
			this.invertXY = false;

			this.mX = trans.mX;
			this.mY = trans.mY;

			this.offsetX = (byte) (-trans.mX * trans.offsetX);
			this.offsetY = (byte) (-trans.mY * trans.offsetY);
		}
		this.invertColor = trans.invertColor;
	}

	/**
	 * Multiplies transformations. Returns a new transformation (A*lowerTransform)
	 * to have the effect of lowerTransform followed by A.</br>
	 */
	public BoardTransform(BoardTransform A, BoardTransform lowerTransform) {

		super();

		// Set matrix values
		if (A.invertXY) {
			this.mX = (byte) (A.mX * lowerTransform.mY);
			this.mY = (byte) (A.mY * lowerTransform.mX);

			this.offsetX = (byte) (A.offsetX + A.mX * lowerTransform.offsetY);
			this.offsetY = (byte) (A.offsetY + A.mY * lowerTransform.offsetX);

			this.invertXY = true ^ lowerTransform.invertXY;

		} else {
			// Without swaps the scales multiply and the offsets compose. Mirroring X on a 19-wide
			// board twice gives mX=1 and offsetX=18+(-1)*18=0, the identity.
			this.mX = (byte) (A.mX * lowerTransform.mX);
			this.mY = (byte) (A.mY * lowerTransform.mY);

			this.offsetX = (byte) (A.offsetX + A.mX * lowerTransform.offsetX);
			this.offsetY = (byte) (A.offsetY + A.mY * lowerTransform.offsetY);

			this.invertXY = false ^ lowerTransform.invertXY;
		}
		// Swap and color flags combine by XOR, so two color flips cancel.
		this.invertColor = A.invertColor ^ lowerTransform.invertColor;
	}

	public BoardTransform(int offsetX, int offsetY) {

		// Set matrix values
		this.mX = 1;
		this.mY = 1;

		this.offsetX = (byte) offsetX;
		this.offsetY = (byte) offsetY;

		this.invertXY = false;

		this.invertColor = false;
	}

	public BoardTransform inverse() {
		return new BoardTransform(this);
	}

	public boolean isIdentity() {

		return mX == 1 && mY == 1 && offsetX == 0 && offsetY == 0 && invertXY == false && invertColor == false;

	}

	/**
	 * Transforms coord in place. A third element, if present, is a color and is replaced by
	 * AbstractBoard.getAlterColor of it when invertColor is set.
	 */
	public void rotate(byte[] coord) {
		// Rotate
		coord[0] = (byte) (mX * coord[0] + offsetX);
		coord[1] = (byte) (mY * coord[1] + offsetY);

		if (invertXY) {
			byte t = coord[0];
			coord[0] = coord[1];
			coord[1] = t;
		}

		if (invertColor && coord.length > 2)
			coord[2] = (byte) AbstractBoard.getAlterColor(coord[2]);
	}

	public int rotateColor(int color) {
		if (invertColor)
			return AbstractBoard.getAlterColor(color);
		else
			return color;
	}

	public boolean canRotate(BoardPosition pos, GameConf conf) {
		if (pos.isPass())
			return false;
		return rotate(pos, conf) != null;
	}

	/**
	 * Returns the rotated position if it is on the board. Otherwise it returns
	 * null
	 */
	public BoardPosition rotate(BoardPosition pos, GameConf conf) {
		// Pass positions are returned unchanged, and anything landing off the board gives null.
		// For example, the offset transform (3, 0) maps x=17 on a 19-wide board to 20, so the
		// result is null.
		if (pos.isPass())
			return pos;

		byte xn = (byte) (mX * pos.getX() + offsetX);
		byte yn = (byte) (mY * pos.getY() + offsetY);

		if (invertXY) {
			byte t = xn;
			xn = yn;
			yn = t;
		}

		if (xn >= 0 && xn < conf.getXSize() && yn >= 0 && yn < conf.getYSize())
			return BoardPosition.getPosition(xn, yn);
		else
			return null;
	}

	/**
	 * Returns the rotated position without checking the board limits
	 */
	public BoardPosition rotateNolimit(BoardPosition pos) {
		if (pos.isPass())
			return pos;

		byte xn = (byte) (mX * pos.getX() + offsetX);
		byte yn = (byte) (mY * pos.getY() + offsetY);

		if (invertXY) {
			byte t = xn;
			xn = yn;
			yn = t;
		}

		return BoardPosition.getPosition(xn, yn);
	}

	/**
	 * Returns the rotated position of (x, y) without checking the board limits
	 */
	public BoardPosition rotateNolimit(int x, int y) {
		return rotateNolimit(BoardPosition.getPosition(x, y));
	}

	/**
	 * data needs at least one row, and the transform must map the grid's own index range onto
	 * itself, because each value is written to ret at its transformed indices. With invertXY the
	 * result has its dimensions swapped.
	 */
	public float[][] rotate(float[][] data) {
		int xsize = data.length;
		int ysize = data[0].length;
		float ret[][] = invertXY ? new float[ysize][xsize] : new float[xsize][ysize];

		byte[] coord = new byte[2];
		for (int y = 0; y < xsize; y++) {
			float[] datay = data[y];
			for (int x = 0; x < ysize; x++) {
				coord[0] = (byte) y;
				coord[1] = (byte) x;
				rotate(coord);
				ret[coord[0]][coord[1]] = datay[x];
			}
		}
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BoardTransform))
			return false;

		BoardTransform other = (BoardTransform) obj;
		return other.mX == this.mX && other.mY == this.mY && other.offsetX == this.offsetX
				&& other.offsetY == this.offsetY && other.invertColor == this.invertColor
				&& other.invertXY == this.invertXY;
	}

	/**
	 * Uses the same six fields as equals, so equal transforms hash equally.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		hash = (hash + ((int) this.offsetX + (int) this.offsetY * 64)) * 64;

		hash = (hash + (int) this.mY) * 2;
		hash = (hash + (int) this.mX) * 4;

		hash += this.invertColor ? 1 : 0;
		hash += this.invertXY ? 2 : 0;

		return hash;
	}

	@Override
	public String toString() {
		String ret = "BoardTransform:";
		ret += "mX=" + this.mX + ",mY=" + this.mY;
		ret += ",offsetX=" + this.offsetX + ",offsetY=" + this.offsetY;
		ret += ",invertXY=" + this.invertXY;
		ret += ",invertColor=" + this.invertColor;
		return ret;
	}
}
