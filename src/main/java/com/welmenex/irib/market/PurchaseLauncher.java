/*
 * Builds the Intent for PurchaseActivity with the purchase type and the product or provider id it
 * reads, then starts it.
 */
package com.welmenex.irib.market;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the purchase screen for a product or for a provider's subscription.
 */
public final class PurchaseLauncher {

    /**
     * The request code of a product purchase; the product screen reloads the product when the
     * purchase screen returns with it.
     */
    public static final int PRODUCT_PURCHASE_REQUEST = 101;

    /**
     * Only static methods are offered; no instance is made.
     */
    private PurchaseLauncher() {
    }

    /**
     * A product purchase is always started for a result, so the caller's onActivityResult sees
     * PRODUCT_PURCHASE_REQUEST with RESULT_OK or RESULT_CANCELED.
     */
    public static void startPurchase(Activity activity, int productId) {
        Intent intent = new Intent(activity, PurchaseActivity.class);
        intent.putExtra("purchaseType", PurchaseActivity.TYPE_PRODUCT);
        intent.putExtra("productID", productId);
        activity.startActivityForResult(intent, PRODUCT_PURCHASE_REQUEST);
    }

    /**
     * A requestCode of 0 means no result is expected, so a plain start is used.
     */
    public static void startProviderPurchase(Activity activity, int providerId, int requestCode) {
        Intent intent = new Intent(activity, PurchaseActivity.class);
        intent.putExtra("purchaseType", PurchaseActivity.TYPE_PROVIDER);
        intent.putExtra("providerID", providerId);
        // After a plain start, PurchaseActivity's result reaches no caller.
        if (requestCode == 0) activity.startActivity(intent);
        else activity.startActivityForResult(intent, requestCode);
    }
}
