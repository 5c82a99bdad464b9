/*
 * Shows a phone-binding dialog and runs its two steps: request a verification code, then submit
 * the phone number with that code. checkBindPrompt decides whether to open the prompt by itself,
 * using the static enabled and reminderDays settings, the cached user record and a saved
 * timestamp. showDialog builds the view and wires its buttons to sendCode, bindPhone and dismiss.
 * Those methods read the input fields and code sender that showDialog assigns, so showDialog must
 * run first. With firstBind set, binding goes through LoginApi with a caller-supplied token and
 * the user cannot close the dialog. Otherwise it goes through AccountAliasService with the stored
 * token, and on success the cached user record is marked as bound.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.SendVerifyCodeUtil;
import com.jxywl.sdk.util.ToastUtil;

import java.util.Date;

import api.AccountAliasService;
import base.CustomDialog;
import base.ResultCallback;
import base.VerifyCodeResult;
import net.ApiError;
import sdk.login.LoginApi;

/**
 * 绑定手机号码界面
 */
public class BindPhoneDialog {

    /**
     * Assigned by showDialog and read by sendCode and bindPhone, which therefore must only be
     * triggered after showDialog has run.
     */
    public EditText phoneInput;
    public EditText verifyInput;
    public CustomDialog dialog;
    /**
     * Created around the send button in showDialog; its send() is only called after the server has
     * accepted a code request.
     */
    public SendVerifyCodeUtil codeSender;
    /**
     * Taken from AwSDK.mActivity at construction; the dialog, resource ids and service calls all
     * use this activity.
     */
    public final Activity activity;
    /**
     * Minimum number of whole days since registration before checkBindPrompt opens the prompt; the
     * comparison is >=, so a value of 0 allows it on the registration day.
     */
    public static int reminderDays;
    /**
     * Master switch read first by checkBindPrompt; while false, no automatic prompt is ever shown.
     */
    public static boolean enabled;

    public BindPhoneDialog() {
        activity = AwSDK.mActivity;
    }

    /**
     * Each guard returns silently. The prompt opens only for a cached user with no bound mobile,
     * whose login type is one of the two listed, when the saved time is not today and enough days
     * have passed since registration.
     */
    public static void checkBindPrompt() {

        if (!BindPhoneDialog.enabled) {
            return;
        }

        final LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        if (userInfo == null) {
            return;
        }

        if (userInfo.is_bind_mobile == 1) {
            return;
        }

        final String type = userInfo.type;
        if (!type.equals("LOGIN_WEIXIN") && !type.equals("LOGIN_VISITOR")) {
            return;
        }

        // This timestamp is written just before the prompt opens below, so once the prompt has
        // shown, further calls on the same day return here.
        final long lastEnterGameTime = MMKVUtils.getLastEnterGameTime();
        if (Kits.isToday(new Date(lastEnterGameTime))) {
            return;
        }

        final long regTime = userInfo.new_game_user_regtime;
        // new_game_user_regtime is compared in seconds. Example: registration 3 days 5 hours ago
        // gives elapsedSeconds 277200, and integer division gives elapsedDays 3.
        long now = System.currentTimeMillis() / 1000;
        long elapsedSeconds = now - regTime;
        long elapsedDays = elapsedSeconds / 24 / 3600;
        // Example: reminderDays 3 with elapsedDays 3 opens the prompt. The time is saved before
        // showing, so a second call later the same day stops at the isToday check.
        if (elapsedDays >= BindPhoneDialog.reminderDays) {
            MMKVUtils.setLastEnterGameTime(System.currentTimeMillis());
            new BindPhoneDialog().showPrompt();
        }
    }

    public void showPrompt() {
        showDialog(false, null);
    }

    /**
     * firstBind chooses the binding API used by bindPhone and hides the ways to close the dialog.
     * token is only passed on in the firstBind path.
     */
    public void showDialog(boolean firstBind, String token) {
        // Closes any dialog this instance already holds, so calling showDialog twice does not
        // stack two windows.
        dismiss();

        MMKVUtils.saveEventData("app_show_bind_phone");
        dialog = new CustomDialog.Builder(activity, "aw_dialog_bind_phone", BindPhoneDialog.class.getName()).setWidth(320).setOnClickListener(ResourceUtil.getId(activity, "iv_close"), v -> dismiss()).setOnClickListener(ResourceUtil.getId(activity, "tv_send"), v -> sendCode(firstBind)).setOnClickListener(ResourceUtil.getId(activity, "tv_bind"), v -> bindPhone(activity, firstBind, token)).build();

        dialog.show();

        phoneInput = dialog.findViewById(ResourceUtil.getId(activity, "et_phone"));
        verifyInput = dialog.findViewById(ResourceUtil.getId(activity, "et_verify"));
        TextView tvSend = dialog.findViewById(ResourceUtil.getId(activity, "tv_send"));
        codeSender = new SendVerifyCodeUtil(tvSend);

        if (firstBind) {
            TextView tvHint = dialog.findViewById(ResourceUtil.getId(activity, "tv_hint"));
            tvHint.setText(ResourceUtil.getString("aw_first_bind_phone_hint"));

            ImageView ivClose = dialog.findViewById(ResourceUtil.getId(activity, "iv_close"));
            ivClose.setVisibility(View.INVISIBLE);

            // Returning true for Back consumes that key, so in first-bind mode the dialog can only
            // end through a successful bind. Other keys are not consumed.
            dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        }
    }

    /**
     * A number rejected by Kits.checkPhone sends no request.
     */
    public final void sendCode(final boolean firstBind) {
        String phone = phoneInput.getText().toString();
        if (Kits.checkPhone(phone)) {
            AccountAliasService.sendVerifyCode(activity, firstBind, phone, new ResultCallback<VerifyCodeResult>() {
                @Override
                public void onSuccess(VerifyCodeResult verifyCodeResult) {
                    super.onSuccess(verifyCodeResult);
                    // Called only on success, so a failed request does not put the send button
                    // through codeSender.send().
                    codeSender.send();
                    ToastUtil.toast(ResourceUtil.getString("aw_verify_is_send"));
                }

                @Override
                public void onFailure(ApiError apiError) {
                    super.onFailure(apiError);
                    // An error of type 401 closes the dialog; any other failure leaves it open so
                    // the user can retry.
                    if (apiError.getType() == 401) {
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Both inputs are checked locally before any network call. The activity parameter is only used
     * in the non-first-bind path.
     */
    public final void bindPhone(Activity activity, final boolean firstBind, String token) {
        String phone = phoneInput.getText().toString();
        String verify = verifyInput.getText().toString();

        if (!Kits.checkPhone(phone)) {
            return;
        }

        if (!Kits.checkVerifyCode(verify)) {
            return;
        }

        if (firstBind) {
            // In first-bind mode, success only closes the dialog; the cached user record is not
            // changed here and no toast is shown.
            LoginApi.bindPhone(phone, verify, token, new ResultCallback<LoginResultBean>() {
                @Override
                public void onSuccess(LoginResultBean loginResultBean) {
                    super.onSuccess(loginResultBean);
                    dismiss();
                }
            });
        } else {
            AccountAliasService.bindPhone(activity, phone, verify, MMKVUtils.getToken(), new ResultCallback<VerifyCodeResult>() {
                @Override
                public void onSuccess(VerifyCodeResult verifyCodeResult) {
                    super.onSuccess(verifyCodeResult);
                    // Marks the cached record as bound so checkBindPrompt stops prompting. If no
                    // record is cached, this step is skipped but the toast and dismiss still
                    // happen.
                    LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
                    if (userInfo != null) {
                        userInfo.is_bind_mobile = 1;
                        MMKVUtils.saveUserInfo(userInfo);
                    }
                    ToastUtil.toast(ResourceUtil.getString("aw_bind_success"));
                    dismiss();
                    // Reloads the floating ball's web view after the dialog closes, so it can
                    // reflect the new binding.
                    FloatBallHelper.get().webViewReLoad();
                }

                @Override
                public void onFailure(ApiError apiError) {
                    super.onFailure(apiError);
                    if (apiError.getType() == 401) {
                        dismiss();
                    }
                }
            });

        }
    }

    /**
     * Does nothing when no dialog has been built yet.
     */
    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
