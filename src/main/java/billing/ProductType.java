/*
 * Kind of store product, which PurchaseManager derives from the product id.
 */
package billing;

/**
 * The store's kinds of product: bought once (in-app) or a subscription.
 */
public enum ProductType {
    INAPP,
    SUBS
}
