/*
 * Parses free-form game date text into a list of year/month/day entries. It writes them back as
 * comma-separated year-month-day text, followed by any leftover text kept as the comment. The
 * string constructor tries these forms in order: a day with a month word, a day range with numeric
 * month and year, then either numeric day/month/year or a loose year-first list. Text the chosen
 * branch does not consume becomes the trimmed comment. The first entry of the list also serves as
 * the single date for getDateFirst and getSgfDateFirst.
 */
package net.alromex.sgf.property;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameDate extends SGFValue {
    private ArrayList<SgfDate> dates = new ArrayList<>();

    /**
     * Keys are lowercased month prefixes, mostly three characters and a few four, and each maps to
     * a month number from 1 to 12.
     */
    static final ImmutableMap<String, Integer> monthNumbers;
    private static final Pattern numericDatePattern;
    private static final Pattern dashedDatePattern;
    private static final Pattern looseDatePattern;
    private static final Pattern dateTextPattern;

    static {
        // Matches a leading day, a separator or ordinal suffix, a month word of three or more
        // letters, another separator and a 2–4 digit year, e.g. "3rd March 2021" or "12-Jan-99".
        dateTextPattern = Pattern.compile("(\\d{1,2})(?:\\.|-|:|/| |st |nd |rd |th )([\\p{Ll}\\p{Lu}\\p{Lm}\\p{Lo}]{3,})(?:\\.|-|:|/| )(\\d{2,4})", Pattern.CASE_INSENSITIVE);
        monthNumbers = new ImmutableMap.Builder<String, Integer>().put("jan", 1).put("tam", 1).put("jaa", 1).put("янв", 1).put("gen", 1).put("ene", 1).put("oca", 1).put("sty", 1)
                .put("feb", 2).put("hel", 2).put("vee", 2).put("фев", 2).put("fév", 2).put("fep", 2).put("fev", 2).put("lut", 2)
                .put("mar", 3).put("maa", 3).put("mär", 3).put("мар", 3).put("mer", 3)
                .put("apr", 4).put("huh", 4).put("апр", 4).put("avr", 4).put("kwi", 4).put("abr", 4)
                .put("may", 5).put("tou", 5).put("mai", 5).put("май", 5).put("mag", 5).put("maj", 5)
                .put("jun", 6).put("kes", 6).put("juu", 6).put("июн", 6).put("giu", 6).put("jui", 6).put("cze", 6)
                .put("jul", 7).put("hei", 7).put("juul", 7).put("июл", 7).put("lug", 7).put("lip", 7).put("aug", 8).put("elo", 8).put("авг", 8).put("ago", 8).put("aoû", 8).put("sie", 8)
                .put("sep", 9).put("syy", 9).put("сен", 9).put("set", 9).put("wrz", 9)
                .put("oct", 10).put("lok", 10).put("окт", 10).put("ott", 10).put("okt", 10).put("paź", 10)
                .put("nov", 11).put("marr", 11).put("ноя", 11).put("lis", 11)
                .put("dec", 12).put("jou", 12).put("det", 12).put("дек", 12).put("dic", 12).put("déc", 12).put("des", 12).put("dez", 12).put("gru", 12).build();
        numericDatePattern = Pattern.compile("(\\d{1,2})(?:\\.|-|:|/| )(\\d{1,2})(?:\\.|-|:|/| )(\\d{2,4})", Pattern.CASE_INSENSITIVE);
        // Matches a day range before the month and year: "1-3.5.2020" yields the 1st and the 3rd
        // of May 2020.
        dashedDatePattern = Pattern.compile("(\\d{1,2})-(\\d{1,2})(?:\\.|:|/| )(\\d{1,2})(?:\\.|:|/| )(\\d{2,4})", Pattern.CASE_INSENSITIVE);
        // Matches one year-first part such as "2020-05-10", or a short continuation such as "11"
        // or "06-01"; group 4 is a trailing comma showing that another part follows.
        looseDatePattern = Pattern.compile("(\\d{1,4})(?:[\\.-](\\d{1,2})(?:[\\.-](\\d{1,2}))?)?(\\,)?", Pattern.CASE_INSENSITIVE);
    }

    public GameDate(int year, int month, int day) {
        dates.add(new SgfDate(year, month, day));
        this.comment = "";
    }

    /**
     * Only text of exactly two digits is widened: "39" becomes 2039 and "40" becomes 1940. Other
     * lengths pass through unchanged, so "5" stays 5.
     */
    private int parseYear(String yearText) {
        int year = parseIntOrZero(yearText);
        if (yearText.length() == 2) {
            if (year < 40) {
                year += 2000;
            } else {
                year += 1900;
            }
        }
        return year;
    }

    /**
     * Undefined fields are clamped to the start of the year or month. Year 2020 with month and day
     * 0 gives 1 January 2020 at midnight in the default time zone, since clear() drops the current
     * time of day.
     */
    public Date getDateFirst() {
        if (dates.isEmpty()) {
            return null;
        }
        SgfDate sgfDate = dates.get(0);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.clear();
        calendar.set(sgfDate.getYear(), Math.max(sgfDate.getMonth() - 1, 0), Math.max(sgfDate.getDay(), 1));
        return calendar.getTime();
    }

    /**
     * The month prints only when it is above zero, and the day only when the month also prints.
     * Entries are joined by commas, so (2020,5,0) and (2020,5,11) give "2020-05,2020-05-11".
     */
    public String getDatesString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dates.size(); i++) {
            SgfDate d = dates.get(i);
            if (i > 0) {
                sb.append(",");
            }
            sb.append(zeroPad(d.getYear(), 4));
            if (d.isMonthDefined()) {
                sb.append("-");
                sb.append(zeroPad(d.getMonth(), 2));
                if (d.isDayDefined()) {
                    sb.append("-");
                    sb.append(zeroPad(d.getDay(), 2));
                }
            }
        }
        return sb.toString();
    }

    public SgfDate getSgfDateFirst() {
        if (dates.isEmpty()) {
            return null;
        }
        return dates.get(0);
    }

    @Override
    public String getSgfString() {
        StringBuilder sb = new StringBuilder(getDatesString());
        if (comment.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(comment);
        }
        return sb.toString();
    }

    public GameDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        dates.add(new SgfDate(calendar.get(Calendar.YEAR), 1 + calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
        this.comment = "";
    }

    /**
     * When no branch consumes anything, the list stays empty and the whole trimmed input becomes
     * the comment.
     */
    public GameDate(String value) {
        int month;
        int day;
        int year;
        String remainingText;
        value = value.trim();
        Matcher matcher = dateTextPattern.matcher(value);
        if (matcher.lookingAt()) {
            day = parseIntOrZero(matcher.group(1));
            String monthText = matcher.group(2).toLowerCase();
            Integer monthObject = null;
            // The four-letter key is tried first: "march" misses on "marc", then "mar" gives 3. A
            // month word that matches no key falls back to January.
            if (monthText.length() > 3) {
                monthObject = monthNumbers.get(monthText.substring(0, 4));
            }
            if (monthObject == null) {
                monthObject = monthNumbers.get(monthText.substring(0, 3));
            }
            month = (monthObject != null) ? monthObject : 1;
            year = parseIntOrZero(matcher.group(3));
            // Years below 100 go to the 1900s when above 30 and to the 2000s otherwise: "99" gives
            // 1999 and "30" gives 2030.
            if (year < 100) {
                if (year > 30) {
                    year += 1900;
                } else {
                    year += 2000;
                }
            }
            dates.add(new SgfDate(year, month, day));
            comment = "";
            if (matcher.end() < value.length()) {
                comment = value.substring(matcher.end());
            }
            remainingText = null;
        } else {
            matcher = dashedDatePattern.matcher(value);
            if (matcher.lookingAt()) {
                int day1 = parseIntOrZero(matcher.group(1));
                int day2 = parseIntOrZero(matcher.group(2));
                month = parseIntOrZero(matcher.group(3));
                year = parseIntOrZero(matcher.group(4));
                // The cutoff here is 30: "29" gives 2029 and "30" gives 1930.
                if (year < 30) {
                    year += 2000;
                } else if (year < 100) {
                    year += 1900;
                }
                dates.add(new SgfDate(year, month, day1));
                dates.add(new SgfDate(year, month, day2));
                comment = "";
                if (matcher.end() < value.length()) {
                    comment = value.substring(matcher.end());
                }
                remainingText = null;
            } else {
                matcher = numericDatePattern.matcher(value);
                year = -1;
                int firstValue;
                // The third number alone picks the branch. Above 31 it cannot be a day, so the
                // text is read as three numbers with the year last. Otherwise, or when there is no
                // match (-1), the loose year-first parser runs.
                if (matcher.lookingAt()) {
                    firstValue = parseIntOrZero(matcher.group(3));
                } else {
                    firstValue = -1;
                }
                if (firstValue <= 31) {
                    matcher = looseDatePattern.matcher(value);
                    month = 0;
                    day = 0;
                    // Comma-separated dates; short parts continue the previous date
                    while (value != null && matcher.lookingAt()) {
                        // A part starts a new full date when no year or month is known yet, when
                        // its first number has three or four digits, or when it has three numbers.
                        // Otherwise it only updates fields of the previous date.
                        if (year < 0 || month == 0 || matcher.group(1).length() > 2 || matcher.group(3) != null) {
                            year = parseYear(matcher.group(1));
                            // A year beyond 2050 stops parsing before this part is added, so this
                            // part and the rest of the text become the comment.
                            if (year > 2050) {
                                break;
                            }
                            if (matcher.group(2) != null) {
                                month = parseIntOrZero(matcher.group(2));
                                if (matcher.group(3) != null) {
                                    day = parseIntOrZero(matcher.group(3));
                                } else {
                                    day = 0;
                                }
                            } else if (year >= 1000 || !dates.isEmpty()) {
                                month = 0;
                                day = 0;
                            } else {
                                break;
                            }
                        } else if (matcher.group(2) != null) {
                            month = parseIntOrZero(matcher.group(1));
                            day = parseIntOrZero(matcher.group(2));
                        } else if (day > 0) {
                            day = parseIntOrZero(matcher.group(1));
                        } else if (month > 0) {
                            month = parseIntOrZero(matcher.group(1));
                        } else {
                            year = parseYear(matcher.group(1));
                        }
                        dates.add(new SgfDate(year, month, day));
                        // Cutting off the consumed part and its comma makes the next lookingAt
                        // start at the following part.
                        value = value.substring(matcher.end());
                        if (matcher.group(4) == null) {
                            break;
                        }
                        matcher.reset(value);
                    }
                    remainingText = value;
                } else {
                    day = parseIntOrZero(matcher.group(1));
                    month = parseIntOrZero(matcher.group(2));
                    if (day > 12) {
                        int temp = month;
                        month = day;
                        day = temp;
                    }
                    // Together with the swap, the first number ends up as the month unless it
                    // exceeds 12: "25.12.2020" gives 2020-12-25, and "3.12.2020" gives 2020-03-12.
                    dates.add(new SgfDate(parseYear(matcher.group(3)), day, month));
                    comment = "";
                    if (matcher.end() < value.length()) {
                        comment = value.substring(matcher.end());
                    }
                    remainingText = null;
                }
            }
        }
        if (remainingText != null) {
            this.comment = remainingText;
        }
        if (comment != null) {
            comment = comment.trim();
        } else {
            comment = "";
        }
    }

    /**
     * Adding 1000000 yields seven digits, of which the last maxLength are kept: 5 with length 2
     * gives "05". Values with more digits than maxLength lose their leading digits.
     */
    private String zeroPad(int value, int maxLength) {
        return Integer.toString(value + 1000000).substring(7 - maxLength);
    }

    /**
     * Returns the live list, so changes made by callers alter this value and its output.
     */
    public ArrayList<SgfDate> getDates() {
        return dates;
    }

    public static class SgfDate {
        private int year;
        private int month;
        private int day;

        public SgfDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public int getDay() {
            return day;
        }

        public int getMonth() {
            return month;
        }

        public int getYear() {
            return year;
        }

        public boolean isDayDefined() {
            return day > 0;
        }

        public boolean isMonthDefined() {
            return month > 0;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public void setYear(int year) {
            this.year = year;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);
        }
    }

    @Override
    public String toString() {
        return getSgfString();
    }
}
