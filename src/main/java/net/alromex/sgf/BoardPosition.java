package net.alromex.sgf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.alromex.sgf.view.BoardTransform;

/**
 * Klasa reprezentująca pojedynczy punkt na planszy, ew. jego brak (pass).
 * Konstruktor prywatny. Dostęp poprzez metody statyczne, zwracające istniejącą
 * instancję, dzięki czemu można w miarę bezpiecznie używać na niej operacji ==
 */
public final class BoardPosition implements Serializable {
	/**
	 * pakowanie na 2 bajtach: 12 bitów na pozycję i 4 dla info dodaniowej
	 */
	public static final int PACKED_EXTRA_MASK = 0xf000;
	/**
	 * ile bitów od dołu
	 */
	public static final int PACKED_EXTRA_SHIFT = 12;
	/**
	 * maska pozostałych 12 bitów
	 */
	public static final int PACKED_POSITION_MASK = 4095;
	/**
	 * nic (tj. nie ma pozycji) traktowane jak 0
	 */
	public static final int PACKED_NULL = 0;
	/**
	 * wskazanie na pass - traktowane jak 1
	 */
	public static final int PACKED_PASS = 1;
	/**
	 * jedyna instancja reprezentująca pass
	 */
	public static final BoardPosition PASS = new BoardPosition();

	/**
	 * tabela są (potencjalnie) wszystkie pozycje na planszy SGF
	 */
	private static BoardPosition[][] cache = new BoardPosition[Constants.BOARD_SIZE_MAX][Constants.BOARD_SIZE_MAX];

	/**
	 * Pobiera istniejąca instancję pozycji planszowej dla wskazanych współrzędnych,
	 * tworząc ją w razie potrzeby. Metoda synchronizowana - m.in. powolna.
	 * @param x współrzędna pozioma na planszy, liczona od zera
	 * @param y współrzędna pionowa, j/w.
	 * @return pozycja (istniejąca)
	 */
	private static synchronized BoardPosition getOrCreate(final int x, final int y) {
		if (cache[x][y] == null) {
			cache[x][y] = new BoardPosition(x, y);
		}
		return cache[x][y];
	}

	/**
	 * Pozycja ze współrzędnych GTP (litera kolumny z pominięciem 'i',
	 * numer wiersza liczony od dołu planszy).
	 * @return pozycja, pass lub null dla zbyt krótkiego tekstu
	 */
	public static BoardPosition getGtpPosition(final GameConf gc, final String gtpCoord) {
		// Any case of "pass" is accepted. Otherwise the first letter is the column, skipping 'i',
		// and the rest is the row counted from the bottom. On a 19-line board "D4" gives (3, 15)
		// and "J10" gives (8, 9). A non-numeric row makes Integer.parseInt throw.
		if (gtpCoord.equalsIgnoreCase("pass")) {
			return getPassPosition();
		}
		if (gtpCoord.length() < 2) {
			return null;
		}
		int xs = Character.toLowerCase(gtpCoord.charAt(0));
		if (xs > 'i') {
			xs--;
		}
		xs -= 'a';
		return getPosition(xs, gc.getYSize() - Integer.parseInt(gtpCoord
				.substring(1)));
	}

	/**
	 * Decodes the low 12 bits and ignores the extra bits. 0 gives null and 1 gives pass. Any other
	 * value is two 6-bit fields, each one above its coordinate: 196 gives x=(196>>6)-1=2 and
	 * y=(196&63)-1=3.
	 */
	public static BoardPosition getPackedPosition(final short packed) {
		short cachedBPInt = (short) (packed & PACKED_POSITION_MASK);
		if (cachedBPInt == PACKED_NULL) {
			return null;
		}
		if (cachedBPInt == PACKED_PASS) {
			return getPassPosition();
		}
		// to nie null, nie pass, więc konkretny punkt
		return (getPosition(((cachedBPInt >> 6) & 63) - 1, (cachedBPInt & 63) - 1));
	}

	/**
	 * Bierze pozycję z cache, tworząc ją przy pierwszym użyciu.
	 * Współrzędne 0-based; dla współrzędnych spoza zakresu zwraca pass.
	 */
	public static BoardPosition getPosition(final int x, final int y) {
		// Coordinates outside the cache table give pass instead of throwing, and the decoders rely
		// on this. On a cache hit there is no lock. On a miss the synchronized getOrCreate creates
		// the instance, so every caller shares one object per point.
		if (x < 0 || y < 0 || x >= Constants.BOARD_SIZE_MAX || y >= Constants.BOARD_SIZE_MAX) {
			return getPassPosition();
		}
		if (cache[x][y] != null) {
			return cache[x][y];
		}
		return (getOrCreate(x, y));
	}

	/**
	 * Interpretacja punktu w formacie SGF.
	 * 
	 * @param sgfCoord
	 * @param maxSize
	 * @return wskazanie odpowiedniej konkretnej pozycji, w tym pass; null dla złej długości
	 */
	public static BoardPosition getSGFPosition(final String sgfCoord, final int maxSize) {
		// An empty SGF value is a pass. Any length other than 2 gives null.
		if (sgfCoord.length() == 0) {
			return PASS;
		}
		if (sgfCoord.length() != 2) {
			return null;
		}
		final int x = SGFUtil.getSGF2X(sgfCoord.charAt(0));
		final int y = SGFUtil.getSGF2X(sgfCoord.charAt(1));
		if ((x >= maxSize) || (y >= maxSize)) {
			return PASS;
		}
		return getPosition(x, y);
	}

	/**
	 * wersja bez sprawdzania bieżących rozmiarów planszy.
	 */
	public static BoardPosition getSGFPositionNew(final String sgfCoord) {
		// 32767 is chosen only to be large, so only getPosition's own range check limits the
		// result.
		return (getSGFPosition(sgfCoord, 32767));//coś bardzo dużego
	}

	/**
	 * zawsze wypożyczamy z cache, więc == też działa
	 */
	private final boolean pass;
	/**
	 * 0-based
	 */
	private final char x;
	/**
	 * 0-based
	 */
	private final char y;
	/**
	 * pozycja w formacie SGF
	 */
	private final String sgf;
	private final short packed;

	/**
	 * Konstruktor dla punktu pass. 
	 */
	private BoardPosition() {
		// Pass holds 65535 in both coordinates and its own flag, so it never equals a board point.
		// It packs to the reserved value 1.
		this.pass = true;
		this.x = 65535;
		this.y = 65535;
		this.sgf = "";
		this.packed = PACKED_PASS;
	}

	/**
	 * Konstruktor dla prawdziwej pozycji na planszy. Używa się go TYLKO przy cachowaniu instancji, uważać!
	 * @param x
	 * @param y
	 */
	private BoardPosition(final int x, final int y) {
		this.pass = false;
		this.x = (char) x;
		this.y = (char) y;
		// x and y must be assigned before this line, because getX and getY read the fields.
		this.sgf = new String(new char[] { SGFUtil.getX2SGF(getX()),
				SGFUtil.getX2SGF(getY()) });
		// Each coordinate is stored plus one in 6 bits, so 0 and 1 stay free for null and pass.
		// Point (0,0) packs to 65, and x=2, y=3 packs to (3<<6)+4=196. The largest value,
		// (52<<6)+52=3380, fits below the 12-bit mask.
		this.packed = (short) (((this.x + 1) << 6) + this.y + 1);
	}

	/**
	 * Po deserializacji zwraca instancję z cache.
	 */
	private Object readResolve() {
		// Swaps a deserialized copy for the shared instance, so == comparisons keep working after
		// deserialization.
		if (pass) {
			return getPassPosition();
		}
		return getPosition(x, y);
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof BoardPosition)) {
			return false;
		}
		final BoardPosition other = (BoardPosition) o;
		return other.x == x && other.y == y && other.pass == pass;
	}

	/**
	 * Modyfikuje przekazane dane pakowanej pozycji o wskazaną dodaniową część i zwraca nowy efekt.
	 * @param curPos
	 * @param dodania maksymalnie 4 bity (dolne)
	 */
	public static short alterPackedExtra(final short curPos, final int dodania) {
		// & binds tighter than |, so only curPos loses its old extra bits. Bits of dodania above
		// the low 4 are lost in the cast to short.
		return (short) (dodania << PACKED_EXTRA_SHIFT | curPos
				& PACKED_POSITION_MASK);
	}

	/**
	 * Fasada tworzenia iteratora po planszy gry, do użycia w pętli for.
	 * 
	 * @param mySrc
	 * @param wlaczPass :
	 *            czy z passem,
	 */
	public static Iterable<BoardPosition> getIterable(final GameConf mySrc,
			final boolean wlaczPass) {
		// Each iterator() call starts a fresh PositionIterator, so the same Iterable can drive
		// several for loops.
		return (new Iterable<BoardPosition>() {
			@Override
			public Iterator<BoardPosition> iterator() {
				return (iterateBoard(mySrc, wlaczPass));
			}
		});
	}

	/**
	 * Czyta bity dodaniowe pozycji (tryb zaznaczenia itp.),
	 * przesunięte do dołu
	 * @param packed
	 */
	public static int getPackedExtra(final short packed) {
		// Extra values 8 to 15 make the short negative. The mask keeps only bits 12 to 15, so the
		// result is always 0 to 15.
		return ((short) ((packed & PACKED_EXTRA_MASK) >> PACKED_EXTRA_SHIFT));
	}

	/**
	 * Podaje instancję reprezentującą pasa.
	 * @return zawsze ta sama instancja
	 */
	public static BoardPosition getPassPosition() {
		return (PASS);
	}

	public static Iterator<BoardPosition> iterateBoard(final GameConf mySrc,
			final boolean wlaczPass) {
		return (new PositionIterator(mySrc, wlaczPass));
	}

	public boolean canTransform(final BoardTransform transform,
			final GameConf mySrc) {
		return transform.canRotate(this, mySrc);
	}

	/**
	 * Lokalizacja horyzontalna, 0-based.
	 */
	public int getX() {
		return x;
	}

	/**
	 * Lokalizacja wertykalna, 0-based
	 */
	public int getY() {
		return y;
	}

	@Override
	public int hashCode() {
		// x is below 52, which is less than 101, so distinct points get distinct non-negative
		// hashes. Pass alone gets -1.
		if (pass) {
			return -1;
		}
		return x + y * 101;
	}

	/**
	 * Czy pozycja mieści się w wymiarach tej planszy.
	 * @param gc
	 */
	public boolean isBoard(final GameConf gc) {
		if (isPass()) {
			return false;
		}
		return gc.inBoard(getX(), getY());
	}

	public boolean isPass() {
		return pass;
	}

	/**
	 * Czy pozycja należy do obszaru; dla pass zawsze false.
	 * @param f
	 */
	public boolean isSelectedWith(final BoardArea f) {
		if (isPass()) {
			return false;
		}
		return f.isIncluded(x, y);
	}

	/**
	 * Lista "sąsiadujących" pozycji na planszy (bez skosów). Jeśli aktualna to 'pass' to zwraca pustą listę.
	 * @param gameCfg
	 */
	public List<BoardPosition> neigborhoods(final GameConf gameCfg) {
		// The result for pass is an immutable empty list. Otherwise neighbours come in the order
		// left, right, up, down, keeping only those inside gameCfg.
		if (!isBoard()) {
			return Collections.emptyList();
		}
		final List<BoardPosition> rv = new ArrayList<BoardPosition>(4);
		final int x = getX();
		final int y = getY();
		if (gameCfg.inBoard(x - 1, y)) {
			rv.add(getPosition(x - 1, y));// nie ma co zdublować instancji
		}
		if (gameCfg.inBoard(x + 1, y)) {
			rv.add(getPosition(x + 1, y));// nie ma co zdublować instancji
		}
		if (gameCfg.inBoard(x, y - 1)) {
			rv.add(getPosition(x, y - 1));// nie ma co zdublować instancji
		}
		if (gameCfg.inBoard(x, y + 1)) {
			rv.add(getPosition(x, y + 1));// nie ma co zdublować instancji
		}
		return (rv);
	}

	public short getPackedPosition() {
		return (packed);
	}

	public boolean isBoard() {
		return !isPass();
	}
	/**
	 * Pakowana pozycja z bitami dodaniowymi ustawionymi na podaną wartość
	 * @param extra
	 */
	public short getPackedPosition(final int extra) {
		// extra is not masked. Only its low 4 bits survive the cast to short.
		return ((short) ((extra << PACKED_EXTRA_SHIFT) | getPackedPosition()));
	}

	/**
	 * Współrzędne w formacie GTP (kolumna bez litery 'I', wiersz liczony od dołu).
	 * @param gameCfg
	 */
	public String toGtpPos(final GameConf gameCfg) {
		if (pass) {
			return ("pass");
		}
		int eksTmp = getX() + (int) 'A';
		// Column index 8 would be 'I', which GTP skips, so index 8 becomes 'J'. This mirrors the
		// decrement in getGtpPosition, so "D4" round-trips.
		if (eksTmp >= 'I') {
			eksTmp++;
		}
		// The row counts from the bottom: y=15 on a 19-line board gives 4.
		return ((char) eksTmp + Integer.toString(gameCfg.getYSize() - getY()));
	}

	/**
	 * Wskazanie dla obsługi (a nie dla komunikacji).
	 * @param gc
	 */
	public String toScreenCoord(final GameConf gc) {
		if (pass) {
			return "pass";
		}
		final int xs = getX();
		// Indices from 8 up are advanced by one before conversion, the same skip as in toGtpPos.
		// The row also counts from the bottom.
		return (Character.toString(SGFUtil.getX2SGF(xs + 'a' >= 'i' ? xs + 1
				: xs))
				+ (gc.getYSize() - getY()));
	}

	/**
	 * Pozycja w formacie SGF.
	 */
	public String toSGFPos() {
		return (sgf);
	}

	@Override
	public String toString() {
		if (isPass()) {
			return ("pass");
		}
		// Unlike the GTP and screen forms, the row here is getY()+1, counted from the top.
		return (Character.toString(SGFUtil.getX2SGF(getX())) + (getY() + 1));
	}

	/**
	 * Transformuje pozycję bez porównywania do rozmiarów planszy.
	 * 
	 * @param bt
	 */
	public BoardPosition transformNolimit(final BoardTransform bt) {
		return bt.rotateNolimit(this);
	}

	/**
	 * Transformuje pozycję w granicach wskazanej planszy.
	 * 
	 * @param sideToAttack
	 * @param gameSrc
	 */
	public BoardPosition transform(final BoardTransform sideToAttack,
			final GameConf gameSrc) {
		return sideToAttack.rotate(this, gameSrc);
	}

	/**
	 * inline'owa klasa definiująca, jak ma się przebiegać przez planszę.
	 */
	static class PositionIterator implements Iterator<BoardPosition> {
		/**
		 * pozycja 0-based
		 */
		int column;
		/**
		 * pozycja 0-based
		 */
		int row;
		private final int width;
		private final int height;
		private final boolean includePass;

		PositionIterator(final GameConf mySrc, final boolean iP) {
			width = mySrc.getXSize();
			height = mySrc.getYSize();
			includePass = iP;
		}

		@Override
		public BoardPosition next() {
			// Throws once exhausted. The order is row by row, x fastest, with pass last if
			// requested. A 2x2 board gives (0,0), (1,0), (0,1), (1,1), pass.
			if (!hasNext()) {
				throw new IndexOutOfBoundsException();
			}
			final BoardPosition pos = currentPosition();
			// row == height marks the pass step. Moving past it ends the iteration.
			if (row == height) {
				row++;
			} else if (column < (width - 1)) {
				column++;
			} else {
				row++;
				column = 0;
			}
			return (pos);
		}

		/**
		 * Pobiera pozycję odpowiadającą bieżącemu stanowi w iteracji
		 * (column; row)
		 */
		protected BoardPosition currentPosition() {
			if (row == height) {
				return BoardPosition.getPassPosition();
			}
			return BoardPosition.getPosition(column, row);
		}

		@Override
		public boolean hasNext() {
			// The extra step at row == height exists only when pass is included.
			return ((row < height) || (includePass && (row == height)));
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
