/*
 * Carries a stored message with its ids, its sender, a read flag and the message body with its
 * attachments.
 */
package net.alromex.protocols.json.messaging;

import lombok.Data;
import net.alromex.util.NoObfuscation;

/**
 * One message of a thread, as the server stores it.
 */
@Data
public class MessageData implements NoObfuscation {
    private String messageId;
    private String threadId;
    private String sender;
    private boolean read;
    private PrivateMessage message;
}
