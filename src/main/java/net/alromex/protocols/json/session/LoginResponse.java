/*
 * Lombok generates the accessors and toString, plus equals and hashCode that also call the
 * superclass versions.
 */
package net.alromex.protocols.json.session;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.alromex.protocols.json.NotifyPollResponse;

@Data
@EqualsAndHashCode(callSuper=true)
public class LoginResponse extends NotifyPollResponse
{
	private LoginMsg login;

}
