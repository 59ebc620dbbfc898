package net.alromex.sgf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import net.alromex.sgf.property.FamilyComment;
import net.alromex.sgf.property.FamilyFigure;
import net.alromex.sgf.property.FamilyInfo;
import net.alromex.sgf.property.FamilyMark;
import net.alromex.sgf.property.FamilyMove;
import net.alromex.sgf.property.FamilyRoot;
import net.alromex.sgf.property.FamilySetup;
import net.alromex.sgf.property.FamilyTerritory;
import net.alromex.sgf.property.FamilyTime;
import net.alromex.sgf.property.FamilyUnknown;

/** This class manages the creation of GenericProperties and internal
 * priority numbers of the GenericProperties families (like {@link FamilyComment} or
 * {@link FamilyMove}).
 * 
 */
public class PropertyFactory {
	/** A HashSet containing all families that have to be included
	 * into this class from {@link #initialize()}.
	 * These families will be given an priority and a HashMap
	 * mapping the property keys to the objects of the belonging
	 * {@link GenericProperty}.
	 */
	private static HashSet<FamilyDef> familySet;

	/** A map connecting keys to properties.
	 */
	private static HashMap<String, GenericProperty> propertyMap;

	/** This array maps the priorities defined by the FamilyDef classes
	 * to the FamilyDef objects that can be used for reference on the
	 * priority.
	 */
	private static FamilyDef[] familyPriorityTable;
	
	/** Initializes the familySet, propertyMap and priority table
	 * if this has not been done yet.
	 */
	private static synchronized void initialize() {
		if (familySet != null)
			return;
		// familySet must be non-null before buildPropertyMap runs. addProp calls initialize again,
		// and the check above must return early to stop the recursion.
		familySet = new HashSet<>();
		propertyMap = buildPropertyMap();
		// Runs after buildPropertyMap, when every family has its priority.
		familyPriorityTable = buildFamilyPriorityTable(familySet);
	}

	/** Registers the family and adds its properties to the given map.
	 */
	public static void addProp(HashMap<String, GenericProperty> map, FamilyDef 
			fam) {
		initialize();
		if (!familySet.contains(fam)) {
			// Priorities are handed out densely in registration order: the first family gets 0,
			// the tenth gets 9. A family registered again keeps its priority.
			fam.setPriority(familySet.size());
			familySet.add(fam);
		}
		Iterator<String> keys = fam.getPropIterator();
		while (keys.hasNext()) {
			String key = keys.next();
			GenericProperty prop = fam.getProperty(key);
			// A duplicate key is logged, and the later family's property replaces the earlier one.
			if (map.containsKey(key)) {
				SGFUtil.printLog("Key " + key + " multiple definitions");
			}
			map.put(key, prop);
		}
	}

	/** This method should only be used internally.
	 * 
	 * @param familySet A HashSet containing all families and have priority numbers
	 * assigned.
	 * @return The priority table.
	 */
	private static FamilyDef[] buildFamilyPriorityTable(
			HashSet<FamilyDef> familySet) {
		FamilyDef[] resultArray;
		resultArray = new FamilyDef[familySet.size()];
		// Reads the static set, which is the same object as the parameter during initialize.
		// Priorities must run from 0 to size-1 without gaps.
		for (FamilyDef fam : PropertyFactory.familySet)
			resultArray[fam.getPriority()] = fam;
		return resultArray;
	}

	/** Build (and returns) the property map.
	 * However this method adds all families into the familySet
	 * and therefore needs to be called before {@link #buildFamilyPriorityTable(HashSet)}.
	 */
	private static HashMap<String, GenericProperty> buildPropertyMap() {
		HashMap<String, GenericProperty> map = new HashMap<>();

		// Priorities are assigned in the order the families are added.
		addProp(map, FamilyRoot.getFamilyRoot());
		addProp(map, FamilyFigure.getFamilyFigure());
		addProp(map, FamilyInfo.getFamilyInfo());
		addProp(map, FamilyMove.getFamilyMove());
		addProp(map, FamilyTime.getFamilyTime());
		addProp(map, FamilySetup.getFamilySetup());
		addProp(map, FamilyMark.getFamilyMark());
		addProp(map, FamilyTerritory.getFamilyTerritory());
		addProp(map, FamilyComment.getFamilyComment());
		addProp(map, FamilyUnknown.getFamilyUnknown());
		return map;
	}

	/** Returns the FamilyDef objects in the order of their
	 * priority.
	 * @return An array containing all FamilyDef objects
	 * ordered by their Priority.
	 */
	public static FamilyDef[] getFamilyPriority() {
		initialize();
		return familyPriorityTable;
	}

	/** Gets the  Property instance describing the property key.
	 * @param key The PropName (PropertyID) to get the generic property class for.
	 * If the key contains characters outside the range A-Z then these
	 * characters are removed from the key.
	 * @return The GenericProperty instance for the given property key
	 * or the UnknownProperty instance associated with the key.
	 */
	public static GenericProperty getProperty(String key) {
		initialize();
		boolean noUpperCaseToCheck = true;
		// Fast path: a key made only of A-Z is used as given.
		for (int i = 0; i < key.length(); i++) {
			char ch = key.charAt(i);
			if (ch < 'A' || ch > 'Z') {
				noUpperCaseToCheck = false;
				break;
			}
		}
		if (!noUpperCaseToCheck) {
			// The property key contains characters other than A-Z
			StringBuilder builder = new StringBuilder();
			// Example: "aB1C" becomes "BC".
			for (int i = 0; i < key.length(); i++) {
				char ch = key.charAt(i);
				if (ch >= 'A' && ch <= 'Z')
					builder.append(ch);
			}
			key = builder.toString();
		}
		
		GenericProperty prop = propertyMap.get(key);
		if (prop == null) {
			// Unknown keys are cached, so later lookups of the same key return the same property
			// object. The map grows by one entry per new key.
			prop = FamilyUnknown.getFamilyUnknown().getProperty(key);
			propertyMap.put(key, prop);
		}
		return prop;
	}
	
	private PropertyFactory() {
		// This constructor is private. This class only contains static methods.
	}

	/** Gets the amount of GenericProperty families.
	 */
	public static int getFamilyCount() {
		// This triggers initialization, so Node's static familyCount relies on the factory being
		// set up on first use.
		return getFamilyPriority().length;
	}
}
