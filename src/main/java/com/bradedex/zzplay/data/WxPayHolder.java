/*
 * Lazily creates one WxPayManager and initialises it with the application context. clearPayApi
 * only drops the reference, so the next getPayApi builds and initialises another.
 */
package com.bradedex.zzplay.data;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.tool.wxpay.WxPayManager;

public class WxPayHolder {

    private static WxPayManager payApi = null;

    public static WxPayManager getPayApi(){
        if (payApi == null){
            payApi = new WxPayManager(); //微信支付模块
            payApi.init(CiDaoApplication.getAppContext()); //初始化微信支付模块
        }
        return payApi;
    }

    public static void clearPayApi(){
        if (payApi != null){
            payApi = null;
        }
    }
}
