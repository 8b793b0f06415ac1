package com.b.a.a.a;

/**
 * Stand-in for the billing helper's purchase (obfuscated as com.b.a.a.a.g): b() is the product id.
 * The stand-in's purchases always fail, so none is ever made. Not the real library.
 */
public class g {

    private final String sku;

    g(String sku) {
        this.sku = sku;
    }

    public String b() {
        return sku;
    }
}
