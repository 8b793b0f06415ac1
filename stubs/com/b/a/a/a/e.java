package com.b.a.a.a;

/**
 * Stand-in for the billing helper's result (obfuscated as com.b.a.a.a.e): b() is success, c() is
 * failure. Not the real library.
 */
public class e {

    private final boolean success;
    private final String message;

    e(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean b() {
        return success;
    }

    public boolean c() {
        return !success;
    }

    @Override
    public String toString() {
        return message;
    }
}
