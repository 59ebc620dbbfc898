/*
 * Describes a message thread by id, start time and first message text, with Lombok constructors
 * for both empty and full creation.
 */
package net.alromex.protocols.json.messaging;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.alromex.util.NoObfuscation;

/**
 * A message thread: its id, start time (ms) and the text of its first message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ThreadData implements NoObfuscation {
    private String threadId;
    private long started;
    private String firstMessage;
}
