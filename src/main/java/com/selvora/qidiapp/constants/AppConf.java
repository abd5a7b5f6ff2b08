/*
 * Holds fixed addresses and the WeChat app ID that WXShareManager and WXManager both register with
 * before sending requests.
 */
package com.selvora.qidiapp.constants;

public class AppConf {

    public static final String DOMAIN = "https://portal.example";

    public static final String HUI_YOU = "https://mall.example";

    public static final String H5_HOME =  DOMAIN +"/tuan_home/home";  //游戏主页面URL

    public static final String VERSION_CHECK =  "https://update.example/gamePlatform/uploads/version/QiDiApp.json";


    public static final String WX_APP_ID   =  "YOUR_WX_APP_ID";



}
