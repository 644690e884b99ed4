/*
 * Receives WeChat's replies to login and share requests and passes them to the WechatShare handler
 * that SocialManager keeps for WECHAT, reading and updating its authState, authMode and listener
 * fields. The incoming intent is handed to the SDK in onCreate or onNewIntent, and the SDK calls
 * back onReq or onResp. For a successful login, onResp checks the returned state, reports a first
 * success, and starts FetchUserInfoTask. That task trades the code for an access token and a user
 * profile over HTTP, then reports the final result on the main thread. The activity finishes once
 * a result has been reported.
 */
package com.bradedex.zzplay.module.social.thrid.wechat.misc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.zzplay.module.social.SocialManager;
import com.bradedex.zzplay.module.social.Utils;
import com.bradedex.zzplay.module.social.config.Platform;
import com.bradedex.zzplay.module.social.model.auth.UserInfo2;
import com.bradedex.zzplay.module.social.wechat.WechatShare;

import org.json.JSONObject;

/**
 * 处理微信登录和分享的回调.
 *
 */
public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Built once in onCreate; onNewIntent reuses it to decode later intents.
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        try {
            Intent intent = getIntent();
            // Lets the SDK read WeChat's extras and call onReq or onResp on this activity; any
            // exception is only logged, and the activity stays open.
            wxApi.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one instead of the one that
        // launched the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    /**
     * Requests that start from WeChat are not handled; the activity just closes.
     */
    @Override
    public void onReq(BaseReq req) {
        //微信请求时
        finish();
    }

    /**
     * Dispatches on the response type. Type 1 is an auth reply and is cast to SendAuth.Resp. Type
     * 2 is a share reply. Other types pass through both blocks with no callback.
     */
    @Override
    public void onResp(BaseResp resp) {
        SocialManager.PlatformHandler platformHandler = SocialManager.getHandler(Platform.WECHAT);
        // Without the WechatShare handler there are no listeners or auth state to use, so the
        // reply is dropped.
        if(!(platformHandler instanceof WechatShare))
        {
            finish();
            return;
        }

        final WechatShare wechatProxy = (WechatShare)platformHandler;

        //登录和分享的回调
        if(1 == resp.getType())
        {
            //SendAuth.Resp  登录授权回调
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK: {//操作成功
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    //验证并获取用户信息
                    if (!TextUtils.isEmpty(wechatProxy.authState) && wechatProxy.authState.equals(authResp.state)) {
                        if (wechatProxy.authListener != null) {
                            UserInfo2 userInfo = new UserInfo2();
                            // Listeners are first told of success with an empty UserInfo2 under
                            // the current authMode; the fetched profile is reported again later
                            // under mode 2.
                            wechatProxy.authListener.onAuthSuccess(wechatProxy.getPlatform(), wechatProxy.authMode, userInfo);
                        }

                        // Later callbacks for this login use mode 2. The activity is not finished
                        // on this path; FetchUserInfoTask finishes it after reporting.
                        wechatProxy.authMode = 2;

                        //获取access_token
                        new FetchUserInfoTask().execute(authResp.code);
                    } else {
                        if (wechatProxy.authListener != null) {
                            wechatProxy.authListener.onAuthError(wechatProxy.getPlatform(), wechatProxy.authMode, new Exception("请求非法"));
                        }

                        finish();
                    }
                    break;
                }
                case BaseResp.ErrCode.ERR_COMM:
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // default is listed before ERR_USER_CANCEL, but Java still matches the explicit
                // case. Only codes other than ERR_OK and ERR_USER_CANCEL land here, and the
                // message joins errCode and errStr on two lines.
                default: {//错误码
                    if (wechatProxy.authListener != null) {
                        String message =
                                "错误码: " + resp.errCode + "\n原因：" + resp.errStr;
                        wechatProxy.authListener.onAuthError(wechatProxy.getPlatform(), wechatProxy.authMode, new Exception(message));
                    }

                    finish();
                    break;
                }
                case BaseResp.ErrCode.ERR_USER_CANCEL: {//授权取消
                    if (wechatProxy.authListener != null) {
                        wechatProxy.authListener.onAuthCancel(wechatProxy.getPlatform(), wechatProxy.authMode);
                    }

                    finish();
                    break;
                }
            }
        }

        // Share replies go to shareListener with the handler's shareScene; the three outcomes
        // mirror the auth codes above.
        if(2 == resp.getType())
        {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK: {//操作成功
                    if (wechatProxy.shareListener != null) {
                        wechatProxy.shareListener.onShareSuccess(wechatProxy.shareScene);
                    }
                    finish();
                    break;
                }
                case BaseResp.ErrCode.ERR_COMM:
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                default: {//错误码
                    if (wechatProxy.shareListener != null) {
                        String message = "错误码: " + resp.errCode + "\n原因：" + resp.errStr;
                        wechatProxy.shareListener.onShareError(wechatProxy.shareScene, new Exception(message));
                    }
                    finish();
                    break;
                }
                case BaseResp.ErrCode.ERR_USER_CANCEL: {//分享取消
                    if (wechatProxy.shareListener != null) {
                        wechatProxy.shareListener.onShareCancel(wechatProxy.shareScene);
                    }
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Runs the code exchange off the main thread. doInBackground makes up to two blocking HTTP
     * calls and stores the reason for any failure in errorMessage, which onPostExecute reads on
     * the main thread.
     */
    private class FetchUserInfoTask extends AsyncTask<String, Void, UserInfo2>
    {
        /**
         * Empty unless a step fails; appended to the error sent to the listener.
         */
        private String errorMessage = "";
        /**
         * Set in onPreExecute; stays null when no WechatShare handler exists, which onPostExecute
         * checks.
         */
        private WechatShare proxy;

        @Override
        protected UserInfo2 doInBackground(String... params) {
            // Only the first parameter, the auth code, is used.
            if(params == null || params.length == 0 || TextUtils.isEmpty(params[0])) {
                errorMessage = "authResp code 为空";
                return null;
            }
            //获取accessToken
            String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", params[0]);
            // Blocking fetch; an empty body leaves nothing to parse.
            String token = Utils.readUrlText(url);
            if(TextUtils.isEmpty(token)) {
                errorMessage = "access_token 响应为空";
                return null;
            }

            try {
                JSONObject json = new JSONObject(token);
                // optInt returns 0 when errcode is absent, so a normal token response passes this
                // check.
                int errCode = json.optInt("errcode");
                if(errCode != 0)
                {
                    errorMessage = "errcode: " + errCode + "\nerrmsg: " + json.optString("errmsg");
                    return null;
                }

                UserInfo2 userInfo = new UserInfo2();
                String openId = json.optString("openid");
                // The uid is first taken from unionid in the token response, so it survives if the
                // profile call fails.
                userInfo.setUid(json.optString("unionid"));
                //获取用户信息
                url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                        json.optString("access_token"), openId);
                token = Utils.readUrlText(url);
                if(!TextUtils.isEmpty(token)) {
                    json = new JSONObject(token);
                    errCode = json.optInt("errcode");
                    if(errCode != 0) {
                        errorMessage = "errcode: " + errCode + "\nerrmsg: " + json.optString("errmsg");
                        // A profile error still returns the uid from the token response.
                        // onPostExecute treats any non-empty uid as success, so this errorMessage
                        // is shown only when that uid is empty.
                        return userInfo;
                    }

                    userInfo.setUid(json.optString("unionid"));
                    userInfo.setNickname(json.optString("nickname"));
                    // Only sex "2" maps to "0"; "1", any other value or a missing field gives "1".
                    userInfo.setGender(json.optString("sex").equals("2") ? "0" : "1"); //0为女性 .
                }
                else {
                    errorMessage = "sns/userinfo 响应为空";
                    //当token非空，且errCode == 0, 再次请求用户信息，如果失败，这里就只返回uid算了
                }

                return userInfo;
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }

            return null;
        }

        /**
         * Runs on the main thread before doInBackground. Finishing here does not cancel the task,
         * so onPostExecute still runs and finds proxy null.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SocialManager.PlatformHandler platformHandler = SocialManager.getHandler(Platform.WECHAT);
            if(!(platformHandler instanceof WechatShare))
            {
                Toast.makeText(WXCallbackActivity.this, "未找到WechatProxy", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            proxy = (WechatShare)platformHandler;
            proxy.authMode = 2;
        }

        @Override
        protected void onPostExecute(UserInfo2 userInfo) {
            super.onPostExecute(userInfo);
            // Covers both a missing handler and a handler without an auth listener; no callback is
            // made in either case.
            if(proxy == null || proxy.authListener == null) {
                Toast.makeText(WXCallbackActivity.this, "未找到WechatProxy.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Null covers every failure before a uid was set, including a failed token exchange.
            if(userInfo == null || TextUtils.isEmpty(userInfo.getUid())) //最少，要有一个id
            {
                Exception e = new Exception("获取用户信息失败 " + errorMessage);
                proxy.authListener.onAuthError(proxy.getPlatform(), proxy.authMode, e);
            }
            else {
                proxy.authListener.onAuthSuccess(proxy.getPlatform(), proxy.authMode, userInfo);
            }

            finish();
        }
    }
}
