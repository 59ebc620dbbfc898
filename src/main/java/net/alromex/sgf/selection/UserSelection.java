/*
 * Keeps what the user has selected in a game view: board cells in two ComplexArea layers (area and
 * point), a list of selected board objects, and a run of sibling node locations under one parent.
 * The node selection is held as an ordered list plus a HashSet that is built lazily and dropped
 * whenever the list is replaced, so lookups follow the list. Board queries such as getTotalArea,
 * getBoundingArea and getVisibleSelection join both layers and can add object positions. Only
 * deleteBoardObjects and deleteNodes call fireUserSelectionModified; setters, clears and merges
 * leave notifying listeners to the caller.
 */
package net.alromex.sgf.selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.ComplexArea;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.view.BoardTransform;
import net.alromex.util.EventMulticaster;
import net.alromex.util.IdentityHashSet;

public class UserSelection {
   /**
    * Shared empty list that getObjects returns while objects is null, so callers can iterate
    * without a null check; it cannot be added to or removed from.
    */
   private static final List<BoardObject> EMPTY_OBJECTS = Collections.emptyList();
   /**
    * Null means no object selection; clearBoardSelection resets this to null rather than emptying
    * the list.
    */
   private ArrayList<BoardObject> objects;
   private Location locationParent;
   /**
    * Inclusive start and exclusive end index in locationParent's children, as set by
    * setLocationSelection.
    */
   private int locationStart;
   private int locationEnd;
   private ArrayList<Location> locations;
   /**
    * Cache of the locations list, rebuilt by getLocationSet when null and set to null whenever
    * locations is replaced.
    */
   private HashSet<Location> locationSet;
   /**
    * Separate selection layers; merge picks one by its summaryPoints flag, and isLargeSelections
    * looks only at area.
    */
   private ComplexArea point = new ComplexArea();
   private ComplexArea area = new ComplexArea();
   /**
    * When true, getVisibleObjectSet keeps only objects of type "Move".
    */
   private boolean automaticSelection = true;
   private final EventMulticaster listeners = new EventMulticaster();

   public void addUserSelectionListener(UserSelectionListener listener) {
      listeners.add(UserSelectionListener.class, listener);
   }

   public void clearBoardSelection() {
      objects = null;
      area = new ComplexArea();
      point = new ComplexArea();
   }

   /**
    * With a current location the node selection shrinks to that one location:
    * setLocationSelection(parent, i, i) gives start i and end i + 1. Without one the list is
    * emptied and the set dropped, but locationParent, locationStart and locationEnd keep their old
    * values. The location passed must have a parent.
    */
   public void clearNodeSelection(Location currentLocation) {
      if (currentLocation != null) {
         Location parent = currentLocation.getParent();
         int index = parent.getIndex(currentLocation);
         setLocationSelection(parent, index, index);
      } else {
         if (locations != null) {
            locations.clear();
         }
         locationSet = null;
      }
   }

   public void clearSelection(Location currentLocation) {
      clearBoardSelection();
      clearNodeSelection(currentLocation);
   }

   /**
    * removeAll matches by equals. Listeners are notified whenever a non-empty selection existed,
    * even if none of the given objects were in it.
    */
   public void deleteBoardObjects(Collection<BoardObject> deletedObjects) {
      if (deletedObjects != null && !deletedObjects.isEmpty()) {
         if (objects != null && !objects.isEmpty()) {
            objects.removeAll(deletedObjects);
            fireUserSelectionModified();
         }
      }
   }

   /**
    * An object whose getNode returns null counts as deleted and is removed in place; no listener
    * is notified here.
    */
   public void deleteDeletedBoardObjects() {
      if (objects != null && !objects.isEmpty()) {
         for (Iterator<BoardObject> iterator = getObjects().iterator(); iterator.hasNext(); ) {
            if (iterator.next().getNode() == null) {
               iterator.remove();
            }
         }
      }
   }

   public void deleteNodes(Collection<Location> deletedLocations) {
      if (deletedLocations != null && !deletedLocations.isEmpty()) {
         if (locations != null && !locations.isEmpty()) {
            locations.removeAll(deletedLocations);
            if (locationSet != null) {
               locationSet.removeAll(deletedLocations);
            }
            // locationEnd is recomputed from the remaining count: start 2 and end 6 holding four
            // locations, with one deleted, gives end 5.
            locationEnd = locationStart + locations.size();
            // Objects with no node or whose node is among the deleted locations are dropped too;
            // with objects null, getObjects yields the empty list and the loop does nothing.
            for (Iterator<BoardObject> iterator = getObjects().iterator(); iterator.hasNext(); ) {
               Node node = iterator.next().getNode();
               if (node == null || deletedLocations.contains(node)) {
                  iterator.remove();
               }
            }
            fireUserSelectionModified();
         }
      }
   }

   /**
    * No event is built when there are no listeners; entries for which getIfType yields null are
    * skipped.
    */
   public void fireUserSelectionModified() {
      if (listeners.getListenerCount() == 0) {
         return;
      }
      UserSelectionEvent event = new UserSelectionEvent(this);
      // notify listeners from last to first
      for (int i = listeners.getListenerCount() - 1; i >= 0; --i) {
         UserSelectionListener listener = listeners.getIfType(
               i, UserSelectionListener.class);
         if (listener != null) {
            listener.selectionModified(event);
         }
      }
   }

   /**
    * Returns the rectangle around the total selection, or null when its low X exceeds its high X,
    * the case the code treats as nothing selected.
    */
   public BoardArea getBoundingArea(boolean includeObjects) {
      BoardArea total = getTotalArea(includeObjects);
      int lowX = total.getLowX();
      int lowY = total.getLowY();
      int highX = total.getHighX();
      int highY = total.getHighY();
      if (lowX > highX) {
         return null;
      }
      return BoardArea.getArea(lowX, lowY, highX, highY);
   }

   /**
    * Union of the area and point layers, without object positions.
    */
   public BoardArea getCombinedArea() {
      return area.addArea(point);
   }

   public ComplexArea getArea() {
      return area;
   }

   public int getLocationEnd() {
      return locationEnd;
   }

   public Location getLocationParent() {
      return locationParent;
   }

   public int getLocationStart() {
      return locationStart;
   }

   /**
    * Returns the live list, so changes through it bypass the cached set.
    */
   public ArrayList<Location> getLocations() {
      return locations;
   }

   /**
    * Builds the set on first use from locations, or empty when there is no list; the cached
    * instance itself is returned, so callers share it.
    */
   public HashSet<Location> getLocationSet() {
      if (locationSet == null) {
         if (locations == null) {
            locationSet = new HashSet<Location>();
         } else {
            locationSet = new HashSet<Location>(locations);
         }
      }
      return locationSet;
   }

   /**
    * Set compares by identity. A null name list takes every object; otherwise an object is kept
    * when its getType equals any given name. Empty when objects is null.
    */
   public Set<BoardObject> getObjectSet(String[] objectNameList) {
      Set<BoardObject> set = new IdentityHashSet<BoardObject>();
      if (objects != null) {
         if (objectNameList == null) {
            set.addAll(getObjects());
         } else {
            for (BoardObject object : getObjects()) {
               for (String s : objectNameList) {
                  if (s.equals(object.getType())) {
                     set.add(object);
                     break;
                  }
               }
            }
         }
      }
      return set;
   }

   public List<BoardObject> getObjects() {
      return objects == null ? EMPTY_OBJECTS : objects;
   }

   public ComplexArea getPoint() {
      return point;
   }

   /**
    * Starts from area joined with point; with includeObjects each object's start and end positions
    * are added when isBoard holds, so an object at (3,3) whose end position is off the board adds
    * only (3,3).
    */
   public ComplexArea getTotalArea(boolean includeObjects) {
      ComplexArea total = area.addArea(point);
      if (includeObjects) {
         List<BoardObject> boardObjects = getObjects();
         ArrayList<BoardPosition> positions = new ArrayList<BoardPosition>();
         if (boardObjects != null) {
            for (int i = 0; i < boardObjects.size(); i++) {
               BoardObject object = objects.get(i);
               BoardPosition position = object.getPosition();
               if (position.isBoard()) {
                  positions.add(position);
               }
               position = object.getEndPosition();
               if (position.isBoard()) {
                  positions.add(position);
               }
            }
         }
         if (positions.size() > 0) {
            total = total.addArea(new ComplexArea(positions));
         }
      }
      return total;
   }

   /**
    * In automatic mode only "Move" objects count as visible; otherwise every selected object does.
    */
   public Set<BoardObject> getVisibleObjectSet() {
      if (isAutomaticSelection()) {
         return getObjectSet(new String[]{"Move"});
      }
      return getObjectSet(null);
   }

   /**
    * Collects cells to show as selection that are not covered by a visible object. An object is
    * visible when visibleObjects is non-null, it belongs to currentNode and has one of the listed
    * types. For example, area (0,0)-(1,0) with a visible Move at (1,0) gives {(0,0)}.
    */
   public HashSet<BoardPosition> getVisibleSelection(String[] visibleObjects,
                                                     Node currentNode) {
      HashSet<BoardPosition> visibleObjectPositions = new HashSet<BoardPosition>();
      HashSet<BoardPosition> nullPositions = new HashSet<BoardPosition>();
      List<BoardObject> objects = getObjects();
      for (int i = 0; i < objects.size(); i++) {
         BoardObject object = objects.get(i);
         if (visibleObjects != null &&
             object.getNode() == currentNode &&
             object.isOneOfTypes(visibleObjects)) {
            visibleObjectPositions.add(object.getPosition());
         } else {
            nullPositions.add(object.getPosition());
         }
      }
      // The bounding box is scanned cell by cell and only cells isIncluded reports are kept, since
      // the complex area need not be rectangular.
      BoardArea boardArea = getTotalArea(false);
      if (boardArea != null) {
         for (int i = boardArea.getLowX(); i <= boardArea.getHighX(); i++) {
            for (int j = boardArea.getLowY(); j <= boardArea.getHighY(); j++) {
               if (boardArea.isIncluded(i, j)) {
                  nullPositions.add(BoardPosition.getPosition(i, j));
               }
            }
         }
      }
      // Removed last so a visible object's cell is dropped even if it also lies in a selected
      // area.
      nullPositions.removeAll(visibleObjectPositions);
      return nullPositions;
   }

   public boolean isAutomaticSelection() {
      return automaticSelection;
   }

   public boolean isLargeSelections() {
      return !area.isEmpty();
   }

   /**
    * True when the location itself or any ancestor, found by walking getParent to the root, is in
    * the selection set.
    */
   public boolean isLocationInsideSelection(Location location) {
      HashSet<Location> locations = getLocationSet();
      while (location != null) {
         if (locations.contains(location)) {
            return true;
         }
         location = location.getParent();
      }
      return false;
   }

   public boolean isLocationSelected(Location location) {
      HashSet<Location> set = getLocationSet();
      return set.contains(location);
   }

   public boolean isObjectSelected(int coordLow, int coordHigh) {
      return isObjectSelected(BoardArea.getArea(coordLow, coordHigh));
   }

   /**
    * True as soon as one selected object reports isSelectedWith for the given area; false with no
    * object list.
    */
   public boolean isObjectSelected(BoardArea area) {
      if (objects == null) {
         return false;
      }
      for (int i = 0; i < objects.size(); i++) {
         if (objects.get(i).isSelectedWith(area)) {
            return true;
         }
      }
      return false;
   }

   public boolean isSelectedArea(int x, int y) {
      return area.isIncluded(x, y);
   }

   public boolean isSelectedPoint(int x, int y) {
      return point.isIncluded(x, y);
   }

   public boolean isVisibleSelection(String[] visibleObjects, Node curNode) {
      return getVisibleSelection(visibleObjects, curNode).size() > 0;
   }

   public boolean merge(BoardArea boardArea, boolean summaryPoints) {
      if (summaryPoints) {
         return mergePoint(boardArea);
      }
      return mergeArea(boardArea);
   }

   /**
    * Toggles: if the given cells are not all in area they are added and true is returned; if they
    * all are, they are removed and false is returned. With area {(2,2)}, merging (2,2)-(3,2) adds
    * (3,2) and returns true; merging it again removes both cells and returns false.
    */
   public boolean mergeArea(BoardArea add) {
      if (!area.containsAll(add)) {
         area = area.addArea(add);
         return true;
      } else {
         area = area.removeArea(add);
         return false;
      }
   }

   public boolean mergePoint(BoardArea add) {
      if (!point.containsAll(add)) {
         point = point.addArea(add);
         return true;
      } else {
         point = point.removeArea(add);
         return false;
      }
   }

   /**
    * Only the two board layers move; selected objects and node locations stay as they are. The
    * casts rely on transform returning a ComplexArea.
    */
   public void moveSelection(BoardTransform transform, GameConf gameConf) {
      area = (ComplexArea) area.transform(transform, gameConf);
      point = (ComplexArea) point.transform(transform, gameConf);
   }

   public void removeUserSelectionListener(UserSelectionListener listener) {
      listeners.remove(UserSelectionListener.class, listener);
   }

   /**
    * Null clears the area layer to an empty ComplexArea instead of storing null.
    */
   public void setArea(BoardArea inputArea) {
      if (inputArea == null) {
         area = new ComplexArea();
      } else {
         area = new ComplexArea(inputArea);
      }
   }

   public void setAutomaticSelection(boolean automaticSelection) {
      this.automaticSelection = automaticSelection;
   }

   /**
    * Index order does not matter: start 5 and end 2 give locationStart 2 and locationEnd 6, four
    * children. The cached set is dropped so getLocationSet rebuilds it from the new list.
    */
   public void setLocationSelection(Location root, int startIndex, int endIndex) {
      locationParent = root;
      locationStart = Math.min(startIndex, endIndex);
      locationEnd = Math.max(startIndex, endIndex) + 1;
      locations = root.getNodeRange(locationStart, locationEnd);
      locationSet = null;
   }

   /**
    * Stores the given instance itself; null becomes an empty area so the point field is never left
    * null.
    */
   public void setPoint(ComplexArea point) {
      if (point == null) {
         this.point = new ComplexArea();
      } else {
         this.point = point;
      }
   }

   /**
    * A null name list returns the field itself, which may be null unlike getObjects(). With
    * excludeOthers the selection is replaced by a copy of the filtered list, so the returned list
    * and the stored one are separate lists.
    */
   public ArrayList<BoardObject> getObjects(String[] objectNameList, boolean excludeOthers) {
      if (objectNameList == null) {
         return objects;
      }
      ArrayList<BoardObject> newObjects = new ArrayList<BoardObject>();
      for (BoardObject object : getObjects()) {
         if (object.isOneOfTypes(objectNameList)) {
            newObjects.add(object);
         }
      }
      if (excludeOthers) {
         setObjects(new ArrayList<BoardObject>(newObjects));
      }
      return newObjects;
   }

   /**
    * Stores the reference as given and notifies no listener.
    */
   public void setObjects(ArrayList<BoardObject> objects) {
      this.objects = objects;
   }
}
