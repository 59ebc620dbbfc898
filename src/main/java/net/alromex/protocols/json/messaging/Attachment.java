/*
 * Holds one message attachment as a mime type and a text body; getTextContent returns the same
 * text as the generated getText.
 */
package net.alromex.protocols.json.messaging;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import net.alromex.util.NoObfuscation;

/**
 * A file carried by a message: its mime type and its text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Attachment implements NoObfuscation {
    private String mime;
    private String text;

    public String getTextContent() {
        return text;
    }
}
