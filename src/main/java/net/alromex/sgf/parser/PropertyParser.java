package net.alromex.sgf.parser;

import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.parser.type.BoardValue;
import net.alromex.sgf.parser.type.CharValue;
import net.alromex.sgf.parser.type.ColorValue;
import net.alromex.sgf.parser.type.FloatValue;
import net.alromex.sgf.parser.type.IntValue;
import net.alromex.sgf.parser.type.StringValue;

public class PropertyParser implements PropertyConstants {

    /**
     * @param input the tokenizer that receives warnings
     * @param node  the node to add the value to
     * @param prop  the property that is to be changed
     * @param vv    the first value to be added
     * @param vv2   the second value to be added
     */
    public void addNodeData(SGFTokenizer input, NodeDataContainer node,
            GenericProperty prop, String vv, String vv2) {
        // For a non-repeatable property the first occurrence is kept. Later ones raise warning 12
        // and are discarded.
        if (!prop.isRepetitionAllowed() && node.isPropertyPresent(prop)) {
            input.addWarning(new SGFReadWarning(input,
                    12, prop.getSGFId()));
            return;
        }

        PropertyValue value = parseValue(input, prop, vv, vv2);
        // parseValue returns null, after warning 15, when there are too few values, and then
        // nothing is added.
        if (value != null)
            node.addProperty(prop, value);
    }

    public ElementaryValue getElementary(
            int allowed, String data) {
        // The order of these tests sets precedence when several bits are set. TYPE_STR|TYPE_INT
        // yields a StringValue, and TYPE_MOVE yields a BoardValue.
        if ((allowed & TYPE_STR) != 0)
            return new StringValue(data);
        if ((allowed & TYPE_INT) != 0)
            return new IntValue(data);
        if ((allowed & TYPE_REAL) != 0)
            return new FloatValue(data);
        if ((allowed & TYPE_LINE) != 0)
            return new CharValue(data);
        if ((allowed & TYPE_COLOR) != 0)
            return new ColorValue(data);
        if ((allowed & TYPE_BOARD) != 0)
            return new BoardValue(data, null);
        // This is reached for masks with none of the tested bits, such as TYPE_PASS alone or
        // TYPE_AUTO. The text is kept as a string.
        SGFUtil.printLog("fallback: allowed not recognized");
        return new StringValue(data);
    }

    /**
     * Create the value of a property from the parsed text. Values beyond the
     * property's maximum count are ignored with a warning. Missing values are
     * filled from the property's default value, or with empty strings where a
     * string or line type is allowed.
     *
     * @param input the tokenizer that receives warnings.
     * @param prop the property we are trying to parse.
     * @param vv   the first data value parsed.
     * @param vv2  the second data value parsed.
     * @return an object containing the data, or null if there are too few
     *         values.
     */
    public PropertyValue parseValue(SGFTokenizer input, GenericProperty prop,
            String vv, String vv2) {
        int count = prop.getMaxValueCount();
        int min = prop.getMinValueCount();
        String defaultValue = prop.getDefaultValue();

        // vv2 counts as two values even when vv is null.
        int values = (vv2 != null) ? 2 : ((vv != null) ? 1 : 0);

        // Excess values give warning 13 (two values) or 14 (one value), and count stays at the
        // maximum, so the extras are ignored. For example, with a maximum of 1 and two values,
        // only vv is kept.
        if (values > count) {
            if (values == 2)
                input.addWarning(new SGFReadWarning(input,
                        13, prop.getSGFId()));
            else
                input.addWarning(new SGFReadWarning(input,
                        14, prop.getSGFId()));
        }
        else
            count = values;

        // Missing values are filled in steps. The first comes from the default, or is "" if that
        // slot allows string or line. Then a second "" is added if the second slot allows string
        // or line. For example, with min 2, only vv given and a TYPE_STR second slot, vv2 becomes
        // "".
        if (count < min) { // still too few values
            if (count == 0 && count < min) {
                if (defaultValue != null) {
                    count = 1;
                    vv = defaultValue; // use default
                }
                else {
                    if (0 != (prop.getAllowedTypes(min, 0) &
                            (TYPE_STR | TYPE_LINE))) {
                        // look at only type to see if we can make an empty
                        // string
                        count = 1;
                        vv = "";
                    }
                }
            }
            if (count == 1 && count < min) {
                if (0 != (prop.getAllowedTypes(min, 1) &
                        (TYPE_STR | TYPE_LINE))) {
                    count = 2;
                    vv2 = "";
                }
            }
        }
        if (count < min) {
            input.addWarning(new SGFReadWarning(input,
                    15, prop.getSGFId()));
            return null;
        }

        // The allowed types depend on both the value count and the slot index.
        switch (count) {
            case 0:
                // This builds a value with no elementary values, which is written back as "[]".
                return PropertyValue.getPropertyValue(
                        (ElementaryValue) null);

            case 1:
                ElementaryValue value = getElementary(
                        prop.getAllowedTypes(count, 0), vv);
                return PropertyValue.getPropertyValue(value);
            default:
                value = getElementary(prop.getAllowedTypes(count, 0), vv);
                return PropertyValue
                        .getPropertyValue(value, getElementary(
                                prop.getAllowedTypes(count, 1), vv2));
        }

    }

}
