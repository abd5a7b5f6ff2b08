/*
 * Shows a cancellable bottom sheet with two WeChat share choices. Each choice shows a wait toast,
 * then passes the same page URL, title and description to the WXShareManager singleton; the two
 * differ only in the scene flag.
 */
package com.selvora.qidiapp.share;

import android.content.Context;

import obrivex.cn.basemodel.view.ActionSheetDialog;

import com.hjq.toast.ToastUtils;

public class ShareUtils {
    /**
     * The context also goes to getInstance, so if this is the first call anywhere, it is the
     * context the shared WeChat API is created with.
     */
    public static void showShareDialog(Context context, String webpageUrl, String title, String description) {
        // With both cancel flags set, Back or a tap outside the sheet closes it without sharing.
        new ActionSheetDialog(context)
                .builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("分享给微信好友", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                ToastUtils.show("请稍后");
                                // wechatShare maps only SHARE_TO_FRIEND to a chat.
                                WXShareManager.getInstance(context).wechatShare(context, webpageUrl, title, description, WXShareManager.SHARE_TO_FRIEND);

                            }
                        }).addSheetItem("分享到微信朋友圈", ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        ToastUtils.show("请稍后");
                        // Any value other than SHARE_TO_FRIEND is treated as timeline in wechatShare.
                        WXShareManager.getInstance(context).wechatShare(context, webpageUrl, title, description, WXShareManager.SHARE_TO_FRIEND_CIRCLE);
                    }
                }).show();

    }
}
