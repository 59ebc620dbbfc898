/*
 * Static helpers shared across the SGF code: conversion between SGF letters and board colours or
 * coordinates, file name splitting, hex dumps, and a logging setup built on java.util.logging. Log
 * calls go through logAt, which filters on the writeLog flag before handing records to the package
 * logger. addFileHandler attaches rotating files to that logger, and useGUILogging attaches a
 * console handler and a 50-record memory buffer that getMemoryLogContent reads back. Named Log
 * objects kept in a shared map hold their own bounded event lists with a version counter, and
 * forward to the logger only until GUI logging is switched on. Platform callbacks and the
 * open-file lookup are static hooks set by the host application.
 */
package net.alromex.sgf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.alromex.sgf.parser.SGFReadError;

/**
 * A general utility class for SGF and GO
 * 
 */
public class SGFUtil {
	/**
	 * Lookup hook installed by setOpenFileHandler and queried by openFileFinder to find an SGFFile
	 * that is already open for a file.
	 */
	public static interface OpenFileHandler {
		SGFFile findOpenFile(File f);
	}

    /**
     * Named, bounded in-memory event list obtained through getLog; each change bumps a version so
     * readers can tell whether the list moved on since they last looked.
     */
    public static class Log
    {
        private final List<LogRecord> events = Collections
                .synchronizedList(new LinkedList<LogRecord>());
        private int version;
        
        /**
         * SimpleDateFormat keeps mutable state, so saveFull formats under a lock on this shared
         * instance.
         */
        static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyMMdd-HH:mm:ss.SSS");
        
        
        /**
         * Appends the event and drops the oldest entries until at most count remain, e.g. count 3
         * with four events removes the first one. Before useGUILogging the event is also passed to
         * the package logger; afterwards it is only stored.
         */
        public void addEvent(LogRecord event, int count) {
            if(!guiLogging) getLogger().log(event);
            List<LogRecord> events2 = getEvents();
            events2.add(event);
            while(events2.size() > count) {
                events2.remove(0);
            }
            nextVersion();
        }
        
        public void nextVersion() {
            version++;
        }
        
        public int getVersion() {
            return version;
        }
        
        public List<LogRecord> getEvents() {
            return events;
        }
        
        /**
         * Writes one line per event as timestamp, message and throwable text, followed by a stack
         * trace for any throwable other than SGFReadError. The file is overwritten, and both
         * streams are closed even when writing fails.
         */
        public void saveFull(File f) throws IOException {
            FileOutputStream fos = null;
            PrintWriter out = null;
            try {
                fos = new FileOutputStream(f);
                out = new PrintWriter(fos);
                // Iterating a synchronized list needs its lock, so a snapshot copy is walked
                // instead, letting addEvent run concurrently.
                List<LogRecord> copy = new ArrayList<LogRecord>(events);
                for(int i = 0; i < copy.size(); ++i) {
                    LogRecord event = copy.get(i);
                    synchronized(dateFormat){
                        out.println(dateFormat.format(new Date(event
                            .getMillis()))
                            + ": "
                            + event.getMessage()
                            + (event.getThrown() != null ? ": "
                                + event.getThrown() : ""));
                        if(event.getThrown() != null
                            && !(event.getThrown() instanceof SGFReadError)) {
                            event.getThrown().printStackTrace(out);
                            out.println();
                        }
                    }
                }

                out.flush();

            }
            finally {
                if(out != null) out.close();
                if(fos != null) fos.close();
            }
        }
    }


	/**
	 * Given a default PlatformInterfaces by getUiCallbacks when none was set.
	 */
	private static PlatformInterfaces uiCallbacks;

	private static OpenFileHandler openFileHandler;

	/**
	 * Set by useGUILogging; stops Log.addEvent from forwarding events to the logger.
	 */
	private static boolean guiLogging;

	/**
	 * When false, logAt drops INFO and lower records and setWriteLog raises the logger level to
	 * WARNING.
	 */
	private static boolean writeLog = true;
	
	private static FileHandler fileHandler;

	/**
	 * Add a log file to the log manager
	 * @param dir
	 */
	public static synchronized void addFileHandler(String dir) {
		// Only one file handler is attached at a time; a previous one is detached before a new
		// directory is used.
		if(fileHandler != null) {
			logger.removeHandler(fileHandler);
			fileHandler = null;
		}
		try {
			// Rotating log set in dir: %g is the generation number, each file is limited to 10000
			// bytes, five files are kept and existing files are appended to. If opening fails the
			// IOException is swallowed and fileHandler stays null, so no file logging takes place.
			fileHandler = new FileHandler(dir + "/AlroMexError%g.log", 10000, 5,
					true);
			fileHandler.setFormatter(new LogFormatter());

			logger.addHandler(fileHandler);
		} catch(IOException e) {
			// ignored
		}
	}

	public static final int MAX_MEMORY_LOG_SIZE = 50;

	private static final Logger logger = Logger.getLogger("net.alromex.sgf");

	private static final MemoryLogHandler memoryHandler = new MemoryLogHandler();

	private static final Map<String, Log> logs = Collections
			.synchronizedMap(new HashMap<String, Log>());

	/**
	 * Single path for the log methods: records at INFO or below pass only while writeLog is true,
	 * while WARNING and SEVERE always reach the logger, which then applies its own level.
	 */
	private static synchronized void logAt(Level level, String msg, Throwable t) {
	    if(writeLog || level.intValue() > Level.INFO.intValue()) {
	        logger.log(level, msg, t);
	    }
	}

    public static String getBaseName(File file)
    {
        return removeExtension(file.getName());
    }

    public static String getBaseName(String string)
    {
        return getBaseName(new File(string));
    }

    public static String getExtension(File f)
    {
        return getExtension(f.getName());
    }

    /**
     * Text after the last dot; empty when there is no dot or the dot is last, e.g. "game.sgf"
     * gives "sgf", "game." gives "" and ".sgf" gives "sgf".
     */
    public static String getExtension(String filename)
    {
        int lastDot = filename.lastIndexOf('.');
        if (lastDot < 0) return "";
        if (lastDot == (filename.length() - 1)) return "";
        return filename.substring(lastDot + 1);
    }

    /**
     * Get a log, creating it if it does not exist yet
     * @param logName
     * @return
     */
    public static Log getLog(String logName)
    {
        // Creates the Log on first request and keeps it in the shared map, so later calls with the
        // same name get the same instance.
        Log l = logs.get(logName);
        if (l == null) {
            l = new Log();
            logs.put(logName, l);
        }
        return l;
    }
	
	/**
	 * Returns the path of subDir relative to baseDir, or null if subDir
	 * is not below baseDir.
	 * @return
	 */
	public static File getRelativePath(File subDir, File baseDir) {
		// Both paths are made absolute so a relative subDir is compared in the same terms as
		// baseDir; matching uses File.equals, so paths are compared as given without resolving
		// links or ".." parts.
		File base = baseDir.getAbsoluteFile();

		File file = subDir.getAbsoluteFile();

		List<String> sl = new ArrayList<String>();

		// Walks up from subDir collecting names until the base directory is reached, e.g. base /a
		// and subDir /a/b/c collect [c, b].
		while(file != null && !file.equals(base)) {
			sl.add(file.getName());
			file = file.getParentFile();
		}

		// file is null when the walk passed the root without meeting base; an empty list means
		// subDir is base itself. Both give null.
		if(null == file || sl.isEmpty()) return null;

		// names were collected from the leaf upwards
		File relative = new File(sl.get(sl.size() - 1));

		// Rebuilds from the top down, so [c, b] becomes b/c.
		for(int i = sl.size() - 2; i >= 0; --i)
			relative = new File(relative, sl.get(i));

		return relative;
	}

    public static int getSGF2Color(char c)
    {
        c = Character.toUpperCase(c);
        switch (c) {
        case 'B':
            return 1; // black
        case 'W':
            return 2; // white
        default:
            return 0; // empty
        }
    }

    /**
     * Uses only the first character; an empty string throws StringIndexOutOfBoundsException.
     */
    public static int getSGF2Color(String string)
    {
        return getSGF2Color(string.charAt(0));
    }

    /**
     * Indexed by colour: 0 and 3 map to themselves, 1 and 2 swap. swapColor throws for values
     * outside 0 to 3.
     */
    static final int[] swapTable = { 0, 2, 1, 3 };

	/**
	 * Symbol names by index for getSymbolName; index 5 has no name and yields null.
	 */
	private static List<String> symbolNames = Arrays.asList(new String[]{
			"X", "circle", "triangle", "rectangle",
			"circle", null, "rectangle",
			"+", "-", "=",
	});

	/**
     * Switches black and white. Eg BLACK to WHITE
     */
	public static int swapColor(int color) {
		return swapTable[color];
	}


    /**
     * Same swap as swapColor for 1 and 2, but any other value is returned unchanged instead of
     * being looked up in swapTable.
     */
    public static int getAlternateColor(int color)
    {
        if (color == 1) {
            return 2;
        }
        if (color == 2) {
            return 1;
        }
        return color;
    }


    public static char getColor2SGF(int color)
    {
        switch (color) {
        case 1:
            return 'B';
        case 2:
            return 'W';
        default:
            return ' ';
        }
    }
    public static String getColor2SGFStr(int color)
    {
        switch (color) {
        case 1:
            return "B";
        case 2:
            return "W";
        default:
            return " ";
        }
    }

	public static Logger getLogger() {
		return logger;
	}

	public static String getMemoryLogContent() {
		return memoryHandler.formatRecords();
	}

	/**
	 * SGF coordinate letter to index: 'a' to 'z' give 0 to 25, 'A' to 'Z' give 26 to 51, e.g. 'C'
	 * gives 28; anything else gives -1.
	 */
	public static int getSGF2X(char c)
    {
        if ((c >= 'a') && (c <= 'z')) {
            return c - 'a';
        }
        if ((c >= 'A') && (c <= 'Z')) {
            return c - 'A' + 26;
        }
        return -1;
    }

    public static Thread.UncaughtExceptionHandler getUncaughtHandler()
    {
        Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                // ThreadDeath is raised by Thread.stop and is not logged; every other uncaught
                // throwable is logged as SEVERE with the thread name.
                if (!(e instanceof ThreadDeath)) {
                    logInternal("Uncaught exception in " + t.getName(), e);
                }
            }
        };
        return h;
    }

	/**
	 * @return the version of the AlroMex library
	 */
	public static String getVersion() {
		return "3.2.3";
	}

	/**
     * Get the SGF letter for a coordinate
     */
	public static char getX2SGF(int x)
    {
        char c;
        // Inverse of getSGF2X: 0 to 25 map to 'a' to 'z' and 26 upwards to 'A' onwards, e.g. 28
        // gives 'C'.
        if (x >= 26) {
            c = (char) ('A' + (x - 26));
        } else {
            c = (char) ('a' + x);
        }
        return c;
    }

	public static boolean isWriteLog() {
		return writeLog;
	}

	public static boolean logExists(String logName) {
		return logs.containsKey(logName);
	}

    public static synchronized void logInfo(String msg)
    {
        logAt(Level.INFO, msg, null);
    }

    public static synchronized void logInfo(String msg, Throwable ex)
    {
        logAt(Level.INFO, msg, ex);
    }

    public static synchronized void logInternal(String msg) {
		logInternal(msg, null);
	}

    public static synchronized void logInternal(String msg, Throwable ex)
    {
        logAt(Level.SEVERE, msg, ex);
    }

    public static synchronized void logWarning(String msg)
    {
        logAt(Level.WARNING, msg, null);
    }

    public static synchronized void logWarning(String msg, Throwable ex)
    {
        logAt(Level.WARNING, msg, ex);
    }

    /**
     * Look in the open sgf files for the given file
     * @param file
     * @return
     */
	public static SGFFile openFileFinder(File file) {
		// Returns null when no handler has been set.
		if(openFileHandler != null) return openFileHandler.findOpenFile(file);
		return null;
	}

	/**
	 * Set the open file finder
	 * @param handler
	 */
	public static void setOpenFileHandler(OpenFileHandler handler) {
		openFileHandler = handler;
	}

	/**
     * Prints a message to the log, if not suppressing the log
     */
    public static void printLog(String message)
    {
        // Logged at INFO when writeLog is true; otherwise the message is dropped.
        if(writeLog) {
            logInfo(message);
        }
    }

    /**
     * Prints a message to the log, if not suppressing the log
     */
    public static void printLog(String message, Throwable t)
    {
        if(writeLog) {
            logInfo(message, t);
        }
    }

    public static String removeExtension(String filename)
    {
        // Keeps the text before the last dot, e.g. "game.sgf" gives "game" and "a.b.sgf" gives
        // "a.b"; a name whose only dot is first, like ".sgf", gives "" and a name without a dot is
        // returned whole.
        int lastDot = filename.lastIndexOf('.');
        if (lastDot < 0) return filename;
        if (lastDot == 0) return "";
        return filename.substring(0, lastDot);
    }

	/**
	 * Set the UI callbacks to use for UI functions
	 * @param callbacks
	 */
	public static void setUiCallbacks(PlatformInterfaces callbacks) {
		SGFUtil.uiCallbacks = callbacks;
	}

	/**
	 * Change the system mode to GUI, adding console and in-memory log handlers
	 */
	public static synchronized void useGUILogging() {
		// Marks GUI mode so named Logs stop forwarding to the logger, and turns off parent
		// handlers so records go only to the console handler and the in-memory handler added here.
		guiLogging = true;
		Logger logger = getLogger();
		logger.setLevel(Level.INFO);

		Handler ch = new ConsoleHandler();
		ch.setFormatter(new LogFormatter());

		logger.setUseParentHandlers(false);
		logger.addHandler(ch);
		// This is the static instance that getMemoryLogContent reads, so it holds records only
		// after this call.
		Handler mh = memoryHandler;
		mh.setFormatter(new LogFormatter());
		logger.addHandler(mh);

	}

	/**
	 * @return the uiCallbacks
	 */
	public static PlatformInterfaces getUiCallbacks() {
		// Falls back to a default PlatformInterfaces on first use so callers never get null.
		if(uiCallbacks == null)
			setUiCallbacks(new PlatformInterfaces());
		return uiCallbacks;
	}

	private SGFUtil() {
		// no instances
	}

	/**
	 * true keeps INFO messages, false leaves only WARNING and SEVERE, both in logAt and at the
	 * logger level.
	 */
	public static void setWriteLog(boolean suppress) {
	    writeLog =  suppress;
	    logger.setLevel(suppress ? Level.INFO : Level.WARNING);
	}

	/**
	 * Writes count bytes from arr starting at start as two uppercase hex digits each; reverse
	 * reads the same range from its last byte back. E.g. bytes 0x1F, 0xA0 give "1FA0", or "A01F"
	 * reversed.
	 */
	public static String toHex(byte[] arr, int start, int count, boolean reverse) {
		char[] buf = new char[count*2];
		int ix = start, tx = 0;
		int inc;
		if(reverse){
			ix += count - 1;
			inc = -1;
		}
		else inc = 1;
		while(count-- > 0) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "FF"
			// rather than as a sign-extended value.
			int b = ((int)arr[ix])&0xff;
			ix+=inc;
			// High nibble first; values 10 to 15 become 'A' to 'F', e.g. 0xA0 gives 10, then 'A'.
			int c = b >> 4;
			if(c < 10) c += '0';
			else {
				c -= 10;
				c += 'A';
			}
			buf[tx++] = (char)c;
			c = b & 0xf;
			if(c < 10) c += '0';
			else {
				c -= 10;
				c += 'A';
			}
			buf[tx++] = (char)c;
		}
		return new String(buf);
	}

    /**
     * Keeps the last MAX_MEMORY_LOG_SIZE records for display; close and flush have nothing to
     * release or write.
     */
    static class MemoryLogHandler extends Handler {

        final List<LogRecord> records = Collections
                .synchronizedList(new LinkedList<LogRecord>());

        @Override
        public void close()
        {}

        @Override
        public void flush()
        {}

        String formatRecords() {
			StringBuilder sb = new StringBuilder();
        	// A synchronized list must be locked by hand while iterating, or publish could change
        	// it during the loop.
        	synchronized(records){
				for(LogRecord record : records) {
					sb.append(getFormatter().format(record));
				}
        	}
			return sb.toString();
		}

        @Override
        public void publish(LogRecord record)
        {
            // Appends then trims from the head, so once 50 records are held each new one drops the
            // oldest.
            records.add(record);
            while(records.size() > MAX_MEMORY_LOG_SIZE) {
                records.remove(0);
            }
        }
    }

    /**
     * Formats each record as one header line of date yyMMdd, time kkmmss.SSS (hours 01 to 24),
     * source class or logger name, method, level and message, followed by any stack trace.
     */
    static class LogFormatter extends SimpleFormatter {
		private final Object[] args = new Object[1];
		private final Date date = new Date();
    	private MessageFormat messageFormat;

    	/**
    	 * Synchronized because the args array, Date and MessageFormat are reused across calls by
    	 * every thread using this formatter.
    	 */
    	@Override
    	public synchronized String format(LogRecord record) {
    		StringBuilder sb = new StringBuilder();
    		date.setTime(record.getMillis());
    		args[0] = date;
    		StringBuffer text = new StringBuffer();
    		// The MessageFormat is built on first use and then reused.
    		if (messageFormat == null){
    			messageFormat = new MessageFormat(
    					"{0,date,yyMMdd} {0,time,kkmmss.SSS}");
    		}
    		messageFormat.format(args, text, null);
    		sb.append(text);
    		sb.append(" ");
    		// Falls back to the logger name when the record carries no source class.
    		if (record.getSourceClassName() != null) {
    			sb.append(record.getSourceClassName());
    		} else {
    			sb.append(record.getLoggerName());
    		}
    		if (record.getSourceMethodName() != null) {
    			sb.append(" ");
    			sb.append(record.getSourceMethodName());
    		}
    		sb.append(" "); // make it pretty
    		String message = formatMessage(record);
    		sb.append(record.getLevel().getLocalizedName());
    		sb.append(": ");
    		sb.append(message);
    		sb.append("\n");

    		// The stack trace goes below the message; if printing it fails, a short note with the
    		// exception message is appended instead.
    		if (record.getThrown() != null) {
    			try {
    				StringWriter sw = new StringWriter();
    				PrintWriter pw = new PrintWriter(sw);
    				record.getThrown().printStackTrace(pw);
    				pw.close();
    				sb.append(sw.toString());
    			} catch (Exception ex) {
    				sb.append(" Internal error:");
    				sb.append(ex.getMessage());
    			}
    		}
    		return sb.toString();
    	}
    }

	public static String getSymbolName(int symIndex) {
		// Indices past the end of the list give null; a negative index throws from List.get.
		if(symIndex < symbolNames.size())
			return symbolNames.get(symIndex);
		return null;
	}

}
