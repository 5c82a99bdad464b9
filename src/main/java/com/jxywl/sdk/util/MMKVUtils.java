package com.jxywl.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.bean.SdkConfigBean;
import com.jxywl.sdk.util.fastjson.FastJsonUtils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The SDK's saved state, kept in the SharedPreferences "aw_sdk" as text and JSON.
 */
public class MMKVUtils {
    private static final String USER = "user";
    private static final String USER_LIST = "user_list";
    private static final String EVENT_DATA = "event_data";
    private static final String AGREEMENT_REPORTED = "agreement_reported";
    private static final String REPORTED = "reported_";
    private static final String SDK_CONFIG = "sdk_config";
    private static final String VERSION_DIALOG_TIME = "version_dialog_time";
    private static final String TEXT_CHECKED_TIME = "text_checked_time";
    private static final String IMAGE_CHECKED_TIME = "image_checked_time";
    private static final String ENTER_GAME_TIME = "enter_game_time";
    private static final String PAY_INDENT = "pay_indent";

    private static SharedPreferences prefs() {
        return AwSDK.mActivity.getSharedPreferences("aw_sdk", Context.MODE_PRIVATE);
    }

    private static <T> T get(String key, Class<T> cls) {
        String json = prefs().getString(key, null);
        return json == null ? null : FastJsonUtils.toObj(json, cls);
    }

    /**
     * Saves object as JSON; null removes the key.
     */
    private static void put(String key, Object object) {
        SharedPreferences.Editor editor = prefs().edit();
        if (object == null) {
            editor.remove(key);
        } else {
            editor.putString(key, FastJsonUtils.toJson(object));
        }
        editor.apply();
    }

    private static long getLong(String key) {
        return prefs().getLong(key, 0);
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * The logged-in user, or null.
     */
    public static LoginResultBean.DataBean getUserInfo() {
        return get(USER, LoginResultBean.DataBean.class);
    }

    /**
     * The saved account whose account or shown name is the given one, or null.
     */
    public static LoginResultBean.DataBean getUserInfo(String account) {
        if (Kits.Empty.check(account)) return null;
        for (LoginResultBean.DataBean userInfo : getUserInfoList()) {
            if (account.equals(userInfo.account) || account.equals(userInfo.show_account)) {
                return userInfo;
            }
        }
        return null;
    }

    /**
     * The saved accounts, newest login first.
     */
    public static ArrayList<LoginResultBean.DataBean> getUserInfoList() {
        String json = prefs().getString(USER_LIST, null);
        return json == null ? new ArrayList<>() : new ArrayList<>(FastJsonUtils.toList(json, LoginResultBean.DataBean.class));
    }

    public static LoginResultBean.DataBean getFirstUserInfo() {
        ArrayList<LoginResultBean.DataBean> list = getUserInfoList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Updates the saved copy of this account, and the current user when it is the same account.
     */
    public static void saveUserInfo(LoginResultBean.DataBean userInfo) {
        saveUserInfo(userInfo, 0);
    }

    /**
     * type 1 is a fresh login: the user becomes the current one and goes first in the saved list.
     */
    public static void saveUserInfo(LoginResultBean.DataBean userInfo, int type) {
        if (userInfo == null) return;
        ArrayList<LoginResultBean.DataBean> list = getUserInfoList();
        int index = indexOf(list, userInfo.account);
        if (type == 1) {
            if (index >= 0) list.remove(index);
            list.add(0, userInfo);
            put(USER, userInfo);
        } else {
            if (index >= 0) list.set(index, userInfo);
            LoginResultBean.DataBean current = getUserInfo();
            if (current != null && Objects.equals(current.account, userInfo.account)) {
                put(USER, userInfo);
            }
        }
        put(USER_LIST, list);
    }

    public static void deleteUserInfo(String account) {
        ArrayList<LoginResultBean.DataBean> list = getUserInfoList();
        int index = indexOf(list, account);
        if (index >= 0) {
            list.remove(index);
            put(USER_LIST, list);
        }
    }

    private static int indexOf(ArrayList<LoginResultBean.DataBean> list, String account) {
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(list.get(i).account, account)) return i;
        }
        return -1;
    }

    /**
     * Token of the current login; "" when logged out.
     */
    public static String getToken() {
        LoginResultBean.DataBean userInfo = getUserInfo();
        return userInfo == null || userInfo.token == null ? "" : userInfo.token;
    }

    /**
     * Token saved by the last login, to log in again on start; "" after a logout.
     */
    public static String getLocalToken() {
        return getToken();
    }

    /**
     * Forgets the current user and its token; the saved accounts stay.
     */
    public static void logOut() {
        put(USER, null);
    }

    public static synchronized EventData getEventData() {
        EventData eventData = get(EVENT_DATA, EventData.class);
        return eventData == null ? new EventData() : eventData;
    }

    public static synchronized void saveEventData(EventData.EventsBean eventsBean) {
        EventData eventData = getEventData();
        eventData.events.add(eventsBean);
        put(EVENT_DATA, eventData);
    }

    public static void saveEventData(String eventName) {
        EventData.EventsBean eventsBean = new EventData.EventsBean();
        eventsBean.event = eventName;
        saveEventData(eventsBean);
    }

    public static synchronized void clearEventData() {
        put(EVENT_DATA, null);
    }

    public static boolean needAgreeAgreementReport() {
        return !prefs().getBoolean(AGREEMENT_REPORTED, false);
    }

    public static void setNoNeedAgreeAgreementReport() {
        prefs().edit().putBoolean(AGREEMENT_REPORTED, true).apply();
    }

    /**
     * True the first time for each event name, then false: such an event is reported once.
     */
    public static boolean isNeedReport(String event) {
        if (prefs().getBoolean(REPORTED + event, false)) return false;
        prefs().edit().putBoolean(REPORTED + event, true).apply();
        return true;
    }

    public static void saveSdkConfig(SdkConfigBean.DataBean dataBean) {
        put(SDK_CONFIG, dataBean);
    }

    /**
     * The config saved when the privacy agreement was accepted, or null.
     */
    public static SdkConfigBean.DataBean getSdkConfig() {
        return get(SDK_CONFIG, SdkConfigBean.DataBean.class);
    }

    /**
     * In seconds.
     */
    public static long getLastShowVersionDialogTime() {
        return getLong(VERSION_DIALOG_TIME);
    }

    public static void resetShowVersionDialogTime(long seconds) {
        putLong(VERSION_DIALOG_TIME, seconds);
    }

    public static long getTextLastCheckedTime() {
        return getLong(TEXT_CHECKED_TIME);
    }

    public static void setTextLastCheckedTime(long millis) {
        putLong(TEXT_CHECKED_TIME, millis);
    }

    public static long getImageLastCheckedTime() {
        return getLong(IMAGE_CHECKED_TIME);
    }

    public static void setImageLastCheckedTime(long millis) {
        putLong(IMAGE_CHECKED_TIME, millis);
    }

    public static long getLastEnterGameTime() {
        return getLong(ENTER_GAME_TIME);
    }

    public static void setLastEnterGameTime(long millis) {
        putLong(ENTER_GAME_TIME, millis);
    }

    /**
     * The order still waiting for its result, or null.
     */
    public static PayData getPayIndent() {
        return get(PAY_INDENT, PayData.class);
    }

    /**
     * null forgets the waiting order.
     */
    public static void savePayIndent(PayData payData) {
        put(PAY_INDENT, payData);
    }
}
