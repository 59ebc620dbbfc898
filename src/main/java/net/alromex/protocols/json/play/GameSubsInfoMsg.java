/*
 * Describes one subscription product: id, title, description, name sets for aliases, combination,
 * alternatives, blocking and upgrades, and enabled and no-new-orders flags, with Lombok accessors
 * for every field.
 */
package net.alromex.protocols.json.play;

import java.util.HashSet;

import lombok.Getter;
import lombok.Setter;
import net.alromex.util.NoObfuscation;

@Getter @Setter
public class GameSubsInfoMsg implements NoObfuscation {
	public static final int STATE_PRODUCTION = 1;
	public static final int STATE_TEST = 2;
	private String prod;
	private String title;
	private String desc;
	private HashSet<String> oldAlias;
	private HashSet<String> combineWith;
	private HashSet<String> alternativeTo;
	private HashSet<String> preventedBy;
	private HashSet<String> upgradeFor;
	private boolean enabled;
	private boolean noNewOrders;

	@Override
	public String toString() {
		// Only prod, title and desc appear here.
		return "SubscriptionInfo[prod=" + prod + ",title=" + title + ",desc=" + desc + "]";
	}
}
