/*
 * Names a level by collection name and number, whose text form is name@number. The one-string
 * constructor splits at the first "@", and the two-argument constructor rejects names containing
 * "@".
 */
package net.alromex.engine.levels;

import java.io.Serializable;

public class LevelId implements Serializable {

    public final String name;
    public final int number;

    public LevelId(LevelId level) {
        this.name = level.name;
        this.number = level.number;
    }

    public LevelId(String name, int number) {
        if (name.contains("@")) {
            throw new RuntimeException("@  in collection name");
        }
        this.name = name;
        this.number = number;
    }

    /**
     * Without an "@", indexOf returns -1 and substring throws.
     */
    public LevelId(String name) {
        int j = name.indexOf("@");
        this.name = name.substring(0, j);
        this.number = Integer.parseInt(name.substring(j + 1));
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public LevelKey toLevelKey() {
        return new LevelKey(this);
    }
}
