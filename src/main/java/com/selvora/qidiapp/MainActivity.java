/*
 * Hosts a single WebView that shows the app's home site and exposes a native bridge to its pages.
 * onCreate wires the views and calls showWebView. showWebView installs the chrome and view
 * clients, registers the bridge as "jsObj", copies OkGo cookies into the WebView and loads the
 * home page. Each link the page follows passes through shouldOverrideUrlLoading, which updates
 * curUrl and the header, hands app schemes to other activities and adds or removes the bridge
 * depending on the host. File and photo requests leave pending callbacks that onActivityResult,
 * onResume or the photo helper complete later, and curUrl is shared by navigation, the back key
 * and sharing.
 */
package com.selvora.qidiapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import obrivex.cn.basemodel.bean.DownLoadBean;
import obrivex.cn.basemodel.utils.BitmapUtils;
import obrivex.cn.basemodel.utils.CommonUtils;
import obrivex.cn.basemodel.utils.DeviceIdFactory;
import obrivex.cn.basemodel.utils.LQRPhotoSelectUtils;
import obrivex.cn.basemodel.utils.NetworkUtils;
import obrivex.cn.basemodel.utils.OkDownloadHelp;
import obrivex.cn.basemodel.utils.SystemUtils;
import obrivex.cn.basemodel.view.AlertDialog;
import obrivex.cn.basemodel.view.NetworkStateView;

import com.google.gson.Gson;
import com.hjq.toast.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.store.CookieStore;
import com.selvora.qidiapp.data.DataManager;
import com.selvora.qidiapp.share.ShareUtils;
import com.selvora.qidiapp.wxapi.WXManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

import permison.PermissonUtil;
import permison.listener.PermissionListener;

/**
 * The OnRefreshListener callback is implemented with an empty body, so the overlay's refresh
 * action has no effect here.
 */
public class MainActivity extends Activity implements NetworkStateView.OnRefreshListener {

    WebView mWebView;
    Activity self;
    NetworkStateView networkStateView;
    private View head;
    private View iv_icon_right;
    private TextView tv_left_title;
    /**
     * Starts empty and is rewritten by showWebView and by every intercepted navigation; onKeyDown
     * and the bridge's toShare read it.
     */
    private String curUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        self = this;
        // finish() does not return from onCreate, so the rest of the setup below still runs on
        // this pass.
        if (NetworkUtils.isNetWorkOff(this)) {
            finish();
        }

        setStateBarColor(R.color.state_bar_grey);

        mWebView = findViewById(R.id.wv);
        networkStateView = findViewById(R.id.nsv_state_view);
        networkStateView.setOnRefreshListener(this);
        head = findViewById(R.id.head);
        iv_icon_right = findViewById(R.id.iv_icon_right);
        tv_left_title = findViewById(R.id.tv_left_title);

        //默认不显示头部
        head.setVisibility(View.GONE);

        // Shows the loading overlay and starts the home page load; the overlay stays until
        // onPageFinished or the page's hideLoading call switches it to success.
        showWebView();

        //点击右侧图标重新加载首页
        iv_icon_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebView();
            }
        });

        // mLqrPhotoSelectUtils stays null until this runs; the photo bridge methods and the
        // fallback branch of onActivityResult both dereference it.
        initPhotoSelectUtils();
    }

    /**
     * The header is hidden first, then shown for any non-empty URL outside the home prefix; the
     * title is set only for the shop prefix and otherwise keeps its previous text. Examples: an
     * empty URL or a home URL leaves it hidden, while a shop URL shows it with the shop title.
     */
    private void showTop(String url) {
        head.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(url) && !url.startsWith("https://home.example")) {
            head.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(url) && url.startsWith("https://shop.example")) {
            tv_left_title.setText("惠游商城");
        }
    }

    private void showWebView() {
        showNetworkView(1);
        String url = "https://home.example/tuan_home/home?ts=" + CommonUtils.getClientTs();

        // curUrl is set before showTop, so the header is hidden whenever the home page is
        // reloaded.
        curUrl = url;
        showTop(curUrl);

        CommonUtils.printLog("==showWebView==load url===" + url);
        try {
            //设置WebChromeClient，否则无法触发web的alert方法
            mWebView.requestFocus();
            mWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                }

                // These openFileChooser overloads carry no @Override because they are not part of
                // WebChromeClient's public API. Each one stores the single-URI callback in
                // mUploadMessage and starts a chooser under FILECHOOSER_RESULTCODE, and
                // onActivityResult or onResume completes it.
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

                }

                // Unlike the other two overloads, this one takes a raw ValueCallback and offers
                // every MIME type rather than only images.
                public void openFileChooser(ValueCallback uploadMsgs, String acceptType) {
                    mUploadMessage = uploadMsgs;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    // The dialog cannot be cancelled by touching outside it, so the page's
                    // confirm() resolves only through one of the two buttons; returning true tells
                    // the WebView that the result will be supplied.
                    new AlertDialog(self).builder().setTitle("提示").setMsg(message).setCancelable(false).setPositiveButton("确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.confirm();
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result.cancel();
                        }
                    }).show();
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Alerts get the WebView's default handling.
                    return super.onJsAlert(view, url, message, result);
                }

                // 选择文件
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // An earlier request that was never answered receives null first, so that page
                    // is not left waiting before its callback is replaced.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }

                    uploadMessage = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    startActivityForResult(intent, REQUEST_SELECT_FILE);

                    // Returning true commits this activity to calling uploadMessage later, in the
                    // REQUEST_SELECT_FILE branch of onActivityResult.
                    return true;
                }

            });

            //设置WebViewClient，否则无法触发web的超链接
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // While offline, the navigation is swallowed and the current page stays.
                    if (NetworkUtils.isNetWorkOff(self)) {
                        return true;
                    }
                    // curUrl and the header change before the scheme check, so even a tel: link
                    // becomes curUrl; a later back press then reloads the home page.
                    showTop(url);
                    curUrl = url;

                    try {
                        // These schemes open in another app through ACTION_VIEW. If no activity
                        // handles one, startActivity throws and returning false lets the WebView
                        // try the URL itself.
                        if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("mailto:") || url.startsWith("tel:")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    } catch (Exception e) {
                        return false;
                    }

                    //只有本站页面能调用客户端
                    if (url.startsWith("https://home.example/") || url.startsWith("https://shop.example/")) {
                        view.addJavascriptInterface(getHtmlObject(), "jsObj");
                    } else {
                        view.removeJavascriptInterface("jsObj");
                    }
                    Map<String, String> extraHeaders = new HashMap<>();
                    //微信h5支付 添加referer到http请求header
                    if (url.contains("https://wx.tenpay.com")) {
                        extraHeaders.put("Referer", "https://shop.example");
                        view.loadUrl(url, extraHeaders);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Clears the overlay once any page, including a sub-navigation, finishes
                    // loading.
                    showNetworkView(0);
                    super.onPageFinished(view, url);
                }
            });

            WebSettings webSettings = mWebView.getSettings();
            //设置WebView属性，运行执行js脚本
            webSettings.setJavaScriptEnabled(true);
            //启用或禁用DOM缓存
            webSettings.setDomStorageEnabled(true);
            // https 页面可加载 http 图片，不可加载 http 脚本
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webSettings.setDefaultTextEncodingName("utf-8");
            // Every load goes to the network and ignores the HTTP cache.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Registered unconditionally here for the first page load, before any navigation has
            // gone through the host check.
            mWebView.addJavascriptInterface(getHtmlObject(), "jsObj");//添加js监听 这样html就能调用客户端

            //注入cookies
            CookieStore cookieStore = OkGo.getInstance().getCookieJar().getCookieStore();
            List<Cookie> cookies = null;
            if (cookieStore != null) {
                cookies = cookieStore.getAllCookie();
            }
            if (cookies != null) {
                for (int i = 0; i < cookies.size(); i++) {
                    CommonUtils.synCookies(self, url, cookies.get(i).toString());
                }
            }

            //调用loadUrl方法为WebView加入url
            mWebView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call returns a new bridge object. JavaScript calls these methods off the main thread,
     * so the ones that touch views post their work to the UI thread.
     */
    private Object getHtmlObject() {
        return new Object() {

            @JavascriptInterface
            public void backSpace() {
                finish();
            }

            @JavascriptInterface
            public String getDeviceId() {
                return DeviceIdFactory.getInstance(self).getDeviceUuid();
            }

            @JavascriptInterface
            public String getVersionCode() {
                // Returns SystemUtils.getVersionName, not a numeric code.
                return SystemUtils.getVersionName(self);
            }

            @JavascriptInterface
            public void showTips(String msg) {
                ToastUtils.show(msg);
            }

            @JavascriptInterface
            public String getSplashID() {
                // The value can be read only once, because it resets the static field to "". If
                // the field holds "abc", the first call returns "abc" and the next call returns
                // "".
                String str = DataManager.splash_id;
                DataManager.splash_id = "";
                return str;
            }

            @JavascriptInterface
            public void installApk(String fid) {
                OkDownloadHelp.installApk(self, fid);
            }

            @JavascriptInterface
            public void openApk(String fid) {
                OkDownloadHelp.openApk(self, fid);
            }

            @JavascriptInterface
            public void toShare(final String title, final String content, String logo) {
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shares curUrl rather than a URL supplied by the page, and the logo
                        // argument is ignored.
                        ShareUtils.showShareDialog(self, curUrl, title, content);
                    }
                });
            }

            @JavascriptInterface
            public void downloadStart(String url) {
                OkDownloadHelp.downloadApk(self, url);
            }

            @JavascriptInterface
            public void downloadResume(String url) {
                OkDownloadHelp.downResumeApk(url);
            }

            @JavascriptInterface
            public void downloadStop(String url) {
                OkDownloadHelp.downStopApk(url);
            }

            @JavascriptInterface
            public void downloadCancel(String url) {
                OkDownloadHelp.downCancelApk(url);
            }

            @JavascriptInterface
            public String downloadGetPercent(String url) {
                // The input is a list of entries separated by ';', each holding a fid and an
                // optional package after '|'. For "a|com.x;b" the result is two beans: a checked
                // against com.x, and b with an empty package. Both are returned as a JSON array.
                List<DownLoadBean> downList = new ArrayList<>();
                String[] downData = url.split(";");
                for (String str : downData) {
                    String[] data = str.split("\\|");

                    String fid = data[0];
                    String minPackage = data.length > 1 ? data[1] : "";
                    String percent = OkDownloadHelp.getPercent(data[0]);
                    int down_status = OkDownloadHelp.getState(self, data[0], minPackage);

                    DownLoadBean bean = new DownLoadBean(fid, down_status, percent);
                    downList.add(bean);
                }

                Gson gson = new Gson();
                CommonUtils.printLog(gson.toJson(downList));

                return gson.toJson(downList);
            }

            @JavascriptInterface
            public void wxLogon() {
                // The login result comes back through codeWx, which onResume passes to the page.
                WXManager.instance().toWxLogon(self);
            }

            @JavascriptInterface
            public String getSoftInputHeight() {
                return SystemUtils.getSoftInputHeight(self);
            }

            @JavascriptInterface
            public void takePhoto() {
                // The permission check and the camera launch run on the UI thread because this
                // method is called from the bridge thread.
                Log.e("android obj  ", " takePhoto  ");
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onClickTakePhoto();
                    }
                });
            }

            @JavascriptInterface
            public void selectPicture() {
                Log.e("android obj  ", " selectPicture  ");
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onClickSelectPhoto();
                    }
                });
            }

            @JavascriptInterface
            public void hideLoading() {
                // Posts through CommonUtils.runOnUIThread to switch the overlay to its success
                // state.
                CommonUtils.runOnUIThread(self, new Runnable() {
                    @Override
                    public void run() {
                        showNetworkView(0);
                    }
                });
            }
        };
    }

    private LQRPhotoSelectUtils mLqrPhotoSelectUtils;

    /**
     * 点击拍照按钮
     */
    private void onClickTakePhoto() {
        // WRITE_EXTERNAL_STORAGE and CAMERA are checked; on success the helper takes the photo,
        // and on failure a toast asks the user to grant the permissions.
        PermissonUtil.checkPermission(self,
                new PermissionListener() {
                    @Override
                    public void havePermission() {
                        mLqrPhotoSelectUtils.takePhoto();
                    }

                    @Override
                    public void requestPermissionFail() {
                        ToastUtils.show("请检查并开启相关权限后再试");
                    }
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        );
    }

    /**
     * 点击相册按钮
     */
    private void onClickSelectPhoto() {
        // Only storage permission is checked before the helper opens the gallery.
        PermissonUtil.checkPermission(self,
                new PermissionListener() {
                    @Override
                    public void havePermission() {
                        mLqrPhotoSelectUtils.selectPhoto();
                    }

                    @Override
                    public void requestPermissionFail() {
                        ToastUtils.show("请检查并开启相关权限后再试");
                    }
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    /**
     * 图片选择
     */
    private void initPhotoSelectUtils() {
        // The chosen image is downscaled through BitmapUtils.getSmallBitmap with 400 by 400 as the
        // target, encoded as base64 and sent to the page's getPhotoImg. The literal puts a space
        // on each side of the data, so the page receives ' <base64> '; a null bitmap or empty
        // string sends nothing.
        mLqrPhotoSelectUtils = new LQRPhotoSelectUtils(this, new LQRPhotoSelectUtils.PhotoSelectListener() {
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                //图片太大成为问题，进行压缩
                Bitmap bitmap = BitmapUtils.getSmallBitmap(outputFile.getAbsolutePath(), 400, 400);
                if (null == bitmap) {
                    return;
                }

                str_img = BitmapUtils.bitmapToBase64Ini(bitmap);
                Log.e("  androidobj  ", str_img);
                if (!TextUtils.isEmpty(str_img)) {
                    mWebView.loadUrl("javascript:getPhotoImg( ' " + str_img + " ')");
                }
            }
        }, false);//是否需要裁剪的图片
    }

    /**
     * Pending single-URI upload callback from the openFileChooser overloads.
     */
    private ValueCallback<Uri> mUploadMessage;
    private String str_img;
    /**
     * Pending multi-URI callback from onShowFileChooser.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request codes that tell the two upload paths apart in onActivityResult; any other code goes
     * to the photo helper.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    public static final int FILECHOOSER_RESULTCODE = 1;

    @Override
    protected void onResume() {
        NetworkUtils.isNetWorkOff(self);
        super.onResume();
        // codeWx is public and static, so any class can set it; here it is sent to wxlogonResult
        // once and then cleared.
        if (!TextUtils.isEmpty(codeWx) && mWebView != null) {
            mWebView.loadUrl("javascript:wxlogonResult('" + codeWx + "')");
            codeWx = "";
        }

        //回退的时候 重置标记
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    //沉浸状态栏(仅5.0以上生效)
    public void setStateBarColor(int colorResId) {
        // The translucent bar flags are cleared and system bar backgrounds enabled on every API
        // level, but the colour is applied only from Lollipop on.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(colorResId));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A FILECHOOSER_RESULTCODE result that is not RESULT_OK falls through to the photo helper
        // branch, and onResume then answers mUploadMessage with null.
        if (requestCode == FILECHOOSER_RESULTCODE && resultCode == Activity.RESULT_OK) {
            Uri filePath = data.getData();
            if (filePath != null) {
                Log.i("tag", "图片数据:" + filePath.toString());
            }

            mUploadMessage.onReceiveValue(data.getData());
            mUploadMessage = null;
        } else if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) {
                return;
            }
            // parseResult turns the result into a Uri array, or null when it was cancelled, and
            // the callback is cleared so it is called only once.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;
        } else {
            //请在每个需要获取图片的页面中调用如下方法
            mLqrPhotoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);
        }
    }

    public static String codeWx = "";

    //拦截按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Away from the home page, back reloads home instead of walking WebView history; on home,
        // or with an empty curUrl, the default handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && !TextUtils.isEmpty(curUrl) && !curUrl.startsWith("https://home.example")) {
            //不在首页时按返回键，重新加载首页
            showWebView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //页面状态显示或者隐藏
    void showNetworkView(int statusType) {
        // Codes 0 to 4 map to the overlay states and any other value is ignored; this class itself
        // uses only 0 and 1.
        switch (statusType) {
            case 0:
                //正常
                networkStateView.showSuccess();
                break;
            case 1:
                //加载中
                networkStateView.showLoading();
                break;
            case 2:
                //错误
                networkStateView.showError();
                break;
            case 3:
                //没有网络
                networkStateView.showNoNetwork();
                break;
            case 4:
                //空的,暂无数据
                networkStateView.showEmpty();
                break;
        }
    }

    @Override
    public void onRefresh() {

    }
}
