/*
 * Poll reply that extends HactarResponse with a message-of-day payload and a feature status.
 * Lombok's equals and hashCode also compare the superclass.
 */
package net.alromex.protocols.json;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import net.alromex.protocols.json.basic.FeatureStatus;
import net.alromex.protocols.json.messaging.MessageOfDayMsg;
import net.alromex.protocols.json.session.HactarResponse;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
public class NotifyPollResponse extends HactarResponse {
     private MessageOfDayMsg msg;
     private FeatureStatus features;
}
