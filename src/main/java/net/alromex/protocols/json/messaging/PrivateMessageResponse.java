/*
 * Extends the common response with one stored message; equality also compares the inherited
 * fields.
 */
package net.alromex.protocols.json.messaging;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.alromex.protocols.json.session.HactarResponse;

@Data
@EqualsAndHashCode(callSuper = true)
public class PrivateMessageResponse extends HactarResponse {
    private MessageData msg;
}
