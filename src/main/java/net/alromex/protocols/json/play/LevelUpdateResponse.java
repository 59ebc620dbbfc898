/*
 * Carries a level update: a levelsOk count and the lists of updated levels and collections,
 * alongside the shared HactarResponse fields.
 */
package net.alromex.protocols.json.play;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import net.alromex.protocols.json.session.HactarResponse;

@NoArgsConstructor
public class LevelUpdateResponse extends HactarResponse {
	@Getter @Setter
    private int levelsOk;
	@Getter @Setter
    private List<LevelInfoMsg> level;
	@Getter @Setter
    private List<CollectionInfoMsg> collection;

	@Override
	public String toString() {
		// A null list prints as empty text, and the superclass text follows the collection part
		// directly.
		return "LevelUpdate[levelsOk" + levelsOk + ",level=" + (level == null ? "" : level) + ",collection="
				+ (collection == null ? "" : collection) + super.toString() + "]";
	}
}
