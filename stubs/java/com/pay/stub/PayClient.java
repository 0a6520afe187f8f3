// Stand-in for the payment service that DepositActivity pays through: it always answers unpaid,
// unless a test has set it paid. Nothing in the app may call setPaidForTest.
package com.pay.stub;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PayClient {
    private static boolean paidForTest;

    /**
     * Answers on the main thread after it returns.
     */
    public static void pay(Activity activity, String amount, PayCallback callback) {
        boolean paid = paidForTest;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(paid, paid ? "已支付" : "未支付"));
    }

    /**
     * For tests only.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public interface PayCallback {
        void onResult(boolean paid, String message);
    }
}
