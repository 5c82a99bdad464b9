package com.jxywl.sdk;

import android.app.Activity;
import android.content.res.Configuration;

import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.bean.PayHandData;
import com.jxywl.sdk.callback.CertResultListener;
import com.jxywl.sdk.callback.ExitListener;
import com.jxywl.sdk.callback.PayFinishListener;
import com.jxywl.sdk.callback.PayListener;
import com.jxywl.sdk.callback.PrivacyListener;
import com.jxywl.sdk.callback.RefreshTokenFailListener;
import com.jxywl.sdk.callback.ShowAuthNameListener;
import com.jxywl.sdk.callback.ShowIndulgeHintListener;
import com.jxywl.sdk.callback.UserInfoListener;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.permissions.XXPermissions;

import api.AccountAliasService;
import app.dialog.ExitDialog;
import app.dialog.NetworkHintDialog;
import app.dialog.NoticeDialog;
import app.dialog.PayDialog;
import app.dialog.RealNameDialog;
import app.dialog.SdkState;
import base.ResultCallback;
import sdk.login.LoginManager;
import sdk.login.SdkConfigFetcher;

/**
 * The SDK's entry: the game's Activity calls these. The listeners are set by the game before init;
 * an unset one is skipped.
 */
public class AwSDK {
    public static Activity mActivity;

    public static UserInfoListener mUserInfoListener;
    public static PrivacyListener mPrivacyListener;
    public static RefreshTokenFailListener mRefreshTokenFailListener;
    public static CertResultListener mCertResultListener;
    public static PayListener mPayListener;
    public static PayFinishListener mPayFinishListener;
    public static ShowAuthNameListener showAuthNameListener;
    public static ShowIndulgeHintListener showIndulgeHintListener;

    /**
     * From the game's onCreate. Fetches the config; SdkConfigFetcher then goes on with the start
     * (privacy agreement on a first start, version check, login).
     */
    public static void init(Activity activity) {
        mActivity = activity;
        Constants.IS_LANDSCAPE = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (Kits.isNetConnected(activity)) {
            SdkConfigFetcher.fetch(false, new ResultCallback<>());
            return;
        }
        // No network: the hint's retry closes it once there is one, and the start goes on from there
        NetworkHintDialog.showHint();
        NetworkHintDialog.dialog.setOnDismissListener(dialog -> SdkConfigFetcher.fetch(false, new ResultCallback<>()));
    }

    /**
     * Restores the login once after the start; later, with nobody logged in, shows the login page.
     */
    public static void login() {
        if (!SdkState.loginRestored) {
            LoginManager.restoreLogin();
        } else if (!LoginManager.isLoggedIn) {
            LoginManager.showLoginPage(mActivity);
        }
    }

    public static void logout() {
        LoginManager.logoutDefault();
    }

    /**
     * Needs a login. When the config asks for real names before paying, an uncertified user is
     * certified first and the payment (with the last chosen pay type, WeChat by default) waits.
     */
    public static void pay(PayData data) {
        if (LoginManager.requireLogin()) {
            return;
        }
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        if (SdkConfigFetcher.config.pay_real_name == 1 && (userInfo == null || !"1".equals(userInfo.is_cert))) {
            String payType = Kits.Empty.check(PayDialog.selectedPayType) ? "PAY_WEIXIN" : PayDialog.selectedPayType;
            RealNameDialog.showOnMainThread(true, new PayHandData(payType, data));
            return;
        }
        new PayDialog().showPayDialog(data);
    }

    public static void exit(ExitListener listener) {
        new ExitDialog().showDialog(mActivity, listener);
    }

    /**
     * The game shows its main screen: notices and banners may follow.
     */
    public static void enterGameMain() {
        NoticeDialog.onEnterGameMain();
    }

    /**
     * Shows a real-name dialog held back while paused, and asks for the result of a payment made
     * in a payment app.
     */
    public static void onResume() {
        SdkState.paused = false;
        if (RealNameDialog.pendingShow) {
            new RealNameDialog().showAuthDialog(null, false, "", false);
        }
        AccountAliasService.onPayReturn();
    }

    public static void onPause() {
        SdkState.paused = true;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        XXPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
