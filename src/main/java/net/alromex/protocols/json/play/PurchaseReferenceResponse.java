/*
 * Response listing missing product ids and purchase tokens. Lombok supplies accessors, a string
 * form, and equality that includes superclass fields.
 */
package net.alromex.protocols.json.play;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import net.alromex.protocols.json.session.HactarResponse;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class PurchaseReferenceResponse extends HactarResponse {

    private List<String> missingProducts;
    private List<String> missingTokens;

}
