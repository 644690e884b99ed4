/*
 * Stand-in for the app's WeChat Pay module, the wrapper around the WeChat Pay SDK, which can't be had
 * here. It answers unpaid: no payment ever completes, so nothing here posts the events by which the app
 * learns of a paid order (EventModels.PurchaseKeyB, PurchaseGoldB, PurchaseGood). The app has no path for
 * a failed or cancelled payment, so each buy call only shows a short toast.
 */
package com.bradedex.zzplay.tool.wxpay;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class WxPayManager {

    private static final String UNPAID_MESSAGE = "微信支付不可用，订单未支付";

    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public void buyPackage(int totalGoodId, int userNumber, String goodName, String price, Activity activity) {
        showUnpaid();
    }

    public void buyClass(String classKey, String goodName, String openTime, int goodId, int userNumber, String price, Activity activity) {
        showUnpaid();
    }

    public void buyVideo(int goodId, int userNumber, String purchaseClass, String price, Activity activity) {
        showUnpaid();
    }

    public void startPay(int goldNumber, int userNumber, String title, String price, int purchaseType, Activity activity) {
        showUnpaid();
    }

    private void showUnpaid() {
        Toast.makeText(context, UNPAID_MESSAGE, Toast.LENGTH_SHORT).show();
    }
}
