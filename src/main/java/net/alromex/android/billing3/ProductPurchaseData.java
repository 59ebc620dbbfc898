/*
 * Holds one billing product: its type, identifier, priced variants and optional subscription info.
 * Lombok generates the accessors, equality and constructors, and only the subscription info can
 * change after construction.
 */
package net.alromex.android.billing3;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.protocols.json.play.GameSubsInfoMsg;
import net.alromex.protocols.payment.ProductRef;

import billing.ProductType;

/**
 * With force = true, the no-argument constructor sets the final fields to null, so an instance
 * built that way has no type, product or variants until rebuilt.
 */
@Data
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class ProductPurchaseData {
    @Data
    @Builder
    public static class VariantInfo {
        private final ProductRef ref;
        private final String trialPeriod;
        private final String period;
        private final String price;
        private final boolean prepaid;
    }
    private final ProductType type;
    private final String product;
    private final List<VariantInfo> variants;
    private GameSubsInfoMsg info;

    /**
     * True only for the subscription product type; any other type, including null, gives false.
     */
    public boolean isSubscription() {
        return type == ProductType.SUBS;
    }
}
