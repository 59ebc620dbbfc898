/*
 * Response for a stored subscription, carrying an optional nested id message and a resetSync flag.
 * Its string form drops a null googlesubs entry.
 */
package net.alromex.protocols.json.play;

import lombok.Getter;
import lombok.Setter;
import net.alromex.protocols.json.session.HactarResponse;

public class SubsStoredResponse extends HactarResponse {
	@Getter @Setter
    private SubsOkMsg googlesubs;
	@Getter @Setter
	private boolean resetSync;

	@Override
	public String toString() {
		return "SubsStored[reset=" + resetSync + "," + (googlesubs == null ? "" : googlesubs) + super.toString() + "]";
	}
}
