/*
 * Lombok value holder of a product id, sub id and type, with accessors, equality and an all-args
 * constructor.
 */
package net.alromex.protocols.payment;

import lombok.AllArgsConstructor;
import lombok.Data;
import net.alromex.util.NoObfuscation;

@Data
@AllArgsConstructor
public class ProductRef implements NoObfuscation {
    private String productId;
    private String subId;
    private String type;
}
