/*
 * Runs the real-name verification flow. Every entry point posts checkAndSubmit to the main looper
 * on a new instance. checkAndSubmit checks that the SDK is ready, that a user is logged in and
 * that the user is not already certified. It then either hands off to the host's listener or
 * fetches a config that decides whether a bonus is offered. showAuthDialog stores the pending
 * payment and bonus settings in static fields, defers display while the SDK is paused or
 * switching, and uses dialogShowing so only one dialog is shown at a time. verifyName checks the
 * inputs, submits them and, on success, saves the result and resumes any pending payment.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.AuthNameBean;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.bean.PayHandData;
import com.jxywl.sdk.bean.RedWhiteConfigBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.ContextUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import api.AccountAliasService;
import base.CustomDialog;
import base.ResultCallback;
import net.ApiError;
import sdk.login.AuthResultHandler;
import sdk.login.LoginManager;
import text.TextWatcherAdapter;

/**
 * 防沉迷实名认证界面
 */
public class RealNameDialog {
    public CustomDialog dialog;
    /**
     * Values read from the inputs by verifyName; name holds the separator-normalized form once the
     * empty check has passed.
     */
    public String name;
    public String idCard;
    /**
     * 是否隐藏切换账号按钮
     */
    public static volatile boolean hideSwitchAccount = false;
    public EditText nameInput;
    public EditText idCardInput;
    /**
     * Show the pass or error drawable as each field is edited, and are hidden while the field is
     * empty.
     */
    public ImageView nameHintIcon, idCardHintIcon;
    /**
     * 通过图标
     */
    public Drawable passIcon;
    /**
     * 错误图标
     */
    public Drawable errorIcon;

    /**
     * Rendered into the message view through Html.fromHtml each time the dialog is built.
     */
    public static String hintHtml;
    /**
     * These are static so the certification button, which reads them when clicked, sees the values
     * stored by the latest showAuthDialog call.
     */
    public static PayHandData pendingPayData;
    public static boolean isBonus;
    public static String bonusMsg;
    public static volatile boolean dialogShowing;
    /**
     * Set when showAuthDialog defers display because the SDK is paused or switching, and cleared
     * once display actually begins.
     */
    public static volatile boolean pendingShow;

    /**
     * Does nothing while dialogShowing is set; otherwise opens the flow with no pending
     * payment.
     */
    public static void showIfAllowed() {
        if (dialogShowing) {
            return;
        }
        showOnMainThread(false, null);
    }

    public static void showOnMainThread(boolean fromPay, PayHandData payHandData) {
        // Each request builds a fresh instance on the main looper, since it may create views.
        MainLooper.getInstance().post(() -> new RealNameDialog().checkAndSubmit(fromPay, payHandData));
    }

    public final void checkAndSubmit(boolean fromPay, PayHandData payHandData) {
        if (!SdkState.sdkReady) {
            ToastUtil.toast(ResourceUtil.getString("aw_please_wait_sdk_init"));
            return;
        }

        // A true result stops the flow here.
        if (LoginManager.requireLogin()) {
            return;
        }
        dismiss();

        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        // is_cert "1" means already verified, so only a toast is shown. With no cached user, the
        // flow continues.
        if (userInfo != null && userInfo.is_cert.equals("1")) {
            ToastUtil.toast(ResourceUtil.getString("aw_is_real_name"));
            return;

        }

        // When the host registered showAuthNameListener, the SDK dialog is never built, and the
        // host receives (true, fromPay).
        if (AwSDK.showAuthNameListener != null) {
            AwSDK.showAuthNameListener.showAuthName(true, fromPay);
        } else {

            AccountAliasService.getRedWhiteConfig(new ResultCallback<RedWhiteConfigBean>() {
                @Override
                public void onSuccess(RedWhiteConfigBean redWhiteConfigBean) {
                    // The bonus variant is used only when the config reports name_auth_repacket 1;
                    // a missing body or a failed request shows the plain variant.
                    if (redWhiteConfigBean != null && redWhiteConfigBean.data != null && redWhiteConfigBean.data.name_auth_repacket == 1) {
                        showAuthDialog(payHandData, true, redWhiteConfigBean.data.name_auth_repacket_msg, true);
                    } else {
                        showAuthDialog(payHandData, false, "", true);
                    }

                }

                @Override
                public void onFailure(ApiError apiError) {
                    showAuthDialog(payHandData, false, "", true);
                }
            });
        }
    }

    /**
     * Every call in this class passes isCertificationSubmit true, so the static payment and bonus
     * fields are always replaced before the checks below.
     */
    public void showAuthDialog(PayHandData payHandData, boolean isBonus, String bonusMsg, boolean isCertificationSubmit) {
        MMKVUtils.saveEventData("app_realname_open");
        if (isCertificationSubmit) {
            RealNameDialog.pendingPayData = payHandData;
            RealNameDialog.isBonus = isBonus;
            RealNameDialog.bonusMsg = bonusMsg;
        }

        // The statics are already stored when display is deferred, so a later show still has the
        // pending payment and bonus settings.
        if (SdkState.paused) {
            pendingShow = true;
            return;
        }

        if (SdkState.switching) {
            pendingShow = true;
            return;
        }

        // Stops a second dialog from stacking; the flag is cleared by the dismiss listener set
        // below, or when there is no activity to show on.
        if (dialogShowing) {
            LogTool.e("正在显示实名弹窗");
            return;
        }

        // Set before the activity check so a concurrent call cannot pass the guard above; it is
        // reset when there is no live activity.
        dialogShowing = true;
        pendingShow = false;

        Activity mActivity = AwSDK.mActivity;

        if (ContextUtil.isDestroy(mActivity)) {
            dialogShowing = false;
            return;
        }

        // The certification button reads the static pendingPayData and isBonus when clicked.
        // Switching account opens the retain-gift dialog when both gift settings are non-empty;
        // otherwise it logs the event, closes and logs out.
        dialog = new CustomDialog.Builder(mActivity, "aw_dialog_auth_name", RealNameDialog.class.getName()).setWidth(320).setOnClickListener(ResourceUtil.getId(mActivity, "tv_certification"), v -> verifyName(pendingPayData, RealNameDialog.isBonus)).setOnClickListener(ResourceUtil.getId(mActivity, "tv_switch_account"), v -> {
            if (!Kits.Empty.check(Constants.GIFT_CODE) && !Kits.Empty.check(Constants.GIFT_IMG_URL)) {
                RetainGiftDialog.showRetainGiftDialog();
            } else {
                MMKVUtils.saveEventData("app_realname_switch");
                dismiss();
                LoginManager.logOut(3);
            }
        }).build();


        dialog.show();

        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        // Covers every way the dialog can close, so the guard in showAuthDialog reopens for the
        // next request.
        dialog.setOnDismissListener(dialog -> dialogShowing = false);

        passIcon = ContextCompat.getDrawable(mActivity, ResourceUtil.getDrawableId(mActivity, "aw_icon_pass"));
        errorIcon = ContextCompat.getDrawable(mActivity, ResourceUtil.getDrawableId(mActivity, "aw_icon_error"));

        TextView tvMsg = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_msg"));
        tvMsg.setText(Html.fromHtml(hintHtml));

        nameInput = dialog.findViewById(ResourceUtil.getId(mActivity, "et_name"));
        nameHintIcon = dialog.findViewById(ResourceUtil.getId(mActivity, "iv_name_hint"));
        nameInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = s.toString();
                if (Kits.Empty.check(name)) {
                    nameHintIcon.setVisibility(View.GONE);
                    return;
                }
                // 将【"."，"。"，"•"】替换为中文的符号【"·"】
                name = name.replace("•", "·").replace(".", "·").replace("。", "·");
                nameHintIcon.setVisibility(View.VISIBLE);
                nameHintIcon.setImageDrawable(Kits.checkName(name) ? passIcon : errorIcon);
            }
        });

        idCardInput = dialog.findViewById(ResourceUtil.getId(mActivity, "et_idcard"));
        idCardHintIcon = dialog.findViewById(ResourceUtil.getId(mActivity, "iv_idcard_hint"));
        idCardInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String idCard = s.toString();
                if (Kits.Empty.check(idCard)) {
                    idCardHintIcon.setVisibility(View.GONE);
                    return;
                }
                idCardHintIcon.setVisibility(View.VISIBLE);
                // The live check passes false to checkIdCard, while submission passes true.
                idCardHintIcon.setImageDrawable(Kits.checkIdCard(idCard, false) ? passIcon : errorIcon);
            }
        });

        TextView tvBonus = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_auth_bonus"));
        tvBonus.setText(RealNameDialog.bonusMsg);
        // The bonus line shows only when isBonus is set and the message is non-empty.
        tvBonus.setVisibility(RealNameDialog.isBonus ? View.VISIBLE : View.GONE);
        if (Kits.Empty.check(RealNameDialog.bonusMsg)) {
            tvBonus.setVisibility(View.GONE);
        }
        TextView tvCertification = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_certification"));
        tvCertification.setText(ResourceUtil.getString(RealNameDialog.isBonus ? "aw_get_bonus" : "aw_promptly_auth"));

        if (hideSwitchAccount) {
            TextView tvSwitchAccount = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_switch_account"));
            tvSwitchAccount.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in order: both empty, name empty, name invalid, then ID invalid, each stopping
     * the submit. When both fields are empty, the toast differs for the bonus variant.
     */
    public final void verifyName(PayHandData payHandData, boolean isBonus) {
        if (ClickUtils.isFastClick()) {
            return;
        }

        name = nameInput.getText().toString();
        idCard = idCardInput.getText().toString();

        if (Kits.Empty.check(name) && Kits.Empty.check(idCard)) {
            if (isBonus) {
                ToastUtil.toast(ResourceUtil.getString("aw_real_hint_white_user"));
            } else {
                ToastUtil.toast(ResourceUtil.getString("aw_please_input_idcard_and_name"));
            }
            return;
        }

        if (Kits.Empty.check(name)) {
            ToastUtil.toast(ResourceUtil.getString("aw_please_input_name"));
            return;
        }

        // 将【"."，"。"，"•"】替换成中文“·”
        name = name.replace("•", "·").replace(".", "·").replace("。", "·");
        if (!Kits.checkName(name)) {
            ToastUtil.toast(ResourceUtil.getString("aw_please_input_name"));
            return;
        }

        // A rejected ID returns without a toast from this method.
        if (!Kits.checkIdCard(idCard, true)) {
            return;
        }

        MMKVUtils.saveEventData("app_realname_start");
        AccountAliasService.authName(AwSDK.mActivity, name, idCard, new ResultCallback<AuthNameBean>() {
            @Override
            public void onSuccess(AuthNameBean data) {
                super.onSuccess(data);
                // The dialog closes on any successful response, even one that checkLimit then
                // stops.
                dismiss();
                if (data != null) {
                    AuthNameBean.DataBean body = data.data;
                    if (body != null) {
                        // When checkLimit returns true, the result is not saved and no pending
                        // payment resumes.
                        if (AuthResultHandler.checkLimit(body.is_adult, body.left_play_time, body.msg, false)) {
                            return;
                        }
                        AuthResultHandler.saveAuthResult(body.is_adult, body.sex, body.age, body.birth_date, body.left_play_time, body.msg);
                        FloatBallHelper.get().webViewReLoad();
                        ToastUtil.toast(ResourceUtil.getString("aw_auth_success"));
                        // Resumes the payment that triggered verification, with its original pay
                        // type; it is skipped when no payment is pending.
                        if (payHandData != null) {
                            PayData payData = payHandData.payData;
                            if (payData != null) {
                                AccountAliasService.pay(payHandData.payType, payData);
                            }
                        }
                    }
                }
            }
        });
    }

    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
