/*
 * Stand-in for the app's Alipay module, the wrapper around the Alipay SDK, which can't be had here. It
 * answers unpaid: no payment ever completes, so nothing here posts the events by which the app learns of a
 * paid order (EventModels.PurchaseKeyB, PurchaseGoldB, PurchaseGood). The app has no path for a failed or
 * cancelled payment, so each buy call only shows a short toast. serveTotalGoods is the app's own step
 * once a purchase is settled or needs no payment, and does its real work.
 */
package com.bradedex.zzplay.tool.pay;

import android.widget.Toast;

import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.data.PresenterHolder;

import java.util.ArrayList;

public class AlipayHelper {

    private static final String UNPAID_MESSAGE = "支付宝支付不可用，订单未支付";

    public static void buyPackage(int totalGoodId, int userNumber, String goodName, String price) {
        showUnpaid();
    }

    public static void buyClass(String classKey, String goodName, String openTime, int goodId, int userNumber, String price) {
        showUnpaid();
    }

    public static void buyVideo(int goodId, int userNumber, String purchaseClass, String price) {
        showUnpaid();
    }

    public static void startPay(int goldNumber, int userNumber, String title, String price, int purchaseType) {
        showUnpaid();
    }

    /**
     * Records the package and the goods it holds as owned, so the screens that check ownership
     * open them.
     */
    public static void serveTotalGoods(int totalGoodId, ArrayList<Integer> goodIds) {
        PresenterHolder.getPresenter().addGoods(totalGoodId, goodIds);
    }

    private static void showUnpaid() {
        AppUtil.showToastWithDuration(UNPAID_MESSAGE, Toast.LENGTH_SHORT);
    }
}
