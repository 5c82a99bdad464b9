package com.jxywl.sdk.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.jxywl.sdk.AwSDK;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Checks of user input and small helpers around apps and packages.
 */
public class Kits {
    // ID card check digit: weights of the first 17 digits and the digit of each sum mod 11
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    public static boolean isNetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isToday(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        // the SDK's own clock, the one its saved times come from
        today.setTimeInMillis(System.currentTimeMillis());
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Password: 6-20 letters or digits.
     */
    public static boolean checkPW(String pw) {
        return check(pw, "[A-Za-z0-9]{6,20}", "aw_please_input_pw", "aw_pw_format_hint");
    }

    /**
     * Mobile number: 11 digits starting with 1.
     */
    public static boolean checkPhone(String phone) {
        return check(phone, "1\\d{10}", "aw_please_input_phone", "aw_phone_format_hint");
    }

    /**
     * Verification code: 4-6 digits.
     */
    public static boolean checkVerifyCode(String code) {
        return check(code, "\\d{4,6}", "aw_please_input_verify_code", "aw_verify_code_format_hint");
    }

    /**
     * Alias: 2-12 letters, digits or Chinese characters.
     */
    public static boolean checkAccountAlias(String alias) {
        return check(alias, "[A-Za-z0-9\\u4e00-\\u9fa5]{2,12}", "aw_please_input_account_alias", "aw_account_alias_format_hint");
    }

    /**
     * Real name: 2-15 Chinese characters, '·' only between them. No toast; the caller toasts.
     */
    public static boolean checkName(String name) {
        return name != null && name.length() >= 2 && name.length() <= 15
                && name.matches("[\\u4e00-\\u9fa5]+(\\u00b7[\\u4e00-\\u9fa5]+)*");
    }

    /**
     * 18-char ID card: 17 digits and a check digit (or X), a real birth date, and the ISO 7064
     * mod 11-2 check digit. Toasts only when toast is true.
     */
    public static boolean checkIdCard(String idCard, boolean toast) {
        boolean valid = idCard != null && idCard.matches("\\d{17}[0-9Xx]") && isBirthDate(idCard.substring(6, 14));
        if (valid) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
            }
            valid = ID_CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
        }
        if (!valid && toast) {
            ToastUtil.toast(ResourceUtil.getString("aw_please_input_right_idcard"));
        }
        return valid;
    }

    private static boolean isBirthDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        try {
            format.parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Empty text toasts emptyHint, a text that does not match the pattern toasts formatHint.
     */
    private static boolean check(String text, String pattern, String emptyHint, String formatHint) {
        if (Empty.check(text)) {
            ToastUtil.toast(ResourceUtil.getString(emptyHint));
            return false;
        }
        if (!text.matches(pattern)) {
            ToastUtil.toast(ResourceUtil.getString(formatHint));
            return false;
        }
        return true;
    }

    public static class Empty {

        /**
         * True for null and for an empty text, collection, map or array.
         */
        public static boolean check(Object object) {
            if (object == null) return true;
            if (object instanceof CharSequence) return ((CharSequence) object).length() == 0;
            if (object instanceof Collection) return ((Collection<?>) object).isEmpty();
            if (object instanceof Map) return ((Map<?, ?>) object).isEmpty();
            return object.getClass().isArray() && Array.getLength(object) == 0;
        }
    }

    public static class App {

        public static void openBrowser(Context context, String url) {
            if (Empty.check(url)) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                // no app can open it
                LogTool.e(e);
            }
        }

        public static void copyClipboard(Context context, String text) {
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText("aw_sdk", text));
        }

        /**
         * Starts the app of packageName, with url as its data when given. Not installed: toasts
         * and opens url in the browser.
         */
        public static void startApplication(Activity activity, String packageName, String url) {
            Intent intent = Empty.check(packageName) ? null
                    : activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                ToastUtil.toast(ResourceUtil.getString("aw_app_not_install"));
                openBrowser(activity, url);
                return;
            }
            if (!Empty.check(url)) {
                intent.setData(Uri.parse(url));
            }
            activity.startActivity(intent);
        }
    }

    public static class Package {

        /**
         * Version name of the game that hosts the SDK.
         */
        public static String getVersionName() {
            try {
                Context context = AwSDK.mActivity;
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }

        public static boolean isWXInstalled() {
            return isInstalled("com.tencent.mm", "aw_wx_not_install");
        }

        public static boolean isAliPayInstalled() {
            return isInstalled("com.eg.android.AlipayGphone", "aw_alipay_not_install");
        }

        private static boolean isInstalled(String packageName, String hint) {
            try {
                AwSDK.mActivity.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                ToastUtil.toast(ResourceUtil.getString(hint));
                return false;
            }
        }
    }
}
