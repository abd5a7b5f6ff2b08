/*
 * Shows a launch screen with the app version, asks for storage-write permission, then fetches a
 * remote JSON version file before moving on to MainActivity. With permission granted, checkUpdate
 * runs. A matching version or a network error starts a countdown whose end opens MainActivity,
 * while any other version result shows a non-cancelable dialog offering a download or exit.
 * Permission refusal, the skip label and the rl view all go straight to MainActivity. initTimer
 * must build the countdown before startSplash can start it, and onDestroy cancels it.
 */
package com.selvora.qidiapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import obrivex.cn.basemodel.utils.CheckUpdateUtils;
import obrivex.cn.basemodel.utils.CommonUtils;
import obrivex.cn.basemodel.utils.SystemUtils;
import obrivex.cn.basemodel.view.AlertDialog;

import com.hjq.toast.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.selvora.qidiapp.data.DataManager;

import permison.PermissonUtil;
import permison.listener.PermissionListener;

public class LaunchActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous callbacks can use it where plain this would mean the
     * callback object.
     */
    private Activity self;
    private TextView tv_skip;
    /**
     * Built in onCreate and started only by startSplash, so it is null only before onCreate runs,
     * which the check in onDestroy allows for.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Cancelling keeps onFinish from opening MainActivity after this activity is already
            // destroyed.
            countDownTimer.cancel();
        }
    }

    private void initTimer() {
        // Runs 3400 ms with 1000 ms ticks. The label shows whole seconds by integer division, so a
        // tick with 2400 ms left reads 2s.
        countDownTimer = new CountDownTimer(3400, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_skip.setText("跳过(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {
                tv_skip.setText("跳过(0s)");
                startMainActivity();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        self = this;
        String appVersion = SystemUtils.getVersionName(this);
        TextView tv_version = findViewById(R.id.tv_version);
        tv_skip = findViewById(R.id.tv_skip);
        // The timer has to exist before any permission or network callback can reach startSplash.
        initTimer();
        tv_version.setText(String.format("V %s", appVersion));
        PermissonUtil.checkPermission(self, new PermissionListener() {
            @Override
            public void havePermission() {
                checkUpdate();
            }

            @Override
            public void requestPermissionFail() {
                startMainActivity();
            }
        }, "android.permission.WRITE_EXTERNAL_STORAGE");


    }

    private void startSplash() {
        // The network reply can arrive after the activity has begun finishing, for example after a
        // skip click. Starting the timer then would open MainActivity a second time.
        if (isFinishing()) {
            return;
        }
        DataManager.splash_id = "";
        countDownTimer.start();
    }

    private void startMainActivity() {
        startActivity(new Intent(self, MainActivity.class));
        finish();
    }


    private void checkUpdate() {
        // Appending the current milliseconds makes every request URL distinct.
        String time = System.currentTimeMillis() + "";
        String version_url = "https://updates.example/gamePlatform/uploads/version/QiDiApp.json?ts=" + time;
        CommonUtils.printLog("检测version_url==>" + version_url);
        OkGo.<String>get(version_url)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String body = response.body();
                        String localVersion = SystemUtils.getVersionName(self);
                        String remoteVersion = CommonUtils.getJsonFieldString(body, "version");
                        final String url_apk_new_version = CommonUtils.getJsonFieldString(body, "url");
                        // Only a result equal to NO_NEED_UPDATE leads to the countdown; every
                        // other value takes the update-dialog branch.
                        int diff = SystemUtils.compareVersion(remoteVersion, localVersion);
                        if (diff == SystemUtils.NO_NEED_UPDATE) {       // 表示已经是最新版本，不检查更新
                            startSplash();
                        } else if (!isFinishing()) {
                            new AlertDialog(self).builder()
                                    .setTitle("版本更新")
                                    .setMsg("检测到最新版本" + remoteVersion + "，总大小" + CommonUtils.getJsonFieldString(body, "size") + "，请及时更新。")
                                    .setCancelable(false)
                                    .setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CheckUpdateUtils.downAPK(self, url_apk_new_version);
                                        }
                                    })
                                    .setNegativeButton("取消", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            System.exit(0);
                                        }
                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A failed check does not block startup; the countdown proceeds as if the
                        // app were up to date.
                        startSplash();
                        ToastUtils.show("网络异常");
                    }
                });
    }

    public void onClick(View view) {
        // Both branches leave through startMainActivity and differ only in the splash_id they
        // store: "1" for rl and empty for the skip label.
        int id = view.getId();
        if (id == R.id.rl) {
            DataManager.splash_id = "1";
            startMainActivity();
        } else if (id == R.id.tv_skip) {
            DataManager.splash_id = "";
            startMainActivity();
        }
    }
}
