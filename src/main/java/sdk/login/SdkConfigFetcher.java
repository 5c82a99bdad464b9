package sdk.login;

import android.app.Activity;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.AwSDKNotifier;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.SdkConfigBean;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

import api.AccountAliasService;
import app.dialog.AppUpdateDialog;
import app.dialog.BindPhoneDialog;
import app.dialog.IndulgeHintDialog;
import app.dialog.PayConfig;
import app.dialog.PrivacyAgreementDialog;
import app.dialog.RealNameDialog;
import app.dialog.RechargeDialog;
import app.dialog.RegainConfigDialog;
import app.dialog.SdkState;
import base.ResultCallback;
import net.ApiError;

/**
 * Fetches the SDK config and applies it. Until the start is over, a fetched config also carries it
 * on: the privacy agreement on a first start, then the version check and the login.
 */
public class SdkConfigFetcher {
    /**
     * The config applied last.
     */
    public static SdkConfigBean.DataBean config;

    public static void fetch(boolean showProgress, ResultCallback<SdkConfigBean> callback) {
        Activity activity = AwSDK.mActivity;
        if (showProgress) {
            ProgressDialogUtil.getInstance().show(activity);
        }
        AccountAliasService.getSdkConfig(new ResultCallback<SdkConfigBean>() {
            @Override
            public void onSuccess(SdkConfigBean bean) {
                super.onSuccess(bean);
                apply(bean.data);
                callback.onResult(bean);
                if (SdkState.initFinished) {
                    return;
                }
                if (MMKVUtils.getSdkConfig() != null) {
                    start();
                    return;
                }
                // First start: agreeing saves the config and closes the dialog (reject exits), so
                // the start goes on when it closes
                PrivacyAgreementDialog privacy = new PrivacyAgreementDialog();
                privacy.showPrivacyDialog(activity, bean.data);
                privacy.dialog.setOnDismissListener(dialog -> {
                    AwSDKNotifier.notifyAwPrivacy(true);
                    start();
                });
            }

            @Override
            public void onError(ApiError e) {
                callback.onError(e);
                // A retry (with progress) keeps its dialog open; a refresh after the start keeps
                // the config it has
                if (!showProgress && !SdkState.sdkReady) {
                    RegainConfigDialog.showRegainConfig();
                }
            }
        });
    }

    private static void start() {
        SdkState.initFinished = true;
        AppUpdateDialog.startCheckVersion();
        LoginManager.restoreLogin();
    }

    private static void apply(SdkConfigBean.DataBean data) {
        config = data;
        Constants.LOGIN_TYPE_LIST1 = list(data.login_type1);
        Constants.LOGIN_TYPE_LIST2 = list(data.login_type2);
        Constants.PAY_TYPE_LIST = list(data.pay_type);
        PayConfig.awCoinSwitch = data.aw_coin_switch;
        PayConfig.couponSwitch = data.coupon_switch == 1;
        RechargeDialog.ratioMode = data.ratio_mode == 1;
        RechargeDialog.amountOptions = list(data.recharge_amounts);
        RechargeDialog.notifyUrl = data.notify_url;
        LoginManager.loginEnabled = data.login_switch == 1;
        LoginManager.visitorLoginAllowed = data.visitor_login == 1;
        Constants.AGREEMENT_URL = data.agreement_url;
        Constants.PRIVACY_URL = data.privacy_url;
        Constants.CHILDREN_URL = data.children_url;
        Constants.FLOAT_URL = data.float_url;
        Constants.KEFU_MENU_URL = data.kefu_menu_url;
        Constants.KEFU_BEAN = data.kefu;
        Constants.LOGO_RES = data.logo;
        Constants.GIFT_CODE = data.gift_code;
        Constants.GIFT_IMG_URL = data.gift_img_url;
        Constants.WX_APP_ID = data.wx_app_id;
        RealNameDialog.hintHtml = data.real_name_hint;
        IndulgeHintDialog.hintMessage = data.indulge_hint;
        BindPhoneDialog.enabled = data.bind_phone_switch == 1;
        BindPhoneDialog.reminderDays = data.bind_phone_days;
        AppUpdateDialog.showService = data.show_service == 1;
        Constants.IS_SHOW_SERVICE_DIALOG = data.show_service == 1;
        SdkState.sdkReady = true;
    }

    /**
     * A new mutable list: LoginDialog removes unknown types in place.
     */
    private static List<String> list(List<String> values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }
}
