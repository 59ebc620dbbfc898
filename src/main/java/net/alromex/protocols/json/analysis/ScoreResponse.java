/*
 * Adds the scored black and white areas to a HactarResponse; because callSuper is true, equality
 * and hash code also include the inherited fields.
 */
package net.alromex.protocols.json.analysis;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import net.alromex.protocols.json.session.HactarResponse;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper=true)
public class ScoreResponse  extends HactarResponse {

    private ScoreAreas areas;
}
