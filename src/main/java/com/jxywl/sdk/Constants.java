package com.jxywl.sdk;

import com.jxywl.sdk.bean.SdkConfigBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the SDK and the values the server config sets.
 */
public class Constants {
    /**
     * The SDK server's address. A setting: the system property "awsdk.server" overrides it.
     */
    public static String BASE_URL = System.getProperty("awsdk.server", "http://127.0.0.1:8080");
    public static String APP_ID = "";
    public static String APP_KEY = "";
    public static String REPORT_GAME_ID = "";

    public static boolean IS_LANDSCAPE;
    public static boolean IS_TD;
    public static boolean IS_ENTER_GAME_MAIN;
    public static boolean IS_AGREE_POLICY;
    public static boolean IS_SHOW_SERVICE_DIALOG;

    /**
     * Login types: the primary list and the one behind "more". LoginDialog removes unknown
     * types in place, so both stay mutable lists.
     */
    public static List<String> LOGIN_TYPE_LIST1 = new ArrayList<>();
    public static List<String> LOGIN_TYPE_LIST2 = new ArrayList<>();
    public static List<String> PAY_TYPE_LIST = new ArrayList<>();

    public static String AGREEMENT_URL = "";
    public static String PRIVACY_URL = "";
    public static String CHILDREN_URL = "";
    public static String FLOAT_URL = "";
    public static String KEFU_MENU_URL = "";
    public static SdkConfigBean.DataBean.KefuBean KEFU_BEAN;
    /**
     * Name of the drawable shown as logo; empty hides it.
     */
    public static String LOGO_RES = "";
    public static String GIFT_CODE = "";
    public static String GIFT_IMG_URL = "";
    public static String WX_APP_ID = "";

    public static String IMEI = "";
    public static String IMEI2 = "";
    public static String OAID = "";
    public static boolean OAID_IS_RANDOM_CREATE;
}
