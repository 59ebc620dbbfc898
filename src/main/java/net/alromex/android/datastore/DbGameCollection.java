/*
 * Reads and writes game collections and their levels through a content provider with two tables: a
 * collections table keyed by collection id, and a levels table keyed by collection id plus level
 * number. Static helpers turn cursor rows into collection or level objects and write rows. Writes
 * first try an update and insert only when no row matched. Instance methods read one column of a
 * level row to rebuild stored state or an icon, falling back to a fresh record when nothing is
 * stored. Each cursor opened here is closed before the method returns.
 */
package net.alromex.android.datastore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.sgf.BundledCollection;
import app.sgf.CaptureGoCollection;
import net.alromex.android.AlroMex;
import net.alromex.android.content.SgfContract;
import net.alromex.engine.levels.LevelKey;
import net.alromex.engine.levels.LevelRecord;

public abstract class DbGameCollection extends GameCollection {
    private String icon;
    private int boardSize;

    public DbGameCollection(final String collectionId, final int size, final String icon, final String[] initialTasks, final int playable) {
        super(collectionId, size, initialTasks, playable);
        this.icon = icon;
        // icons of the form "=iNN" carry the board size in their two characters after "=i"
        if (icon.startsWith("=i")) {
            // For example, "=i19" gives substring(2, 4) = "19" and a size of 19, while "=i9" is
            // cut at its length to "9"; characters other than digits there make parseInt throw.
            boardSize = Integer.parseInt(this.icon.substring(2, Math.min(4, this.icon.length())));
        } else boardSize = 0;
    }

    public static DbGameCollection fromCursor(Cursor c) {
        // Relies on the column order of LevelCollectionsContract.PROJECTION: 1 id, 2 visibility,
        // 3 icon, 4 title, 5 level limit.
        return create(c.getString(1), c.getInt(2), c.getInt(5), c.getString(4), c.getString(3));
    }

    /**
     * collection ids starting with an upper case letter are bundled collections
     */
    public static DbGameCollection create(final String collectionId, final int playable, final int size, final String title, final String
            icon) {
        DbGameCollection coll;
        if (Character.isUpperCase(collectionId.charAt(0)))
            coll = new BundledCollection(collectionId, playable, size, title, icon);
        else coll = CaptureGoCollection.create(collectionId, playable, size, title, icon);
        return coll;
    }

    public static LevelRecord levelFromCursor(Cursor c) {
        // Column 3 holds the level key text and column 4 the serialized state, the same state
        // column that getStoredLevel reads.
        return LevelRecord.parse(new LevelKey(c.getString(3)), c.getString(4));
    }

    /**
     * @return all stored collections keyed by collection id, in cursor order
     */
    public static Map<String, GameCollection> loadAll() {
        // Insertion order is kept; a duplicate id replaces the earlier value but keeps the first
        // position.
        Map<String, GameCollection> levelCollections = new LinkedHashMap<>();

        Cursor c = AlroMex.getContext().getContentResolver().query(SgfContract.LevelCollectionsContract.CONTENT_URI, SgfContract
                .LevelCollectionsContract.PROJECTION, null, null, null);
        while (c.moveToNext()) {
            GameCollection coll = fromCursor(c);
            levelCollections.put(coll.getCollectionId(), coll);
        }
        c.close();
        return levelCollections;
    }

    public static boolean isEligible(LevelKey levelKey) {
        GameCollection collection = GameCollection.fromLevelRef(levelKey);
        if (collection.isCustom()) return false;
        // With a level limit of 10 the threshold is min(6, 8) = 6, so levels numbered below 6 are
        // never eligible; with a limit of 5 it drops to 3.
        int maxLevel = Math.min(6, collection.getLevelLimit()-2);
        if (levelKey.getNumber() < maxLevel)
            return false;
        // A related level rejects this collection when its collection ranks later, meaning a
        // higher number, or an equal number with a collection id that sorts after this one.
        Collection<LevelKey> related = collection.getRelatedLevels(collection.getLevelLimit()-1);
        for (LevelKey other: related) {
            GameCollection othColl = GameCollection.fromLevelRef(other);
            if (othColl.getNumber() > collection.getNumber())
                return false;
            if (othColl.getNumber() == collection.getNumber() && othColl.getCollectionId().compareTo(collection.getCollectionId()) > 0)
                return false;
        }

        // every other playable, non-custom collection must be extended and must not rank after this one
        for (GameCollection other: loadAll().values()) {
            if (other.isCustom() || !other.isPlayable()) continue;
            if (!other.isExtended()) return false;

            if (other.getNumber() > collection.getNumber())
                return false;
            if (other.getNumber() == collection.getNumber() && other.getCollectionId().compareTo(collection.getCollectionId()) > 0)
                return false;
        }
        return true;
    }

    /**
     * query a specific column for a specific level.
     */
    private String queryLevelColumn(int levelIndex, int columnIndex) {
        // Only the first row matching the collection id and level number is read.
        Cursor c = AlroMex.getContext().getContentResolver().query(SgfContract.LevelsContract.CONTENT_URI, SgfContract.LevelsContract
                .PROJECTION, "lvlcoll=? AND level=?", new String[]{getCollectionId(), Integer.toString(levelIndex)}, null);
        String result = c.moveToNext() ? c.getString(columnIndex) : null;
        c.close();
        return result;
    }

    /**
     * stored state of one level
     *
     * @return may return null
     */
    protected LevelRecord getStoredLevel(final int levelIndex) {
        LevelKey lKey = getLevel(levelIndex);
        String data = queryLevelColumn(levelIndex, 4);
        // A null column value and a missing row both end up here as no stored record.
        return data != null ? LevelRecord.parse(lKey, data) : null;
    }

    public static void importLevels(ArrayList<? extends List<String>> levels) {
        for (List<String> level : levels) {
            // Each entry is read as collection id, level number as text, icon and state; entries
            // with fewer than four items are skipped, and a non-numeric number makes parseInt
            // throw.
            if (level.size() > 3) upsertLevel(level.get(0), Integer.parseInt(level.get(1)), level.get(2), level.get(3));
        }
    }

    public static void upsertAll(Collection<ContentValues> values) {
        for (ContentValues contentValues: values) {
            upsert(AlroMex.getContext(), contentValues);
        }
    }

    private static void upsertLevel(String coll, int level, String icon, String state) {
        ContentValues values = new ContentValues();
        values.put("spec", new LevelKey(coll, level).toString());
        // A null icon leaves any stored level icon unchanged on update, which keeps icons intact
        // when saveLevel writes state alone.
        if (icon != null) values.put("levelicon", icon);
        values.put("state", state);
        ContentResolver contentResolver = AlroMex.getContext().getContentResolver();
        Uri uri = SgfContract.LevelsContract.CONTENT_URI;
        int updated = contentResolver.update(uri, values,
                "lvlcoll=? AND level=?", new String[]{coll, Integer.toString(level)});
        // The key columns are only needed on insert, because the update's selection already pins
        // them.
        if (updated == 0) {
            values.put("lvlcoll", coll);
            values.put("level", Integer.toString(level));
            contentResolver.insert(uri, values);
        }
    }

    public static GameCollection fromId(final String collectionId) {
        DbGameCollection result = null;
        Cursor cc = AlroMex.getContext().getContentResolver().query(SgfContract.LevelCollectionsContract.CONTENT_URI, SgfContract
                .LevelCollectionsContract.PROJECTION, "collid=?", new String[]{collectionId}, null);
        if (cc.moveToNext())
            result = fromCursor(cc);
        cc.close();
        return result;
    }

    @Override
    protected void saveLevel(final LevelRecord lr) {
        // Inactive records are never written, so their earlier stored state, if any, stays.
        if (!lr.isActive()) {
            return;
        }

        upsertLevel(lr.getName(), lr.getNumber(), null, lr.toString());
    }

    /**
     * writes this collection's row to the level collection table
     */
    @Override
    public void loadLevels(Context context) {
        ContentValues values = new ContentValues();
        values.put("collid", getCollectionId());
        // Extended takes precedence over playable: 2 if extended, else 1 if playable, else 0.
        values.put("visibility", isExtended() ? 2 : isPlayable() ? 1 : 0);
        values.put("levelsmax", getLevelLimit());
        values.put("colldesc", getTitle());
        values.put("collicon", getIcon());
        upsert(context, values);
    }

    private static void upsert(Context context, ContentValues values) {
        ContentResolver contentResolver = context.getContentResolver();
        String collid = values.getAsString("collid");
        Uri uri = SgfContract.LevelCollectionsContract.CONTENT_URI;
        // The values must carry "collid", since it selects the row to update.
        int updated = contentResolver.update(uri, values,
                "collid=?", new String[]{collid});
        if (updated == 0) {
            contentResolver.insert(uri, values);
        }
    }

    @Override
    public LevelRecord getLevelRecord(final int levelIndex) {
        LevelRecord result = getStoredLevel(levelIndex);
        if (result == null) {
            LevelKey lKey = getLevel(levelIndex);
            // No stored row means a new record; its flag is true only for index 0.
            result = new LevelRecord(lKey, levelIndex == 0);
        }
        return result;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * @param levelIndex offset of level within collection
     * @return stored level icon, or an empty string if none is stored
     */
    public String getLevelIcon(int levelIndex) {
        String overridden = queryLevelColumn(levelIndex, 5);
        return overridden != null ? overridden : "";
    }

    @Override
    public int getSize() {
        // The size comes from the icon, 0 unless the icon has the "=i" form, and not from the size
        // argument handed to the superclass.
        return boardSize;
    }

    @Override
    public int getBoardDrawable() {
        return getBoardDrawable(icon);
    }


}
