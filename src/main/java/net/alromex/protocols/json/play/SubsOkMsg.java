/*
 * Holds a single numeric id, visible only through its string form.
 */
package net.alromex.protocols.json.play;

public class SubsOkMsg {
	private long id;

	@Override
	public String toString() {
		return "SubsOk[id=" + id + "]";
	}
	
}
