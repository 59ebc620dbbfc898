/*
 * Classifies product id strings by substring and derives their length in months from the suffix,
 * converting months to milliseconds at 31 days each.
 */
package net.alromex.protocols.payment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductDurations {

    static Pattern MONTH_PATTERN = Pattern.compile("\\.(1|2|3|4|6|12)?m$");

    public static int getMonths(String id) {
        if (isYearly(id))
            return 12;
        Matcher m = MONTH_PATTERN.matcher(id);
        // No ".<n>m" suffix gives 0; a bare ".m" gives 1 and "x.12m" gives 12, while "x.5m" fails
        // to match and gives 0.
        if (!m.find())
            return 0;
        String group = m.group(1);
        if (group == null || group.length() == 0)
            return 1;
        return Integer.parseInt(group);
    }

    public static long getDurationMillis(String id) {
        // Starts from a long so that 12 months, 32,140,800,000 ms, does not overflow int.
        return 24L * 60 * 60 * 1000 * 31 * getMonths(id);
    }

    public static boolean isPeriod(String id) {
        return id.indexOf(".period.") >= 0;
    }

    public static boolean isProd(String id) {
        return id.indexOf(".prod.") >= 0;
    }

    public static boolean isOther(String id) {
        return !isPeriod(id) && !isProd(id);
    }

    public static boolean isYearly(String id) {
        return id.endsWith(".y");
    }
}
