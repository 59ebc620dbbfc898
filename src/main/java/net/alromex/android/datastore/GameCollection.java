/*
 * Abstract base for a collection of game levels identified by a string id, from which the
 * constructor derives the collection's number and whether it is custom. Subclasses supply the
 * storage side: loading levels, level records and status, colours and the board drawable. The base
 * class adds starting play through PlayAct intents, marking levels visited, gathering related
 * levels from per-level sequences, and caching LevelKey objects. Every lookup by id goes through
 * DbGameCollection.fromId.
 */
package net.alromex.android.datastore;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alromex.android.AlroMex;
import net.alromex.android.board.PlayAct;
import net.alromex.engine.levels.GameSession;
import net.alromex.engine.levels.LevelId;
import net.alromex.engine.levels.LevelKey;
import net.alromex.engine.levels.LevelRecord;
import net.alromex.hactarLite.R;
import net.alromex.sgf.SGFUtil;

public abstract class GameCollection
{
    /**
     * Maps a level index to a list of collection ids. getRelatedLevels reads the lists for indices
     * 0..n and treats each non-empty id as another collection whose first level it adds.
     */
    private final HashMap<Integer, ArrayList<String>> sequences;
    private final String collectionId;
    private boolean custom;
    private int number;
    private int sourceNumber = 0;
    private boolean extended;
    private int size;
    private boolean playable = true;

    private String title = "";
    /**
     * Lazily filled by getLevel with one LevelKey per index. The concurrent map allows access from
     * several threads.
     */
    private final ConcurrentHashMap<Integer, LevelKey> levelCache = new ConcurrentHashMap<>();

    /**
     * The first character c or C marks the id as custom. The digits from index 2 up to the first
     * non-digit at or after index 3 form the number. For "cg1-0" the digit run is "1", so
     * sourceNumber becomes 1 and number is 0 because the id matches exactly. "cg7-2" gives
     * sourceNumber 7 and number 1. A non-custom "lv12x" gives number 12. An id shorter than three
     * characters makes substring throw, and a non-digit at index 2 makes parseInt throw.
     */
    protected GameCollection(String collectionId,
                             @SuppressWarnings("SameParameterValue") int size)
    {
        sequences = new HashMap<Integer, ArrayList<String>>();
        this.collectionId = collectionId;
        this.size = size;
        custom = collectionId.charAt(0) == 'c' || collectionId.charAt(0) == 'C';
        int i = 3;
        while (i < collectionId.length() && collectionId.charAt(i) >= '0' && collectionId.charAt(i) <= '9')
        {
            i++;
        }
        int idNum = Integer.parseInt(collectionId.substring(2, i));
        if (custom)
        {
            sourceNumber = idNum;
            setNumber(collectionId.equals("cg1-0") ? 0 : 1);
        } else
        {
            setNumber(idNum);
        }
    }

    /**
     * playable works as a level code: 0 or less gives an unplayable collection, 1 a playable one,
     * and anything above 1 a playable, extended one. If initialTasks is non-null and size is
     * positive, it becomes the sequence of the last level, at index size-1.
     */
    public GameCollection(String id, int size,
                          String[] initialTasks, int playable)
    {
        this(id, size);
        extended = playable > 1 ? true : false;
        this.playable = playable > 0 ? true : false;
        if (initialTasks != null && getLevelLimit() > 0)
        {
            sequences.put(getLevelLimit() - 1, new ArrayList<String>(Arrays.asList(initialTasks)));
        }
    }

    /**
     * Opens PlayAct on an existing play named by its UUID string. playLevel instead passes a
     * LevelKey string under a different extra.
     */
    public static void startPlay(Context ctx, UUID play)
    {
        Intent i = new Intent(ctx, PlayAct.class);
        i.setAction("net.alromex.android.intent.PLAY");
        i.putExtra("net.alromex.android.playing.play.Guid", play.toString());
        ctx.startActivity(i);
    }

    /**
     * Matches only the prefix: "=i09", "=i13" or "=i19" select the 9, 13 or 19 board drawable. Any
     * other string returns 0, which is not a valid resource id.
     */
    static int getBoardDrawable(String info)
    {
        int drawableId = 0;
        if (info.startsWith("=i09"))
        {
            drawableId = R.drawable.board_9;
        } else if (info.startsWith("=i13"))
        {
            drawableId = R.drawable.board_13;
        } else if (info.startsWith("=i19"))
        {
            drawableId = R.drawable.board_19;
        }
        return drawableId;
    }

    public abstract void loadLevels(Context ctx);

    public abstract GameSession getLevelDescriptor(int level);

    public abstract int getLevelStatus(int level);

    protected abstract void saveLevel(LevelRecord r);

    public abstract int getBoardDrawable();

    public abstract int getSize();

    public static GameCollection fromId(String id)
    {
        return DbGameCollection.fromId(id);
    }

    public static GameCollection fromLevelRef(LevelId l)
    {
        return fromId(l.getName());
    }

    public static GameCollection getDefault()
    {
        return fromId("cg1-0");
    }

    /**
     * Looks up the cached LevelKey for index and launches PlayAct with the key's string form. When
     * either check refuses, the method returns silently and the caller gets no signal.
     */
    public void playLevel(Context ctx, int index)
    {
        Intent i;
        LevelKey levelKey = getLevel(index);
        // Nothing starts unless markVisited has activated the level and AlroMex allows it.
        if (!getLevelRecord(levelKey.getNumber()).isActive()) return;
        if (!AlroMex.isLevelUnlocked(ctx, levelKey))
        {
            return;
        }
        i = new Intent(ctx, PlayAct.class);
        i.setAction("net.alromex.android.intent.PLAY");
        i.putExtra("net.alromex.android.playing.play.GameCreationInfo", levelKey.toString());
        ctx.startActivity(i);
    }

    public GameCollection findCollection(String id)
    {
        return fromId(id);
    }

    /**
     * Collects the next level of this collection when n+1 is below the level limit, plus level 0
     * of every collection named in the sequences of levels 0..n. Null or empty ids and unknown
     * collections are skipped, and the HashSet drops duplicates. For example, with size 5 and n=4,
     * k=5 is not below 5, so only sequence-linked levels are returned.
     */
    public Set<LevelKey> getRelatedLevels(int n)
    {
        HashSet<LevelKey> result = new HashSet<LevelKey>();
        int s = getLevelLimit();
        int k = n + 1;
        if (k < s)
        {
            result.add(getLevel(k));
        }
        for (int i = 0; i <= n; i++)
        {
            List<String> a = getSequence(i);
            if (a == null)
                continue;
            for (String pos : a)
            {
                if (pos == null || !(pos.length() > 0))
                    continue;
                GameCollection coll = findCollection(pos);
                if (coll != null)
                {
                    result.add(coll.getLevel(0));
                }
            }
        }
        return result;
    }

    /**
     * Activating the record is what lets playLevel start this level later. The change persists
     * only through the subclass's saveLevel.
     */
    public void markVisited(int l)
    {
        LevelRecord r = getLevelRecord(l);
        r.setActive(true);
        saveLevel(r);
    }

    /**
     * Identity rests on collectionId alone, checked with instanceof. Two instances of different
     * subclasses with the same id are therefore equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof GameCollection))
            return false;
        GameCollection other = (GameCollection) o;
        return collectionId.equals(other.collectionId);
    }

    @Override
    public int hashCode()
    {
        // Derived from collectionId, like equals. The constructor already dereferences the id, so
        // it is non-null here and the guard only adds a constant.
        String id = this.collectionId;
        return 581 + (id != null ? id.hashCode() : 0);
    }

    public List<String> getSequence(int n)
    {
        return sequences.get(n);
    }

    public int getAlternateColor(int level)
    {
        return SGFUtil.getAlternateColor(getColor(level));
    }

    public abstract int getColor(int level);

    public String getBoardSizeLabel()
    {
        int boardSize = getSize();
        return AlroMex.getContext().getString(R.string.type_board_size, boardSize, boardSize);
    }

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public String getCollectionId()
    {
        return collectionId;
    }

    public int getLevelLimit()
    {
        return size;
    }

    /**
     * Unless a subclass overrides this, a level needs a second number of at least 1 to count as
     * unlocked.
     */
    public int getUnlockThreshold(@SuppressWarnings("unused") int level)
    {
        return 1;
    }

    public boolean isUnlocked(LevelRecord lvl)
    {
        return lvl.getSecondNumber() >= getUnlockThreshold(lvl.getNumber());
    }

    public abstract LevelRecord getLevelRecord(int level);

    /**
     * Creates a key on first request and reuses it afterwards. There is no check against
     * getLevelLimit, so any index yields a key.
     */
    public LevelKey getLevel(int n)
    {
        LevelKey result = levelCache.get(n);
        if (result == null)
        {
            result = new LevelKey(getCollectionId(), n);
            levelCache.put(n, result);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "LevelCollection[id=" + getCollectionId() + "]";
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public boolean isPlayable()
    {
        return playable;
    }

    public boolean isExtended()
    {
        return extended;
    }

    public void setExtended(boolean extended)
    {
        this.extended = extended;
    }

    public int getSourceNumber()
    {
        return sourceNumber;
    }

    /**
     * Tests only the first character of the id. Compare the custom flag, which accepts both 'c'
     * and 'C'.
     */
    public boolean isLowerCaseId()
    {
        return Character.isLowerCase(getCollectionId().charAt(0));
    }

    public boolean isCustom()
    {
        return custom;
    }
}
