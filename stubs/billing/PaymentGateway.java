// Stand-in for the payment service (bank gateway or store billing) that the purchase screen pays
// through; it can't be had here. It answers "not paid" unless a test's own call sets it to pay.
package billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PaymentGateway {

    /** How a payment ended: paid with the gateway's reference, or not paid (reference null). */
    public interface Callback {
        void onPaymentResult(boolean paid, String reference);
    }

    private static volatile boolean paying;
    private static int payments;
    // reference -> order of each payment made
    private static final Map<String, String> issued = new ConcurrentHashMap<>();

    private PaymentGateway() {
    }

    /** For tests only: whether the payments asked for from now on are paid. */
    public static void setPaid(boolean paid) {
        paying = paid;
    }

    /** Whether this gateway was paid for this order under this reference (the server's check). */
    public static boolean issued(String orderId, String reference) {
        return orderId.equals(issued.get(reference));
    }

    /** Asks the user to pay this order's amount; the answer comes on the main thread. */
    public static void pay(Context context, final String orderId, int amount, final Callback callback) {
        final boolean paid = paying && amount > 0;
        final String reference = paid ? "PAY-" + orderId + "-" + (++payments) : null;
        if (paid) issued.put(reference, orderId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPaymentResult(paid, reference);
            }
        });
    }
}
