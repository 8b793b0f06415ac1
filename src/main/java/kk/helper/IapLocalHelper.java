/*
 * Runs an in-app purchase flow for one product id through the d object. The constructor builds d,
 * calls its a(false) and starts it with a callback. When that callback's result has b() true, it
 * hands inventoryListener to d, which sets premium from inv.a(productId) and, when that is true,
 * stores the "Success" string through AppHelper. purchasePremium asks d to purchase with request
 * code 8888 only while premium is false, and purchaseListener sets premium and stores the same
 * string on a matching purchase. The host activity must pass its results to handleActivityResult
 * so d receives them.
 */
package kk.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.b.a.a.a.d;
import com.b.a.a.a.e;
import com.b.a.a.a.f;
import com.b.a.a.a.g;
import com.orhanobut.logger.Logger;

import inno.messagelocker.R;

public class IapLocalHelper {

    private Activity activity;
    private d billingHelper;
    /**
     * Starts false and is set only by the two listeners, so a purchasePremium call made before
     * inventoryListener has run always goes to d.
     */
    private boolean premium = false;

    private String productId = "inno.messagelocker.inapp";
    private int requestCode = 8888;

    public IapLocalHelper(final Activity context) {
        activity = context;
        billingHelper = new d(context,
                "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER"
        );
        billingHelper.a(false);
        billingHelper.a(new d.b() {
            @Override
            public void a(e result) {
                // The inventory query starts only from this callback; when b() is false the result
                // text is shown in an error dialog instead.
                if (!result.b()) {
                    showError("Problem setting up in-app billing: " + result);
                } else {
                    billingHelper.a(inventoryListener);
                }
            }
        });
    }

    d.c inventoryListener = new d.c() {
        @Override
        public void a(e result, f inv) {
            if (!result.c()) {
                Log.d("IAPLocalHelper", "Query inventory was successful.");
                premium = inv.a(productId);
                if (premium) {
                    AppHelper.saveStoredString("Success", activity);
                }
                Log.d("IAPLocalHelper", "User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
            }
        }
    };

    d.a_2 purchaseListener = new d.a_2() {
        @Override
        public void a(e result, g purchase) {
            // premium is set only when c() is false and the purchase's b() equals productId; for
            // any other result nothing changes and no dialog appears.
            if (!result.c() && purchase.b().equals(productId)) {
                Log.d("IAPLocalHelper", "Purchase is premium upgrade. Congratulating user.");
                showAlert(activity.getString(R.string.message), activity.getString(R.string.inapp_success_message));
                premium = true;
                AppHelper.saveStoredString("Success", activity);
            }
        }
    };

    private void showError(String message) {
        this.showAlert("", "Error: " + message);
    }

    private void showAlert(String title, String message) {
        Logger.i("alert showing");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNeutralButton(activity.getString(R.string.Ok), null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void purchasePremium() {
        // Once premium is true, no purchase is started again; the user only sees the
        // already-purchased message.
        if (!premium) {
            billingHelper.a(activity, productId, requestCode, purchaseListener);
        } else {
            showAlert(activity.getString(R.string.message), activity.getString(R.string.you_have_already_purchased));
        }
    }

    /**
     * Passes the activity result to d unchanged and returns d's answer; the purchase started above
     * used request code 8888.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingHelper.a(requestCode, resultCode, data);
    }
}
