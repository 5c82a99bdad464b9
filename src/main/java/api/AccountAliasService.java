package api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.AwSDKNotifier;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.AuthNameBean;
import com.jxywl.sdk.bean.BaseBean;
import com.jxywl.sdk.bean.CheckVersionBean;
import com.jxywl.sdk.bean.CouponBean;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.IndentStatusBean;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.bean.NoticeBean;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.bean.QueryUserInfoBean;
import com.jxywl.sdk.bean.RankingBean;
import com.jxywl.sdk.bean.RedWhiteConfigBean;
import com.jxywl.sdk.bean.SdkConfigBean;
import com.jxywl.sdk.floatball.floatballview.RollMsgView;
import com.jxywl.sdk.util.AppExecutors;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MD5Util;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ProgressDialogUtil;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;
import com.jxywl.sdk.util.fastjson.FastJsonUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dialog.AppUpdateDialog;
import app.dialog.BindPhoneDialog;
import app.dialog.CouponDialog;
import app.dialog.IndulgeHintDialog;
import app.dialog.NoticeDialog;
import app.dialog.PayDialog;
import app.dialog.PayIndentDialog;
import app.dialog.RankBannerDialog;
import app.dialog.RealNameDialog;
import app.dialog.RechargeDialog;
import app.dialog.RegainVersionDialog;
import base.ResultCallback;
import base.VerifyCodeResult;
import navigation.ActivityNavigator;
import net.ApiError;
import recharge.RechargeCoinManager;
import report.BuildInfo;

/**
 * The SDK's client of its server (paths as listed in the server stand-in), and the queue of the
 * dialogs that follow the game's start: notices, rank banners, then the bind-phone prompt.
 */
public class AccountAliasService {
    /**
     * A payment handed to WeChat or Alipay, asked about once the game is back.
     */
    public static PayData pendingPay;

    /**
     * Posts params as JSON to Constants.BASE_URL + path off the main thread, with the login token
     * unless params has one. The answer comes on the main thread: code 200 to cb.onResult, another
     * code to cb.onError(code, msg), no answer to cb.onError(-1, reason).
     */
    public static <T extends BaseBean> void post(String path, Map<String, Object> params, Class<T> cls, ResultCallback<T> cb) {
        params.putIfAbsent("token", MMKVUtils.getToken());
        String body = FastJsonUtils.toJson(params);
        AppExecutors.getInstance().networkIO().execute(() -> {
            T bean = null;
            ApiError error;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = connection.getInputStream()) {
                    bean = FastJsonUtils.toObj(new String(in.readAllBytes(), StandardCharsets.UTF_8), cls);
                }
                error = bean.code == 200 ? null : new ApiError(bean.code, bean.msg);
            } catch (Exception e) {
                LogTool.e(e);
                error = new ApiError(-1, String.valueOf(e.getMessage()));
            }
            T result = bean;
            ApiError failure = error;
            MainLooper.getInstance().post(() -> {
                if (failure == null) cb.onResult(result);
                else cb.onError(failure);
            });
        });
    }

    /**
     * A request body from name, value pairs.
     */
    public static Map<String, Object> params(Object... pairs) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    public static void getSdkConfig(ResultCallback<SdkConfigBean> cb) {
        post("/config/sdk", params(), SdkConfigBean.class, cb);
    }

    public static void loginByToken(String token, ResultCallback<LoginResultBean> cb) {
        post("/user/tokenLogin", params("token", token), LoginResultBean.class, cb);
    }

    /**
     * After every login: the events saved so far go to the server.
     */
    public static void onLoginSuccess() {
        uploadEvents(null);
    }

    /**
     * Saves what the server knows better (real name, phone) into the current user. Failures are
     * toasted only when showError.
     */
    public static void refreshUserData(boolean showError) {
        queryUserInfo(new ResultCallback<QueryUserInfoBean>() {
            @Override
            public void onSuccess(QueryUserInfoBean bean) {
                LoginResultBean.DataBean user = MMKVUtils.getUserInfo();
                if (user != null && bean.data != null) {
                    user.is_cert = String.valueOf(bean.data.is_cert);
                    user.is_bind_mobile = bean.data.is_bind_mobile;
                    user.mobile = bean.data.mobile;
                    MMKVUtils.saveUserInfo(user);
                }
            }

            @Override
            public void onFailure(ApiError e) {
                if (showError) super.onFailure(e);
            }
        });
    }

    public static void queryUserInfo(ResultCallback<QueryUserInfoBean> cb) {
        post("/user/info", params(), QueryUserInfoBean.class, cb);
    }

    /**
     * Codes go to phone, or with bindMobile to the phone bound to the user.
     */
    public static void sendVerifyCode(Activity activity, boolean bindMobile, String phone, String purpose, ResultCallback<VerifyCodeResult> cb) {
        ProgressDialogUtil.getInstance().show(activity);
        post("/user/sendCode", params("phone", bindMobile ? "" : phone, "purpose", purpose), VerifyCodeResult.class, cb);
    }

    public static void sendVerifyCode(Activity activity, String phone, String purpose, ResultCallback<VerifyCodeResult> cb) {
        sendVerifyCode(activity, false, phone, purpose, cb);
    }

    /**
     * The code for binding the typed phone; a first bind has no stored token yet.
     */
    public static void sendVerifyCode(Activity activity, boolean firstBind, String phone, ResultCallback<VerifyCodeResult> cb) {
        sendVerifyCode(activity, false, phone, "bindPhone", cb);
    }

    public static void bindPhone(Activity activity, String phone, String code, String token, ResultCallback<VerifyCodeResult> cb) {
        ProgressDialogUtil.getInstance().show(activity);
        post("/user/bindPhone", params("phone", phone, "code", code, "token", token), VerifyCodeResult.class, cb);
    }

    /**
     * The dialog has checked that the new password was typed twice alike; passwords go as MD5.
     */
    public static void alterPassword(Activity activity, String oldPw, String newPw, String againPw, ResultCallback<LoginResultBean> cb) {
        ProgressDialogUtil.getInstance().show(activity);
        post("/user/alterPwd", params("old_pwd", MD5Util.md5Encode(oldPw), "new_pwd", MD5Util.md5Encode(newPw)), LoginResultBean.class, cb);
    }

    public static void resetPassword(Activity activity, boolean bindMobile, String phone, String pwd, String code, ResultCallback<LoginResultBean> cb) {
        ProgressDialogUtil.getInstance().show(activity);
        post("/user/resetPwd", params("phone", bindMobile ? "" : phone, "code", code, "pwd", MD5Util.md5Encode(pwd)), LoginResultBean.class, cb);
    }

    public static void setAlias(Activity activity, String alias, ResultCallback<VerifyCodeResult> cb) {
        ProgressDialogUtil.getInstance().show(activity);
        post("/user/alias", params("alias", alias), VerifyCodeResult.class, cb);
    }

    public static void authName(Activity activity, String name, String idCard, ResultCallback<AuthNameBean> cb) {
        ProgressDialogUtil.getInstance().show(activity);
        post("/user/authName", params("name", name, "id_card", idCard), AuthNameBean.class, cb);
    }

    public static void getRedWhiteConfig(ResultCallback<RedWhiteConfigBean> cb) {
        post("/config/redWhite", params(), RedWhiteConfigBean.class, cb);
    }

    /**
     * Asks for a version newer than the game's. One that is shown waits for its dialog; none, or one
     * not due yet (notice_mode), makes the game ready; a failure offers a retry.
     */
    public static void checkVersion() {
        int versionCode = 0;
        try {
            versionCode = AwSDK.mActivity.getPackageManager().getPackageInfo(AwSDK.mActivity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogTool.e(e);
        }
        post("/version", params("version_code", versionCode), CheckVersionBean.class, new ResultCallback<CheckVersionBean>() {
            @Override
            public void onSuccess(CheckVersionBean bean) {
                super.onSuccess(bean);
                if (bean.data != null) AppUpdateDialog.showUpdate(bean.data);
                if (!AppUpdateDialog.dialogShowing) NoticeDialog.onGameReady();
            }

            @Override
            public void onFailure(ApiError e) {
                ProgressDialogUtil.getInstance().close();
                new RegainVersionDialog().showRegainVersionDialog();
            }
        });
    }

    /**
     * The user's platform-coin balance, shown in the pay dialog.
     */
    public static void loadBalance(PayData data, PayDialog payDialog) {
        queryUserInfo(new ResultCallback<QueryUserInfoBean>() {
            @Override
            public void onSuccess(QueryUserInfoBean bean) {
                int balance = bean.data == null ? 0 : bean.data.coin;
                payDialog.setBalance(balance, balance < data.getAmountDouble());
            }
        });
    }

    /**
     * The server's coupons for this amount reach the listener as a list, or as a "none" text.
     */
    public static void queryCoupons(String amount, CouponDialog.CouponSelectListener listener) {
        post("/coupons", params("amount", amount), CouponBean.class, new ResultCallback<CouponBean>() {
            @Override
            public void onSuccess(CouponBean bean) {
                if (Kits.Empty.check(bean.data)) listener.onSelect(null, null, "暂无可用代金券");
                else listener.onSelect(null, bean, "");
            }
        });
    }

    /**
     * Creates the order. Platform coins pay at once; WeChat and Alipay get the order's pay URL, and
     * the order is kept until the game is back (onPayReturn) or checked on the next start.
     */
    public static void pay(String payType, PayData payData) {
        payData.setPayType(payType);
        ProgressDialogUtil.getInstance().show(AwSDK.mActivity);
        post("/order/create", params("order", payData), IndentStatusBean.class, new ResultCallback<IndentStatusBean>() {
            @Override
            public void onSuccess(IndentStatusBean bean) {
                super.onSuccess(bean);
                payData.setSdkOrderNum(bean.data.sdk_order_num);
                if (bean.data.status == 1) {
                    ToastUtil.toast(ResourceUtil.getString("aw_pay_success"));
                    BuildInfo.reportPaySuccess(payData);
                    ActivityNavigator.close(PayDialog.class.getName());
                    AwSDKNotifier.payFinishListener();
                    return;
                }
                MMKVUtils.savePayIndent(payData);
                pendingPay = payData;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bean.data.pay_url));
                intent.setPackage("PAY_WEIXIN".equals(payType) ? "com.tencent.mm" : "com.eg.android.AlipayGphone");
                try {
                    AwSDK.mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    pendingPay = null;
                    ToastUtil.toast(ResourceUtil.getString("aw_app_not_install"));
                }
            }
        });
    }

    /**
     * The game is back from a payment app: its order is asked about once.
     */
    public static void onPayReturn() {
        if (pendingPay != null) {
            PayData payData = pendingPay;
            pendingPay = null;
            new PayIndentDialog().showPayQueryDialog(payData);
        }
    }

    /**
     * A paid answer settles the kept order; a paid coin recharge adds its coins to the pay dialog's
     * balance and tells the registry.
     */
    public static void queryIndentStatus(String sdkOrderNum, ResultCallback<IndentStatusBean> cb) {
        post("/order/status", params("sdk_order_num", sdkOrderNum), IndentStatusBean.class, new ResultCallback<IndentStatusBean>() {
            @Override
            public void onResult(IndentStatusBean bean) {
                PayData kept = MMKVUtils.getPayIndent();
                if (bean.data != null && bean.data.status == 1 && kept != null && sdkOrderNum.equals(kept.getSdkOrderNum())) {
                    MMKVUtils.savePayIndent(null);
                    if (kept.isCoin()) {
                        PayDialog.pendingAmount += 10 * Double.parseDouble(Kits.Empty.check(kept.original_amount) ? kept.amount : kept.original_amount);
                        RechargeCoinManager.notifySuccess();
                    }
                }
                cb.onResult(bean);
            }

            @Override
            public void onError(ApiError e) {
                cb.onError(e);
            }
        });
    }

    /**
     * A platform-coin payment lacks coins: the recharge dialog opens.
     */
    public static void setCoinPayRequired(boolean required) {
        if (required) RechargeDialog.showOnMainThread();
    }

    public static void queryRollMsg(boolean show) {
        post("/user/rollMsg", params(), RollMsgBean.class, new ResultCallback<RollMsgBean>() {
            @Override
            public void onSuccess(RollMsgBean bean) {
                if (show) RollMsgView.show(bean.data);
            }
        });
    }

    public static class RollMsgBean extends BaseBean {
        public List<String> data;
    }

    /**
     * Sends the saved events; once the server has them, only those saved meanwhile stay. The privacy
     * dialog passes its config, which the request does not need.
     */
    public static void uploadEvents(SdkConfigBean.DataBean dataBean) {
        List<EventData.EventsBean> events = MMKVUtils.getEventData().events;
        if (events.isEmpty()) return;
        post("/events", params("events", events), VerifyCodeResult.class, new ResultCallback<VerifyCodeResult>() {
            @Override
            public void onSuccess(VerifyCodeResult result) {
                List<EventData.EventsBean> now = MMKVUtils.getEventData().events;
                MMKVUtils.clearEventData();
                for (EventData.EventsBean event : now.subList(Math.min(events.size(), now.size()), now.size())) {
                    MMKVUtils.saveEventData(event);
                }
            }

            @Override
            public void onFailure(ApiError e) {
                LogTool.e(e);
            }
        });
    }

    /**
     * Without a WeChat app id, WeChat actions go through the server's page for them.
     */
    public static void startWxAction(Activity activity, String action) {
        startWxMiniProgram(activity, action, "", "", "", 0);
    }

    public static void startWxMiniProgram(Activity activity, String action, String username, String path, String ext, int type) {
        Kits.App.openBrowser(activity, Constants.BASE_URL + "/wx/" + action + "?token=" + Uri.encode(MMKVUtils.getToken())
                + "&username=" + Uri.encode(username) + "&path=" + Uri.encode(path) + "&ext=" + Uri.encode(ext) + "&type=" + type);
    }

    /**
     * Starts the queue once the game is ready and on its main screen: the notices are fetched, and
     * the queue goes on from the first.
     */
    public static void showPendingDialogs() {
        if (NoticeDialog.checkPending) return;
        NoticeDialog.checkPending = true;
        post("/notices", params(), NoticeBean.class, new ResultCallback<NoticeBean>() {
            @Override
            public void onResult(NoticeBean bean) {
                NoticeDialog.notices = bean.data;
                NoticeDialog.index = 0;
                onError(null);
            }

            @Override
            public void onError(ApiError e) {
                // without notices the queue goes on to the banners
                NoticeDialog.pendingDialogsShown = true;
                showNextDialog();
            }
        });
    }

    /**
     * Goes on with the queue when no notice is on screen: the next notice, else the rank banners
     * (fetched once), whose closing asks for the bind-phone prompt.
     */
    public static void showNextDialog() {
        String noticeTag = NoticeDialog.class.getName();
        if (ActivityNavigator.get(noticeTag) != null) return;
        List<NoticeBean.DataBean> notices = NoticeDialog.notices;
        if (notices != null && NoticeDialog.index < notices.size()) {
            NoticeDialog.showNotice(NoticeDialog.index);
            if (ActivityNavigator.get(noticeTag) != null) return;
        }
        if (RankBannerDialog.rankLoaded) return;
        RankBannerDialog.rankLoaded = true;
        post("/ranks", params(), RankingBean.class, new ResultCallback<RankingBean>() {
            @Override
            public void onResult(RankingBean bean) {
                RankBannerDialog.rankList = bean.data;
                RankBannerDialog.showRankBannerAt(0);
                onError(null);
            }

            @Override
            public void onError(ApiError e) {
                // no banner on screen: the prompt comes at once, but not over the real-name or indulge dialog
                if (IndulgeHintDialog.indulgeHintShowing || RealNameDialog.dialogShowing || RealNameDialog.pendingShow) return;
                if (ActivityNavigator.get(RankBannerDialog.class.getName()) == null) BindPhoneDialog.checkBindPrompt();
            }
        });
    }
}
