/*
 * Attaches three numbers and an active flag to a level, read from and written as text like
 * "3-10-2".
 */
package net.alromex.engine.levels;

import java.util.Locale;

/**
 * Level record, stored as three dash separated numbers.
 */
public class LevelRecord extends LevelId {

    private boolean active;

    private int secondNumber;

    private int firstNumber;

    private int thirdNumber;

    /**
     * With this constructor all three numbers stay 0, so toString gives "0-0-0".
     */
    public LevelRecord(LevelKey level, boolean active) {
        super(level);
        this.active = active;
    }

    public LevelRecord(LevelKey level, int firstNumber, int secondNumber, int thirdNumber) {
        super(level);
        this.active = true;
        this.firstNumber = firstNumber;
        this.secondNumber = secondNumber;
        this.thirdNumber = thirdNumber;
    }


    public int getSecondNumber() {
        return secondNumber;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSecondNumber(int secondNumber) {
        this.secondNumber = secondNumber;
    }

    /**
     * Example: "3-10-2" gives 3, 10 and 2 and an active record. Fewer than three parts throw
     * ArrayIndexOutOfBoundsException, and extra parts are ignored. A negative number fails because
     * its minus sign is also split on.
     */
    public static LevelRecord parse(LevelKey level, String val) {
        String[] split = val.split("-");
        int firstNumber = Integer.parseInt(split[0]);
        int secondNumber = Integer.parseInt(split[1]);
        int thirdNumber = Integer.parseInt(split[2]);
        return new LevelRecord(level, firstNumber, secondNumber, thirdNumber);
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits ASCII, so parse can read the text back.
        return String.format(Locale.ENGLISH, "%d-%d-%d", firstNumber, secondNumber, thirdNumber);
    }
}
