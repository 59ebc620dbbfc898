/*
 * JSON frame carrying purchase references as a product-to-token map plus separate product and
 * token lists, with Lombok-generated accessors, equality and toString.
 */
package net.alromex.protocols.json.play;

import java.util.List;
import java.util.Map;

import lombok.Data;
import net.alromex.protocols.json.jsonFrame;

@Data
public class PurchaseReferencesFrame implements jsonFrame {
    private Map<String, String> productToToken;
    private List<String> productIds;
    private List<String> purchaseTokens;
}
