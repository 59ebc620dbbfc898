package net.alromex.sgf;

/**
 * Ogólne stałe: kolory, symbole, grupy rodzin własności, rozmiary planszy
 * i numery ruchów, do używania w różnych otoczkach
 */
public interface Constants {
	/**
	 * ASSERT:one of types COLOR_BLACK, COLOR_NONE, COLOR_WHITE
	 */
	public static final int COLOR_BLACK = 1;
	/**
	 * Colors are 0 (none), 1 (black) and 2 (white). COLOR_MAX is one above the largest, so a color
	 * can index an array of length COLOR_MAX.
	 */
	public static final int COLOR_NONE = 0;
	public static final int COLOR_WHITE = 2;

	/**
	 * Górna granica (wyłączna) wartości COLOR_*
	 */
	public static final int COLOR_MAX = 3;
	/**
	 * Maksymalny rozmiar planszy, obsługiwany przez program.
	 */
	public static final int BOARD_SIZE_MAX = 52;

	/**
	 * Minimalny rozmiar planszy, obsługiwany przez program.
	 */
	public static final int BOARD_SIZE_MIN = 1;

	/**
	 * SYMBOL_OLD_MARK i EQUAL nie ma w SGF.
	 */
	public static final int SYMBOL_OLD_MARK = 6;

	/**
	 * Maksymalna wartość pozostałych symboli
	 */
	public static final int SYMBOL_EQUAL = 10;

	public final static int MOVE_NUMBER_MAX = 9999;

	/**
	 * -
	 */
	public static final int SYMBOL_MINUS = 9;

	/**
	 * +
	 */
	public static final int SYMBOL_PLUS = 8;
	/**
	 * kwadrat obrócony
	 */
	public static final int SYMBOL_RECT_ROT = 7;

	/**
	 * zaznaczenie
	 */
	public static final int SYMBOL_SELECT = 5;

	/**
	 * Symbol codes run from 1 to 10 with no gaps, and SYMBOL_EQUAL is the highest.
	 */
	public static final int SYMBOL_RECT = 4;

	public static final int SYMBOL_TRIANGEL = 3;

	public static final int SYMBOL_CIRCLE = 2;

	public final static int SYMBOL_X = 1;

	/**
	 * przyciemniony
	 */
	public final static int DIMMED = 0b01;

	/**
	 * Czy widoczny na diagramie
	 */
	public final static int VIEWED = 0b10;


	/**
	 * reprezentuje typ flagi, do której przypisana jest rodzina - np. info ogólna.
	 */
	public final static int GROUP_ANY = 1;
	/**
	 * The GROUP_* values are distinct single bits from 1 to 32, so several can be combined in one
	 * mask.
	 */
	public final static int GROUP_SETUP = 2;
	public final static int GROUP_MOVE = 4;
	public final static int GROUP_ROOT = 8;
	public final static int GROUP_INFO = 16;
	public final static int GROUP_FIGURE = 32;
	
}
