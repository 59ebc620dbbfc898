/*
 * Extends the common response with the id of a started search; equality includes the inherited
 * fields.
 */
package net.alromex.protocols.json.search;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.alromex.protocols.json.session.HactarResponse;

@Data
@EqualsAndHashCode(callSuper = true)
public class SearchStartResponse extends HactarResponse {
    private String searchId;
}
