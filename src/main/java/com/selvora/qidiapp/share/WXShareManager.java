/*
 * Wraps one lazily created WeChat SDK API to send page, text and image shares. getInstance must
 * run first, because it creates and registers the static IWXAPI that the share methods use without
 * a null check. Each share builds a WXMediaMessage and wraps it in a SendMessageToWX request
 * tagged with the current time. It then picks chat or timeline from the flag and sends the
 * request. WeChat's answer comes back through handleIntent, which WXEntryActivity calls.
 */
package com.selvora.qidiapp.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvora.qidiapp.R;
import com.selvora.qidiapp.constants.AppConf;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXShareManager {
    /**
     * Both fields are static and are set together once in getInstance, and nothing resets them.
     */
    private static WXShareManager mWXShareManager;
    private static IWXAPI wxApi;

    public static final int SHARE_TO_FRIEND_CIRCLE = 1;//分享到朋友圈
    public static final int SHARE_TO_FRIEND = 0;//分享到好友

    public static final String WX_URL_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    public static final String WX_URL_REFRESH_TOKEN = "https://api.weixin.qq.com/sns/oauth2/refresh_token";
    private WXShareManager() {
    }

    /**
     * Only the first call creates and registers the API. Later calls ignore their context and
     * return the cached instance.
     */
    public static WXShareManager getInstance(Context context) {
        if (mWXShareManager == null) {
            mWXShareManager = new WXShareManager();
            wxApi = WXAPIFactory.createWXAPI(context, AppConf.WX_APP_ID);

            wxApi.registerApp(AppConf.WX_APP_ID);
        }
        return mWXShareManager;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }


    /**
     * 配置分享参数
     */
    public void wechatShare(Context context, String webpageUrl, String title, String description, int flag) {

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);

        //配置分享文字描述
        msg.title = title;
        msg.description = description;
        // The app icon is decoded again on every share and becomes the message thumbnail.
        Bitmap thumbBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_app_rect);
        msg.setThumbImage(thumbBmp);//分享时的缩略图


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp serves as the transaction tag that the SDK's response carries
        // back.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Only SHARE_TO_FRIEND selects a chat. Every other value, not just SHARE_TO_FRIEND_CIRCLE, goes
        // to the timeline.
        req.scene = (flag == SHARE_TO_FRIEND ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
        wxApi.sendReq(req);
    }

    /**
     * 分享文本内容
     *
     * @param content
     * @param flag
     */
    public void wxShareText(String content, int flag) {
        // 初始化一个WXTextObject对象
        WXTextObject wxTextObject = new WXTextObject(content);

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(wxTextObject);
        msg.mediaObject = wxTextObject;
        // Text shares also copy the content into the description.
        msg.description = content;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Same scene rule as wechatShare: only SHARE_TO_FRIEND selects a chat.
        req.scene = (flag == SHARE_TO_FRIEND ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
        // 调用api接口发送数据到微信
        wxApi.sendReq(req);

    }

    /**
     * 分享图片
     */
    public void wxShareImg(Context context, String description, int flag) {
        // The app icon is both the shared image and its thumbnail; this method takes no other
        // image.
        Bitmap thumbBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_app_rect);
        // 初始化一个WXImageObject对象
        WXImageObject wxImageObject = new WXImageObject(thumbBmp);
        // 用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(wxImageObject);
        msg.mediaObject = wxImageObject;

        msg.description = description;

        msg.setThumbImage(thumbBmp);

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = (flag == SHARE_TO_FRIEND ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
        // 调用api接口发送数据到微信
        wxApi.sendReq(req);
    }

    /**
     * The SDK parses WeChat's callback intent and calls onReq or onResp on the handler. Returns
     * false if no API exists.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (wxApi == null) {
            return false;
        }
        return wxApi.handleIntent(intent, handler);
    }

    public boolean isWXAppInstalled() {
        if (wxApi == null) {
            return false;
        }
        return wxApi.isWXAppInstalled();
    }

    /**
     * Sends any prebuilt request, not only shares, with the same null guard as handleIntent.
     */
    public boolean sendReq(BaseReq req) {
        if (wxApi == null) {
            return false;
        }
        return wxApi.sendReq(req);
    }


}
