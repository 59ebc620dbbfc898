/*
 * Bundled game collection on the database-backed base. Collection number 0 gives status 3 to
 * levels 0 and 1 and status 1 to later levels, and other collections give 0. The level icon's "=b"
 * or "=w" marker picks color 1 or 2. Sessions start with the owning collection's alternate color.
 */
package app.sgf;

import java.util.List;

import net.alromex.android.datastore.DbGameCollection;
import net.alromex.android.datastore.GameCollection;
import net.alromex.engine.levels.GameSession;
import net.alromex.engine.levels.LevelId;

public class BundledCollection extends DbGameCollection
{
	@Override
	public int getLevelStatus(int level)
	{
		if (0==getNumber())
		{
			if(level < 2)
				return 3;
			return 1;
		} else
		{
			return 0;
		}
	}

	@Override
	public int getColor(int level)
	{
		String icon = getLevelIcon(level);
		if (icon!=null) {
			// "=b" is tested first, so an icon holding both markers yields 1.
			if(icon.contains("=b"))
			{
				return 1;
			} else if(icon.contains("=w"))
			{
				return 2;
			}
		}
		return 0;
	}

	@Override
	public List<String> getSequence(int level)
	{
		return null;
	}

	@Override
	public GameSession getLevelDescriptor(int level) {
		LevelId recLvl = getLevelRecord(level);
		int startStones = GameCollection.fromLevelRef(recLvl)
		                        .getAlternateColor(recLvl.getNumber());

		return new GameSession(recLvl, startStones);
    };

	public BundledCollection( String collId, int playable, int size, String desc, String icon)
	{
		super(collId, size, icon,  null,  playable);
		setTitle(desc);
	}

};
