/*
 * Formats each log record as one line: an optional prefix, a UTC time stamp to the millisecond,
 * the source class and method, a padded level name and the message, followed by the stack trace
 * when a throwable is attached. One Date and one SimpleDateFormat are reused for every record, so
 * format is synchronized.
 */
package net.alromex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

/**
 * Formats each log record on one line: prefix, UTC time stamp, optionally
 * the source class and method, level and message, followed by any stack
 * trace. Package names in the class name can be shortened to
 * <pre>X.</pre> where X is their first letter.
 */

public class SingleLineFormatter extends Formatter {

    private String prefix = "";
    
    private boolean
        includeClass = true,
        packClass = true;
    
    /**
     * Reused for every record; it is only touched inside synchronized format.
     */
    private final Date date = new Date();
    
    private final DateFormat dateFormat =
        new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    private final String lineEnd = "\n";
    
    /**
     * Shortens each package segment of two or more characters to its first letter:
     * "net.alromex.util.Foo" becomes "n.g.u.Foo".
     */
    private final Pattern packPattern = Pattern.compile ("([A-Za-z])[A-Za-z0-9]+\\.");

    public SingleLineFormatter() {
        this (true);
    }
    
    /**
     * Each package segment of two or more letters and digits that starts with a letter collapses
     * to its first letter: "net.alromex.util.Foo" becomes "n.a.u.Foo". The class name itself has
     * no trailing dot, so it is kept whole.
     */
    String shortenClassName (String className) {
        return ((packClass && className != null)
            ? packPattern.matcher (className).replaceAll ("$1.")
            : className);
    }
    
    @Override
    public synchronized String format (LogRecord rec) {
        
        StringBuilder sb = new StringBuilder (prefix);
        
        date.setTime (rec.getMillis());
        sb.append (dateFormat.format (date));
        
        // A record carrying a throwable always shows its source class and method, even when
        // includeClass is off.
        if (includeClass || rec.getThrown() != null)
            if (rec.getSourceClassName() != null)
                sb.append (" ").append (shortenClassName (rec.getSourceClassName()));
        if (includeClass || rec.getThrown() != null)
            if (rec.getSourceMethodName() != null)
                sb.append (" ").append (rec.getSourceMethodName());
        
        sb.append (" - ");
        // Pads lower levels so more spaces precede them: SEVERE (1000) gets 0, WARNING (900) 1,
        // INFO (800) 2, FINE (500) 5. Levels above 1000 give a negative count and no padding.
        int pad = (1000 - rec.getLevel().intValue()) / 100;
        for (int i = 0; i < pad; i++) sb.append (" ");        
        sb.append (rec.getLevel().getName()).append (": ");
        
        // formatMessage from Formatter applies localization and the record's parameters before the
        // message is appended.
        sb.append (formatMessage (rec)).append (lineEnd);
            
        if (rec.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                // Closing the PrintWriter flushes the trace into the StringWriter before it is
                // read.
                try (PrintWriter p = new PrintWriter (sw)) {
                    rec.getThrown().printStackTrace (p);
                }
                sb.append (sw.toString());
            } catch (Exception ex) {
                // ignore!
            }
        }
        
        return sb.toString();
        
    }

    public SingleLineFormatter (boolean includeClass) {
        this (includeClass, "");
    }

    public SingleLineFormatter (boolean includeClass, String prefix) {
        this.includeClass = includeClass;
        // The date format is per instance, so setting UTC here changes no other formatter.
        dateFormat.setTimeZone (TimeZone.getTimeZone ("UTC"));
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isIncludeClass() {
        return includeClass;
    }

    public boolean isPackClass() {
        return packClass;
    }

    public void setIncludeClass (boolean includeClass) {
        this.includeClass = includeClass;
    }

    public void setPackClass (boolean packClass) {
        this.packClass = packClass;
    }

    public void setPrefix (String prefix) {
        this.prefix = prefix;
    }

}
