/*
 * Copies the fields of a java.util.logging LogRecord into final fields and rebuilds a new
 * LogRecord from them on request. Parameters are turned into strings on the way in, so the rebuilt
 * record carries text rather than the original objects.
 */
package net.alromex.protocols.json;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import net.alromex.util.NoObfuscation;

public class LogRecordMsg implements NoObfuscation {

    private final Level level;
    private final String msg;
    private final String[] parameters;
    private final long millis;
    private final Throwable throwable;
    private final String sourceClassName;
    private final String sourceMethodName;
    private final long seqNro ;
    private final int threadId;


    public LogRecordMsg(LogRecord record) {

        this.level = record.getLevel();
        this.msg = record.getMessage();
        // A null array stays null and null entries stay null, so {42, null} becomes {"42", null}.
        Object[] params = record.getParameters();
        if (params == null) { this.parameters = null; }
        else {
            this.parameters = new String[params.length];
            for (int i=0; i < params.length;++i) {
                if (params[i] != null) {
                    this.parameters[i] = params[i].toString();
                }
            }
        }
        this.millis = record.getMillis();
        // The throwable is kept as the object itself, not as text.
        this.throwable = record.getThrown();
        this.sourceClassName = record.getSourceClassName();
        this.sourceMethodName = record.getSourceMethodName();
        this.seqNro = record.getSequenceNumber();
        this.threadId = record.getThreadID();

    }

    /**
     * Builds a new record on each call; the logger name and the resource bundle are not carried
     * over, because they are never copied.
     */
    public LogRecord getLogRecord() {
        LogRecord lr = new LogRecord(this.level, this.msg);
        lr.setParameters(this.parameters);
        lr.setMillis(this.millis);
        lr.setThrown(this.throwable);
        lr.setSourceClassName(this.sourceClassName);
        lr.setSourceMethodName(this.sourceMethodName);
        lr.setSequenceNumber(this.seqNro);
        lr.setThreadID(this.threadId);
        return lr;
    }
}
