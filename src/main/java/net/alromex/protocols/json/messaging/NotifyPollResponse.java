package net.alromex.protocols.json.messaging;

import lombok.Data;
import lombok.EqualsAndHashCode;

import net.alromex.protocols.json.session.HactarResponse;

/**
 * Mirror of JSON message class.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class NotifyPollResponse extends HactarResponse {

    /**
     * Message of the day reported to the client.
     */
    private MessageOfDayMsg msg;
}
