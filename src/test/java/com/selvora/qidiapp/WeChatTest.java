/*
 * Exercises the WeChat bridge end to end under Robolectric. A JavaScript call in MainActivity's
 * WebView starts a login or a share, and WXEntryActivity turns each SDK response into a toast or a
 * page callback. Login results are checked through toasts and the WebView's last loaded URL. Share
 * results are checked through SendMessageToWX requests, which a proxy captures in place of the
 * real API object.
 */
package com.selvora.qidiapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.selvora.qidiapp.share.WXShareManager;
import com.selvora.qidiapp.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import java.lang.reflect.*;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WeChatTest extends AppTest {
    /**
     * Builds a fresh WXEntryActivity for every response and requires it to finish itself right
     * after onResp. A null toast skips the toast check; successful login uses this because it
     * hands the code to the page instead of toasting.
     */
    private void respond(BaseResp resp, int errCode, String toast) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        resp.errCode = errCode;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void loginEndsInTheCodeOrATellingToast() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = main.get().findViewById(R.id.wv);
        js(webView, "wxLogon");
        // With no real WeChat client present, the login call ends in the "未安装微信" toast rather than
        // an auth request.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "code42";
        respond(auth, BaseResp.ErrCode.ERR_OK, null);
        // The page sees the code only after MainActivity goes through pause and resume. The URL
        // assertion below depends on that cycle, not on onResp alone.
        main.pause().resume();
        assertEquals("javascript:wxlogonResult('code42')", shadowOf(webView).getLastLoadedUrl());

        // The toast depends on the response class as well as the code. ERR_USER_CANCEL reads as a
        // login cancel for SendAuth.Resp and as a share cancel for SendMessageToWX.Resp.
        respond(new SendAuth.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL, "登录取消了");
        respond(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL, "分享取消了");
        respond(new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED, "发送被拒绝");
        respond(new SendAuth.Resp(), BaseResp.ErrCode.ERR_SENT_FAILED, "通讯失败");
        respond(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK, "分享成功");
    }

    @Test
    public void shareSendsWebpageTextAndImageMessages() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.wv);
        List<SendMessageToWX.Req> sent = new ArrayList<>();
        WXShareManager manager = WXShareManager.getInstance(activity);
        // wxApi is static, so set(null, ...) replaces it for every WXShareManager user. The proxy
        // records each sendReq argument, so the assertions see exactly what would have gone to the
        // SDK.
        Field api = WXShareManager.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        api.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq")) {
                sent.add((SendMessageToWX.Req) args[0]);
            }
            // Every boolean method answers true, so any check the manager makes passes and sendReq
            // reports success; all other methods return null.
            return method.getReturnType() == boolean.class ? true : null;
        }));

        js(webView, "toShare", "标题", "描述", "logo");
        // Each toShare call opens a chooser dialog with a cancel entry, and one choice sends one
        // request. That is why the second share needs a second JavaScript call.
        assertNotNull(findText(latestDialog(), "取消"));
        clickInDialog("分享给微信好友");
        js(webView, "toShare", "标题", "描述", "logo");
        clickInDialog("分享到微信朋友圈");
        assertEquals(2, sent.size());
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(0).scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(1).scene);
        SendMessageToWX.Req req = sent.get(0);
        // The shared webpage URL is whatever page the WebView last loaded.
        assertEquals(shadowOf(webView).getLastLoadedUrl(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("标题", req.message.title);
        assertEquals("描述", req.message.description);
        assertNotNull(req.message.thumbData);

        // The int argument becomes the scene; 1 gives WXSceneTimeline, as the image case below
        // checks.
        manager.wxShareText("文字", 0);
        assertEquals("文字", sent.get(2).message.description);
        assertTrue(sent.get(2).message.mediaObject instanceof WXTextObject);
        manager.wxShareImg(activity, "图片", 1);
        assertTrue(sent.get(3).message.mediaObject instanceof WXImageObject);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(3).scene);
        assertTrue(sent.get(2).checkArgs() && sent.get(3).checkArgs());
    }
}
