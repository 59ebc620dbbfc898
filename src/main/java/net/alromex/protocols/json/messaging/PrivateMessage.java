/*
 * Holds a message text plus attachments that are looked up by name.
 */
package net.alromex.protocols.json.messaging;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.alromex.util.NoObfuscation;

/**
 * A message text with its attachments, keyed by name ("sgf").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrivateMessage implements NoObfuscation {
    private String message;
    private Map<String, Attachment> attachments;

    /**
     * Returns null both when the name is missing and when the message has no attachment map at
     * all.
     */
    public Attachment getAttachment(String name) {
        return attachments != null ? attachments.get(name) : null;
    }
}
