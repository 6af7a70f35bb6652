/*
 * onCreate reads purchaseType and builds the screen. For a product or provider it asks for the
 * order at once; for credit it waits for the pay button. Every server call is an ApiRequest with
 * this activity as the callback and the activity's request tag. Answers come back through
 * onResponse, onRequestFailed or onConnectionError, which share orderId and price with onClick and
 * the payment callback. The pay button is disabled while a step is in flight and is enabled again
 * by allowRetry or by a received order.
 */
package com.welmenex.irib.market;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Namaz.R;

import billing.PaymentGateway;
import ir.yrajabi.BetterActivity;

import java.util.Map;

import org.json.JSONObject;

/**
 * The purchase screen: a credit top-up ("purchaseType" 2, an amount picked here), a product (0,
 * "productID") or a provider's subscription (1, "providerID"). The server makes the order, the
 * payment service pays it, and the server confirms it. Only a paid order that the server confirmed
 * ends with RESULT_OK; leaving before that ends with RESULT_CANCELED.
 */
public class PurchaseActivity extends BetterActivity implements ApiRequest.ApiCallback, View.OnClickListener,
        PaymentGateway.Callback {

    /**
     * Values of the "purchaseType" extra. They also index ORDER_REQUESTS, so type 0 sends request
     * 18, type 1 sends 19 and type 2 sends 20.
     */
    public static final int TYPE_PRODUCT = 0;
    public static final int TYPE_PROVIDER = 1;
    public static final int TYPE_CREDIT = 2;

    /**
     * Request codes of ApiRequest: the order of each purchase type (indexed by the type), and the
     * confirmation of a paid order.
     */
    private static final int[] ORDER_REQUESTS = {18, 19, 20};
    private static final int CONFIRM_REQUEST = 21;

    private int purchaseType;
    /**
     * The server's order, set once it has answered; a credit order is made when the user pays, for
     * the amount picked then.
     */
    private String orderId;
    /**
     * The order's price from the server, handed unchanged to the payment service; it stays 0 until
     * an order arrives.
     */
    private int price;

    private TextView titleView;
    private TextView priceView;
    private RadioGroup amountsGroup;
    private View payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // A missing extra means a credit top-up.
        purchaseType = getIntent().getIntExtra("purchaseType", TYPE_CREDIT);

        titleView = (TextView) findViewById(R.id.purchase_title);
        priceView = (TextView) findViewById(R.id.purchase_price);
        amountsGroup = (RadioGroup) findViewById(R.id.purchase_amounts);
        payButton = findViewById(R.id.purchase_pay_btn);
        payButton.setOnClickListener(this);

        if (purchaseType == TYPE_CREDIT) {
            setTitle(R.string.purchase_credit_title);
            titleView.setText(R.string.purchase_credit_title);
            // The current credit shown comes from the stored profile, not from the server.
            priceView.setText(getString(R.string.purchase_current_credit,
                    formatAmount(ProfileHelper.getUserProfile(this).credit)));
            int[] amounts = getResources().getIntArray(R.array.purchase_credit_amounts);
            for (int amount : amounts) {
                // The group gives each option its id.
                RadioButton option = new RadioButton(this);
                // The tag carries the raw amount, which requestOrder reads back; the text is only
                // the formatted label.
                option.setTag(amount);
                option.setText(formatAmount(amount));
                amountsGroup.addView(option);
            }
            ((RadioButton) amountsGroup.getChildAt(0)).setChecked(true);
        } else {
            setTitle(R.string.purchase_title);
            amountsGroup.setVisibility(View.GONE);
            // The pay button waits for the order's price.
            payButton.setEnabled(false);
            // The order request runs right away, so the title and price can fill in before the
            // user taps anything.
            requestOrder();
        }
    }

    /** The amount in the app's digits with the currency name, e.g. "۲۰,۰۰۰ تومان". */
    private String formatAmount(int amount) {
        return AppUtils.toLocalDigits(this, String.format(java.util.Locale.US, "%,d", amount))
                + " " + AppUtils.getCurrencyName(this);
    }

    private void requestOrder() {
        // The login parameters come first, and the one parameter for the purchase type is added to
        // the same map.
        Map<String, String> params = ProfileHelper.addAuthParams(this, null);
        switch (purchaseType) {
            case TYPE_PRODUCT:
                // A missing product or provider id is sent as "0".
                params.put("product", String.valueOf(getIntent().getIntExtra("productID", 0)));
                break;
            case TYPE_PROVIDER:
                params.put("provider", String.valueOf(getIntent().getIntExtra("providerID", 0)));
                break;
            default:
                // Credit only: the checked option's tag holds the amount, so a tag of 20000 is
                // sent as amount "20000".
                View checked = amountsGroup.findViewById(amountsGroup.getCheckedRadioButtonId());
                params.put("amount", String.valueOf(checked.getTag()));
                break;
        }
        // The request code is picked by type, and progress is on, so a loading indicator covers
        // the wait.
        new ApiRequest(this, params, ORDER_REQUESTS[purchaseType], this, true)
                .execute(getRequestTag(), false, 0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.purchase_pay_btn) return;
        // Disabled at once, so a second tap cannot start a second order or payment while one is
        // pending.
        payButton.setEnabled(false);
        // For credit, the first tap has no order yet, so it asks for one and onResponse starts the
        // payment. Afterwards, and always for a product or provider, the existing order is paid.
        if (orderId == null) requestOrder();
        else PaymentGateway.pay(this, orderId, price, this);
    }

    @Override
    public void onPaymentResult(boolean paid, String reference) {
        // The payment service may answer after the user has left, and the screen is then not
        // touched.
        if (isFinishing()) return;
        if (!paid) {
            showMessage(R.string.purchase_not_paid, MessageType.ERROR);
            // A product's or provider's order is kept for the next try, while a credit order is
            // dropped.
            allowRetry();
            return;
        }
        Map<String, String> params = ProfileHelper.addAuthParams(this, null);
        // The confirmation sends the order id together with the payment service's reference for
        // that payment.
        params.put("order", orderId);
        params.put("reference", reference);
        new ApiRequest(this, params, CONFIRM_REQUEST, this, true).execute(getRequestTag(), false, 0);
    }

    @Override
    public void onResponse(int requestId, JSONObject response) {
        // Only a confirmed payment reaches here with CONFIRM_REQUEST. Every other reply is the
        // answer to an order request.
        if (requestId == CONFIRM_REQUEST) {
            // The reply holds the account as it now is (its credit included).
            ProfileHelper.saveUser(this, response);
            setResult(RESULT_OK);
            finish();
            return;
        }
        JSONObject order = response.optJSONObject("order");
        // An order reply without an "order" object is handled like a refused request, so
        // allowRetry resets the button.
        if (order == null) {
            onRequestFailed(requestId, false);
            return;
        }
        // A missing id becomes "" and a missing price becomes 0.
        orderId = order.optString("id");
        price = order.optInt("price");
        if (purchaseType == TYPE_CREDIT) {
            // The user has already asked to pay.
            PaymentGateway.pay(this, orderId, price, this);
        } else {
            // For a product or provider, the screen now shows the server's title and price, and
            // the pay button becomes usable.
            titleView.setText(order.optString("title"));
            priceView.setText(formatAmount(price));
            payButton.setEnabled(true);
        }
    }

    @Override
    public boolean onRequestFailed(int requestId, boolean usedDiskCache) {
        // Returning false adds no message of this screen's own, so ApiRequest falls back to its
        // default message where it asks.
        allowRetry();
        return false;
    }

    @Override
    public boolean onConnectionError(int requestId) {
        allowRetry();
        return false;
    }

    /**
     * After a refusal or a lost connection the user may pay again: a credit order is made anew,
     * a product's or provider's order is kept once the server has made it.
     */
    private void allowRetry() {
        // For credit, a failed order or payment clears orderId and enables the button, so the next
        // tap orders anew. For a product whose order never arrived, orderId is null and the button
        // stays disabled. Once an order exists, the button is enabled so the user can pay again.
        if (purchaseType == TYPE_CREDIT) orderId = null;
        payButton.setEnabled(orderId != null || purchaseType == TYPE_CREDIT);
    }
}
