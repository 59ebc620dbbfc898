/*
 * Base for a property family: it keeps the family's properties by SGF id, plus a priority, and
 * converts between node data and SGF values. parseSGF2Node joins the read text of single-valued
 * properties into the text and long maps of a new family value, and parseNode2SGF writes those
 * maps back through addStringValues. generateList and generateEList turn board objects into point
 * values, the latter packed into rectangles that parseEList expands again.
 */
package net.alromex.sgf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.GenericPropertyFamily;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;
import net.alromex.sgf.parser.type.BoardValue;
import net.alromex.sgf.parser.type.StringValue;
import net.alromex.sgf.property.ValueTextBase;

/**
 * Info o rodzinie własności: grupa, priorytet i należące do niej własności.
 * 
 * Defaultowo rodzina akceptowalna dla wszystkich grup.
 */
public abstract class FamilyDef implements GenericPropertyFamily {
	/**
	 * Row-major order, by y and then by x, so generateEList sees each row's points left to right
	 * and can cut them into horizontal runs.
	 */
	private static Comparator<BoardPosition> posOrder = new Comparator<BoardPosition>() {
		public int compare(BoardPosition o1, BoardPosition o2) {
			if (o1.getY() != o2.getY()) {
				if (o1.getY() > o2.getY()) {
					return (1);
				}
				return (-1);
			}
			if (o1.getX() == o2.getX()) {
				return (0);
			}
			if (o1.getX() > o2.getX()) {
				return (1);
			}
			return (-1);
		}
	};

	/**
	 * Runs are ordered by their first point only, column before row, so runs that start in the
	 * same column come out row after row and can be stacked into rectangles; distinct runs never
	 * share a start point, so the TreeSet loses none.
	 */
	private static final Comparator<BoardPosition[]> rangeOrder = new Comparator<BoardPosition[]>() {
		public int compare(BoardPosition[] o1, BoardPosition[] o2) {
			BoardPosition p1 = o1[0];
			BoardPosition p2 = o2[0];
			if (p1.getX() != p2.getX()) {
				if (p1.getX() > p2.getX()) {
					return (1);
				}
				return (-1);
			} else {
				if (p1.getY() == p2.getY()) {
					return (0);
				}
				if (p1.getY() > p2.getY()) {
					return (1);
				}
				return (-1);
			}
		}
	};

	/**
	 * Dodaje wartości z mapy jako zwykłe Stringi. Puste wartości wymaganych
	 * własności zastępuje domyślnymi, a bez domyślnej pomija.
	 * @param values
	 * @param node
	 */
	protected void addStringValues(final SortedMap<String, String> values,
			final NodeDataContainer node) {
		if (values == null) {
			return;
		}
		final Iterator<Map.Entry<String, String>> valIter = values.entrySet()
				.iterator();
		while (valIter.hasNext()) {
			final Map.Entry<String, String> valInfo = valIter.next();
			final String propId = valInfo.getKey();
			final GenericProperty item = getProperty(propId);
			String value = valInfo.getValue();
			// Only required properties get the default; optional ones are written even when empty.
			if (item.getMinValueCount() > 0) {
				if ((value == null) || (value.equals(""))) {
					value = item.getDefaultValue();
					if (value == null) {
						continue; //zła wartość, korzystamy bez niej
					}
				}
			}
			final StringValue block = new StringValue(value);
			node.addProperty(getProperty(propId),
					PropertyValue.getPropertyValue(block));
		}
	}

	/**
	 * Produkuje pusty obiekt klasy danych tej rodziny.
	 * @return nowy obiekt lub null, gdy nie udało się go utworzyć
	 */

	public FamilyValue createDataClass() {
		FamilyValue cls;
		try {
			// Needs a public no-argument constructor; security and reflection failures give null,
			// but a class that is not a FamilyValue still throws ClassCastException.
			cls = (FamilyValue) getDataClass().getConstructor().newInstance();
			return (cls);
		} catch (SecurityException e) {
		} catch (ReflectiveOperationException e) {
		}
		return (null);
	}

	/**
	 * Example: points (0,0),(1,0),(0,1),(1,1) give runs (0,0)-(1,0) and (0,1)-(1,1), which start
	 * and end in the same columns on consecutive rows and so merge into the single value
	 * (0,0)-(1,1). A null colorString takes every object.
	 */
	public PropertyValue[] generateEList(List<? extends BoardObject> listData,
			String colorString) {
		// najpierw zwykłe rozpisanie na poszczególne pola
		SortedSet<BoardPosition> zwykle = new TreeSet<BoardPosition>(posOrder);
		if (listData == null) {
			return (new PropertyValue[0]);
		}
		for (int i = 0; i < listData.size(); i++) {
			BoardObject bo = listData.get(i);
			if ((colorString == null) || (bo.includeThis(colorString))) {
				zwykle.add(bo.getPosition());
			}
		}
		// poziome odcinki kolejnych pól w wierszu, uporządkowane po kolumnie
		SortedSet<BoardPosition[]> przeskoki = new TreeSet<BoardPosition[]>(
				rangeOrder);
		BoardPosition poprz = null;
		BoardPosition prePoprz = null;
		Iterator<BoardPosition> iter = zwykle.iterator();
		while (iter.hasNext()) {
			BoardPosition nPos = iter.next();
			// poprz is the start of the current run and prePoprz the last point seen; a point on
			// another row or past a gap closes the run, e.g. (2,0) after (0,0) closes (0,0)-(0,0).
			if (poprz != null) {
				if ((nPos.getY() != prePoprz.getY())
						|| (nPos.getX() != prePoprz.getX() + 1)) {
					BoardPosition[] tory = new BoardPosition[2];
					tory[0] = poprz;
					tory[1] = prePoprz;
					przeskoki.add(tory);
					poprz = nPos;
				}
			} else {
				poprz = nPos;
			}
			prePoprz = nPos;
		}
		// dodać ostatki
		if (poprz != null) {
			// The loop closes a run only when a later point breaks it, so the last run is added
			// here; with no points nothing is added.
			BoardPosition[] tory = { poprz, prePoprz };
			przeskoki.add(tory);
		}
		// łączy odcinki o tych samych kolumnach w kolejnych wierszach
		// w prostokąty
		ArrayList<PropertyValue> pasy = new ArrayList<PropertyValue>();
		BoardPosition[] starClause = null;
		BoardPosition[] endClause = null;
		final Iterator<BoardPosition[]> rangeIter = przeskoki.iterator();
		while (rangeIter.hasNext()) {
			final BoardPosition[] nPass = rangeIter.next();
			if (starClause != null) {
				// A run extends the open rectangle only with the same start and end columns as the
				// previous run and on the very next row; otherwise the rectangle is written out.
				if ((endClause[0].getX() != nPass[0].getX())
						|| (endClause[1].getX() != nPass[1].getX())
						|| (endClause[0].getY() + 1 != nPass[0].getY())) {
					// Identity works here because positions come from the BoardPosition cache;
					// equal corners mean a one-point rectangle, written as a single point.
					if (starClause[0] == endClause[1]) {
						pasy.add(PropertyValue.getPropertyValue(new BoardValue(
								starClause[0])));
					} else {
						pasy.add(PropertyValue.getPropertyValue(new BoardValue(
								starClause[0]), new BoardValue(endClause[1])));
					}
					//następny prostokąt zaczyna się od bieżącego odcinka
					starClause = nPass;
				}
			} else {
				starClause = nPass;
			}
			endClause = nPass;
		}
		//ostatni prostokąt
		if (starClause != null) {
			// The rectangle still open after the loop is written the same way; with no runs
			// starClause stays null and the result is empty.
			if (starClause[0] == endClause[1]) {
				pasy.add(PropertyValue.getPropertyValue(new BoardValue(
						starClause[0])));
			} else {
				pasy.add(PropertyValue.getPropertyValue(new BoardValue(
						starClause[0]), new BoardValue(endClause[1])));
			}
		}
		PropertyValue[] rv = new PropertyValue[pasy.size()];
		pasy.toArray(rv);
		return (rv);
	}

	/**
	 * Robi listę pojedynczych punktów, akceptuje puste argumenty.
	 * 
	 * @param listData
	 * @param colorString
	 *            :null oznacza kazdy; Jesli string zawiera symbol, to ma być
	 *            zawarty
	 */
	public PropertyValue[] generateList(
			final List<? extends BoardObject> listData, String colorString) {
		// One value per matching object in list order, with no merging and no removal of
		// duplicates.
		ArrayList<PropertyValue> pointList = new ArrayList<PropertyValue>();
		if (listData == null) {
			return (new PropertyValue[0]);
		}
		for (int i = 0; i < listData.size(); i++) {
			BoardObject bo = listData.get(i);
			if ((colorString == null) || (bo.includeThis(colorString))) {
				pointList.add(PropertyValue.getPropertyValue(new BoardValue(bo
						.getPosition())));
			}
		}
		final PropertyValue[] rv = new PropertyValue[pointList.size()];
		pointList.toArray(rv);
		return (rv);
	}

	/**
	 * Pobiera obiekty z bieżącego wierzchołka, jeśli rodzina jest ich źródłem.
	 * 
	 * @param myGame
	 * @param theNode
	 * @param container
	 */
	public void getAllBoardObjects(Game myGame, Node theNode,
			Collection<BoardObject> container) {
		// Only families that also implement BoardObjectSource add objects; the last argument is
		// always null.
		if (this instanceof BoardObjectSource) {
			((BoardObjectSource) this).getBoardObjects(myGame, theNode,
					container, null);
		}
	}

	/**
	 * A two-value entry adds every point from its first to its second corner inclusive; if the
	 * second corner lies left of or above the first, a loop runs zero times and nothing is added.
	 * The HashSet drops points covered twice, so the list has no duplicates and no set order.
	 */
	public ArrayList<BoardPosition> parseEList(ArrayList<PropertyValue> eList) {
		HashSet<BoardPosition> points = new HashSet<BoardPosition>(4);
		Iterator<PropertyValue> iter = eList.iterator();
		while (iter.hasNext()) {
			PropertyValue nV = iter.next();
			ElementaryValue val1 = nV.getValue1();
			int eX, eY;
			if (nV.getValueCount() > 1) {
				ElementaryValue val2 = nV.getValue2();
				for (eX = val1.getLocationX(); eX <= val2.getLocationX(); eX++) {
					for (eY = val1.getLocationY(); eY <= val2.getLocationY(); eY++) {
						points.add(BoardPosition.getPosition(eX, eY));
					}
				}
			} else if (nV.getValueCount() == 1) {
				points.add(BoardPosition.getPosition(val1.getLocationX(), val1
						.getLocationY()));
			}
		}
		ArrayList<BoardPosition> rV = (new ArrayList<BoardPosition>());
		rV.addAll(points);
		return (rV);
	}

	/**
	 * Zapisuje wartości tekstowe rodziny z węzła do kontenera danych SGF.
	 * 
	 * @param storage :
	 *            kontener wynikowy
	 */
	public void parseNode2SGF(final Game theGame, final Node theNode,
			NodeDataContainer storage) {
		// The text map is written before the long map.
		FamilyValue friThis = theNode.getFamilyValue(this);
		// odpowiednie wartości do blobu
		addStringValues(friThis.getTextValues(), storage);
		addStringValues(friThis.getLongValues(), storage);
	}

	/**
	 * Tworzy wartość rodziny i wypełnia ją tekstami odczytanych własności.
	 * 
	 * @param locations
	 * @return przygotowany obiekt
	 */
	public FamilyValue parseSGF2Node(final Game mainGame,
			final Node targetNode,
			final HashMap<GenericProperty, ArrayList<PropertyValue>> locations) {

		// getNewValue is null unless a subclass overrides it; only a ValueTextBase result gets
		// filled, anything else is returned as created.
		final FamilyValue rV = getNewValue();

		if (rV instanceof ValueTextBase) {
			final SortedMap<String, String> vT = ((ValueTextBase) rV)
					.getTextValues();
			final SortedMap<String, String> vL = ((ValueTextBase) rV)
					.getLongValues();
			final Iterator<Map.Entry<GenericProperty, ArrayList<PropertyValue>>> it = locations
					.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry<GenericProperty, ArrayList<PropertyValue>> locEntry;
				locEntry = it.next();
				final GenericProperty key = locEntry.getKey();

				// tylko własności jednowartościowe dopuszczające typy tekstowe
				if (key.getMaxValueCount() < 2 && ((key.getAllowedTypes(1, 0) & 0xc) != 0)) {
					String currentValString = "";
					final String textId = key.getSGFId();
					final ArrayList<PropertyValue> dataValues;
					boolean isMultiline = false;
					dataValues = locEntry.getValue();
					final Iterator<PropertyValue> itm = dataValues.iterator();
					while (itm.hasNext()) {
						final PropertyValue pv;
						pv = itm.next();
						if (pv.getValueCount() > 0) {
							final ElementaryValue collectingAdd = pv.getValue1();
							// Once any value passes isType(8) and a long map exists, the property
							// stays multiline for the rest of the loop; pieces joined before that
							// were already joined with spaces.
							if (!isMultiline) {
								isMultiline = collectingAdd
										.isType(8)
										&& (vL != null);
							}
							// Pieces are trimmed, and while nothing has been collected a piece
							// replaces rather than appends: "", " a ", "b" joins to "a b".
							if (currentValString.length() == 0) {
								currentValString = collectingAdd.getString()
										.trim();
							} else {
								if (isMultiline) {
									currentValString = currentValString + "\n"
											+ collectingAdd.getString().trim();
								} else {
									currentValString = currentValString + " "
											+ collectingAdd.getString().trim();
								}
							}
						}
					}
					// A property with no values, or only blank ones, is still stored as an empty
					// string.
					if (isMultiline) {
						vL.put(textId, currentValString);
					} else {
						vT.put(textId, currentValString);
					}
				}
			}
		}
		return (rV);
	}

	/**
	 * Grupa rodziny; domyślnie dowolna.
	 */
	public int getGroup() {
		return(Constants.GROUP_ANY);
	}

	public void postReadProcess(Game myMMain, FamilyValue targetNode) {
		return;
	}

	/**
	 * Keyed by SGF id, so adding a property whose id is already present replaces the earlier one.
	 */
	private final HashMap<String, GenericProperty> properties = new HashMap<String, GenericProperty>();

	public FamilyValue getNewValue() {
		return null;
	}
	
	public void addProp(GenericProperty newProp) {
		properties.put(newProp.getSGFId(), newProp);
	}

	/**
	 * Wiadomość dla drzewa z wartości tej rodziny. Domyślnie null.
	 * @param value
	 */
	public Object getTreeMessage(FamilyValue value) {
		return(null);
	}

	public Iterator<String> getPropIterator() {
		return (properties.keySet().iterator());
	}

	public GenericProperty getProperty(String id) {
		return properties.get(id);
	}

	/**
	 * Czy rodzina zmienia dane pokazywane w drzewie. Domyślnie false.
	 */
	public boolean treeDataChanges() {
		return(false);
	}
	
	/**
	 * Zwróci priorytet wiadomości z rodziny. Domyślnie 1.
	 * @param values
	 */
	public int getTreeMessagePriority(FamilyValue values) {
		return(1);
	}
	
	private int priority=0;
	public void setPriority(int pr) {
		priority=pr;
	}
	@Override
	public int getPriority() {
		return(priority);
	}
}
