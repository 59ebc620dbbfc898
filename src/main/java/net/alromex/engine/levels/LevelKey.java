package net.alromex.engine.levels;

import java.io.Serializable;

/**
 * Unique key for every level. The key contains the collection
 * name and the level number within the collection.
 */
public class LevelKey extends LevelId implements Serializable {

    public LevelKey(LevelId level) {
        super(level);
    }

    public LevelKey(String name, int number) {
        super(name, number);
    }

    public LevelKey(String name) {
        super(name);
    }

    /**
     * Matches equals: the same name and number always give the same hash.
     */
    @Override
    public int hashCode() {
        return name.hashCode() + number * 101;
    }

    @Override
    public String toString() {
        // Inverse of the String constructor. This works because names cannot contain "@".
        return getName() + "@" + number;
    }

    @Override
    public boolean equals(Object obj) {
        // Only another LevelKey can be equal. A LevelId or LevelRecord with the same name and
        // number is not.
        if (!(obj instanceof LevelKey)) {
            return false;
        }
        LevelKey key = (LevelKey) obj;
        return key.number == this.number && key.name.equals(getName());
    }
}
