/*
 * Drives WeChat login through a second API instance held by an eagerly built singleton. toWxLogon
 * creates and registers a fresh API on each call and stores it with setApi. If WeChat is
 * installed, it then sends an authorization request for the userinfo scope. The reply arrives in
 * WXEntryActivity, which parses it with WXShareManager's API rather than this one. The wrapper
 * methods return false until toWxLogon has set api.
 */
package com.selvora.qidiapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.selvora.qidiapp.constants.AppConf;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXManager {
    private static WXManager mWXManager = new WXManager();
    private IWXAPI api;

    public static WXManager instance() {
        return mWXManager;
    }


    public void setApi(IWXAPI api) {
        this.api = api;
    }


    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (api == null) {
            return false;
        }
        return api.handleIntent(intent, handler);
    }


    public boolean isWXAppInstalled() {
        if (api == null) {
            return false;
        }
        return api.isWXAppInstalled();
    }


    public boolean sendReq(BaseReq req) {
        if (api == null) {
            return false;
        }
        return api.sendReq(req);
    }

    public void toWxLogon(Activity activity) {
        // Each login attempt replaces the previous API, and the true argument asks the SDK to
        // check the app signature.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, AppConf.WX_APP_ID, true);
        api.registerApp(AppConf.WX_APP_ID);
        WXManager.instance().setApi(api);
        if (WXManager.instance().isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // WeChat returns the state unchanged in the response.
            req.state = "wechat_sdk_demo";
            WXManager.instance().sendReq(req);
        } else {
            Toast.makeText(activity, "未安装微信", Toast.LENGTH_SHORT).show();
        }
    }
}
