/*
 * Defines a database-backed collection of capture go levels whose title, level colours, level
 * status and move scoring come from the collection's source number and number. The static create
 * maps a fixed set of refs to the refs it passes as initialTasks to the constructor. The
 * constructor marks the collection extended when level 0 is already stored, then picks one of four
 * title strings. getLevelDescriptor builds a GameSession for a level and starts a new game with
 * the colour opposite to getColor for that level.
 */
package app.sgf;

import net.alromex.android.AlroMex;
import net.alromex.android.datastore.DbGameCollection;
import net.alromex.android.datastore.GameCollection;
import net.alromex.engine.levels.GameSession;
import net.alromex.engine.levels.LevelId;
import net.alromex.engine.levels.LevelRecord;
import net.alromex.hactarLite.R;
import net.alromex.sgf.SGFUtil;

/**
 * Game collection containing capture go levels.
 */
public class CaptureGoCollection extends DbGameCollection {
    public CaptureGoCollection(String ref, int playable, int size,
                               String icon, String[] initialTasks) {
        // The superclass takes playable as its last argument.
        super(ref, size, icon, initialTasks, playable);

        // Only a stored level at index 0 turns the extended flag on; otherwise the flag is left as
        // the superclass set it.
        if (getStoredLevel(0) != null) {
            setExtended(true);
        }
        int strId;
        // Source number 1 uses titles without a count, and every other source number uses the _n_
        // variants; within each pair, number 0 picks the plain title and any other number picks
        // the expert one.
        if (getSourceNumber() == 1) {
            strId = getNumber() == 0 ? R.string.type_capturego_name
                    : R.string.type_capturego_expert_name;
        } else {
            strId = getNumber() == 0 ? R.string.type_capturego_n_name
                    : R.string.type_capturego_n_expert_name;
        }
        // The source number is passed as the format argument that the _n_ strings show.
        setTitle(AlroMex.getContext().getResources().getString(strId, getSourceNumber()));
    }

    @Override
    public int getColor(int number) {
        // Odd level numbers give 2 and even ones give 1, e.g. level 3 gives 2 and level 4 gives 1.
        return (number & 1) != 0 ? 2 : 1;
    }

    @Override
    public GameSession getLevelDescriptor(int number) {
        LevelId levelId = getLevelRecord(number);
        GameSession levelDesc = new GameSession(levelId,
                GameCollection.fromLevelRef(levelId).getAlternateColor(levelId.getNumber()));
        // The player's colour is the alternate of getColor for the level, e.g.
        // SGFUtil.getAlternateColor(2) for level 3.
        int color = SGFUtil.getAlternateColor(getColor(levelId.getNumber()));
        levelDesc.startNewGame(AlroMex.getUserName(), color, getSize(), getSourceNumber());
        return levelDesc;
    }

    @Override
    public int getLevelStatus(int number) {
        // Every level of a collection with number above 0 reports 0; with number 0, levels above 5
        // report 2 and the rest report 3.
        if (getNumber() > 0) {
            return 0;
        }
        return number > 5 ? 2 : 3;
    }

    public boolean applyMove(LevelRecord levelRecord, boolean captureSuccessful, boolean firstMove) {
        // The second number grows only for a successful capture that is not the first move, yet
        // the record is saved in every case, and the result is whether it counts as unlocked after
        // that save.
        if (captureSuccessful && !firstMove) {
            levelRecord.setSecondNumber(levelRecord.getSecondNumber()+1);
        }
        saveLevel(levelRecord);
        return isUnlocked(levelRecord);
    }

    public static CaptureGoCollection create(String ref, int playable, int size,
                                             String title, String icon) {
        String[] externalRefs = null;
        // cg1-0 leads to cg1-1 and cg3-0, and cg3-0 leads to cg5-0; every other ref, listed or
        // not, passes null initialTasks.
        switch (ref) {
            case "cg1-0": externalRefs = new String[] {"cg1-1", "cg3-0"}; break;
            case "cg1-1": externalRefs = null; break;
            case "cg3-0": externalRefs = new String[] {"cg5-0"}; break;
            case "cg5-0": externalRefs = null; break;
            default: externalRefs = null; break;
        }
        return new CaptureGoCollection(ref, playable, size, icon, externalRefs);
    }
}
