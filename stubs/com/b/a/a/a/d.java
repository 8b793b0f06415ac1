package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the in-app billing helper (obfuscated as com.b.a.a.a.d) that IapLocalHelper uses.
 * It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase fails. Only a
 * test's call to setPurchasedForTest puts a product in the inventory. Not the real library.
 */
public class d {

    private static String purchasedSkuForTest;

    /** Request code of the purchase flow started last; -1 while none was started. */
    private int purchaseRequestCode = -1;

    public d(Context context, String base64PublicKey) {
    }

    /** Tests only: the next inventory queries hold sku as bought; null empties them again. */
    public static void setPurchasedForTest(String sku) {
        purchasedSkuForTest = sku;
    }

    /** Debug logging switch; the stand-in logs nothing. */
    public void a(boolean enableDebugLogging) {
    }

    /** Setup: always succeeds. */
    public void a(b listener) {
        listener.a(new e(true, "Setup successful."));
    }

    /** Inventory query: succeeds, holding nothing unless a test marked a product bought. */
    public void a(c listener) {
        listener.a(new e(true, "Inventory refresh successful."), new f(purchasedSkuForTest));
    }

    /** Purchase flow: there is no store, so it fails at once without a purchase. */
    public void a(Activity activity, String sku, int requestCode, a_2 listener) {
        purchaseRequestCode = requestCode;
        listener.a(new e(false, "Billing unavailable: purchase of " + sku + " failed."), null);
    }

    /** Claims only a result for the request code of the purchase flow it started. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return purchaseRequestCode != -1 && requestCode == purchaseRequestCode;
    }

    /** Setup finished. */
    public interface b {
        void a(e result);
    }

    /** Inventory query finished. */
    public interface c {
        void a(e result, f inventory);
    }

    /** Purchase flow finished; purchase is null when it failed. */
    public interface a_2 {
        void a(e result, g purchase);
    }
}
