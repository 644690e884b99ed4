/*
 * Receives a broadcast and, on each one, creates a WeChat API object and registers the app ID with
 * it, so the app is registered with WeChat whenever that broadcast arrives.
 */
package com.bradedex.zzplay.module.social.thrid.wechat.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAppRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }
}
