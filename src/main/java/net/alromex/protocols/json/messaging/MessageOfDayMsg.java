/*
 * Lombok generates accessors for the text, the action, its map of untyped extras and the time
 * limit for showing it.
 */
package net.alromex.protocols.json.messaging;

import java.util.Map;

import lombok.Data;
import net.alromex.util.NoObfuscation;

/**
 * Message of the day: HTML text, an optional action with its extras, and how long (ms) it is shown.
 */
@Data
public class MessageOfDayMsg implements NoObfuscation {
    private String msg;
    private String action;
    private Map<String, Object> actionExtra;
    private long showTimeMax;
}
