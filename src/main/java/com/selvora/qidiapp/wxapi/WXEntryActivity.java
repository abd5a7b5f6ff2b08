/*
 * Receives WeChat's replies to both login and share requests. onCreate and onNewIntent pass the
 * delivering intent to WXShareManager's API, which calls onResp on this activity. onResp branches
 * first on the error code, then on the response type. A successful login stores the authorization
 * code in MainActivity.codeWx, and a successful share shows a toast. Cancel, denial and other
 * failures show a message. Most branches finish the activity, so it closes right after handling
 * one reply.
 */
package com.selvora.qidiapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import obrivex.cn.basemodel.utils.CommonUtils;

import com.selvora.qidiapp.MainActivity;
import com.selvora.qidiapp.share.WXShareManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 处理微信回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Raw type codes are compared with getType() in the ERR_OK branch, while the cancel branch
     * uses the ConstantsAPI names instead.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    private static final int RETURN_MSG_TYPE_SHARE = 2;

    private WXEntryActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;

        // This goes through WXShareManager, so getInstance creates the API here if nothing has
        // done so yet.
        WXShareManager.getInstance(this).handleIntent(getIntent(), this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the newest callback rather than the intent that first
        // started the activity.
        setIntent(intent);
        // Handed to the SDK as in onCreate, whether or not a login has set WXManager's API.
        WXShareManager.getInstance(this).handleIntent(intent, this);
    }

    /***
     * 当微信向App请求数据时回调
     *
     * @param baseReq
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /***
     * 微信处理请求后的回调
     *
     * @param baseResp
     */
    @Override
    public void onResp(BaseResp baseResp) {
        CommonUtils.printLog("---resp.errCode---" + baseResp.errCode);
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    Toast.makeText(this, "登录取消了", Toast.LENGTH_SHORT).show();
                    CommonUtils.printLog("登录取消");
                } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    Toast.makeText(this, "分享取消了", Toast.LENGTH_SHORT).show();
                    CommonUtils.printLog("分享取消");
                }
                finish();
                break;
            // If ERR_OK carries a type other than 1 or 2, no inner case matches, finish is skipped
            // and the activity stays open.
            case BaseResp.ErrCode.ERR_OK:
                switch (baseResp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:
                        //用户同意
                        MainActivity.codeWx = ((SendAuth.Resp) baseResp).code;
                        CommonUtils.printLog(" COMMAND_SENDAUTH code received");
                        finish();
                        break;
                    case RETURN_MSG_TYPE_SHARE:
                        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                        finish();
                        break;

                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, "发送被拒绝", Toast.LENGTH_SHORT).show();
                finish();
                break;
            // Any other error code, such as a failed send, gets the generic failure toast.
            default:
                Toast.makeText(this, "通讯失败", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

}
