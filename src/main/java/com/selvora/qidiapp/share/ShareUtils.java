package com.selvora.qidiapp.share;

import android.content.Context;

import obrivex.cn.basemodel.view.ActionSheetDialog;

import com.hjq.toast.ToastUtils;

public class ShareUtils {
    /**
     * Shows a cancelable two-item sheet. Each item shares the same page and passes a scene flag: 0
     * sends to a chat, 1 to the timeline.
     */
    public static void showShareDialog(Context context, String webpageUrl, String title, String description) {
        new ActionSheetDialog(context)
                .builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("分享给微信好友", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                ToastUtils.show("请稍后");
                                // wechatShare maps only flag 0 to a chat, so this must stay 0.
                                WXShareManager.getInstance(context).wechatShare(context, webpageUrl, title, description, 0);

                            }
                        }).addSheetItem("分享到微信朋友圈", ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        ToastUtils.show("请稍后");
                        // Any value other than 0 is treated as timeline in wechatShare.
                        WXShareManager.getInstance(context).wechatShare(context, webpageUrl, title, description, 1);
                    }
                }).show();

    }
}
