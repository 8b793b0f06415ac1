package com.b.a.a.a;

/**
 * Stand-in for the billing helper's inventory (obfuscated as com.b.a.a.a.f): a(sku) says whether
 * the product is bought. Not the real library.
 */
public class f {

    /** The one bought product, or null when nothing is bought. */
    private final String purchasedSku;

    f(String purchasedSku) {
        this.purchasedSku = purchasedSku;
    }

    public boolean a(String sku) {
        return sku.equals(purchasedSku);
    }
}
