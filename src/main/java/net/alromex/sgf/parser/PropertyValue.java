package net.alromex.sgf.parser;

import net.alromex.sgf.Game;

/**
 * Holds zero or one elementary value, and PairValue adds a second. Instances come only from the
 * getPropertyValue factories.
 */
public class PropertyValue {

    static class PairValue extends PropertyValue {
        private ElementaryValue value2;

        private PairValue(ElementaryValue v1, ElementaryValue v2) {
            super(v1);

            this.value2 = v2;
        }

        @Override
        public ElementaryValue getValue2() {
            return value2;
        }
    }

    private ElementaryValue value1;

    public static PropertyValue getPropertyValue() {
        return new PropertyValue();
    }

    public static PropertyValue getPropertyValue(ElementaryValue v) {
        return new PropertyValue(v);
    }

    public static PropertyValue getPropertyValue(ElementaryValue v1,
            ElementaryValue v2) {
        return new PairValue(v1, v2);
    }

    private PropertyValue() {
        this.value1 = null;
    }

    private PropertyValue(ElementaryValue v1) {
        this.value1 = v1;
    }

    /**
     * Called to allow the property value to convert its elementary values from
     * string form into their internal form.
     *
     * @param game to change
     */
    public void doInputConversion(Game game) {
        // Null slots are skipped.
        if (getValue1() != null)
            getValue1().doInputConversion(game);
        if (getValue2() != null)
            getValue2().doInputConversion(game);
    }

    /**
     * Return value 1.
     *
     * @return instance value1.
     */
    public ElementaryValue getValue1() {
        return value1;
    }

    /**
     * Only pairs of values have a second value.
     *
     * @return instance value2.
     */
    public ElementaryValue getValue2() {
        return null;
    }

    /**
     * value2 is checked first, so a pair counts 2 whenever v2 is non-null, even if v1 is null. A
     * pair with a null v2 counts 1 or 0.
     */
    public int getValueCount() {
        if (getValue2() != null)
            return 2;
        if (getValue1() != null)
            return 1;
        return 0;
    }

    public boolean isValueEmpty() {
        return getValueCount() == 0;
    }

}
