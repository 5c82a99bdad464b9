/*
 * Shows a phone login dialog where the user signs in either with a texted verification code or
 * with a password, and a pair of tab buttons switches between the two panels. showDialog builds
 * the dialog and wires its click handlers, then looks up the views those handlers read, so the
 * view fields are usable only after showDialog has run. The selected state of verifyModeButton is
 * the one switch the login handler checks to choose which credential to read and which login type
 * string to send. sendVerifyCode requests a code and, on success, triggers codeSender.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MD5Util;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.SendVerifyCodeUtil;
import com.jxywl.sdk.util.ToastUtil;
import api.AccountAliasService;
import sdk.login.LoginApi;
import base.CustomDialog;
import base.ResultCallback;
import base.VerifyCodeResult;

public class PhoneLoginDialog {

    /**
     * Set by showDialog and reused by dismissDialog, which closes the previous dialog before a new
     * one is built.
     */
    public CustomDialog dialog;
    public EditText phoneInput;
    public EditText verifyCodeInput;
    public SendVerifyCodeUtil codeSender;
    public ImageView passwordToggle;
    public EditText passwordInput;
    public Button verifyModeButton;
    public Button passwordModeButton;
    public RelativeLayout verifyLayout;
    public RelativeLayout passwordLayout;
    /**
     * Tracks whether the password is shown as plain text; the iv_show handler flips it and each
     * new dialog resets it to false.
     */
    public boolean passwordVisible;
    /**
     * Both transformation methods come from getInstance singletons, so toggling only swaps between
     * two shared objects.
     */
    public final HideReturnsTransformationMethod showPasswordMethod = HideReturnsTransformationMethod.getInstance();
    public final TransformationMethod hidePasswordMethod = PasswordTransformationMethod.getInstance();

    public void showDialog(Activity activity) {
        // 防止重复显示
        dismissDialog();

        // Handlers are registered before the views are looked up. The lambdas read the fields when
        // clicked, not when created, so the lookups that follow show() are in place by the first
        // click.
        dialog = new CustomDialog.Builder(activity
                , "aw_dialog_phone_login"
                , PhoneLoginDialog.class.getName())
                .setHeight(320)
                .setOnClickListener(ResourceUtil.getId(activity, "iv_back"), v -> dismissDialog())
                .setOnClickListener(ResourceUtil.getId(activity, "tv_send"), v -> sendVerifyCode(activity))
                .setOnClickListener(ResourceUtil.getId(activity, "tv_login"), v -> {
                    // Both modes need a valid phone number; if Kits.checkPhone rejects it, the
                    // click does nothing further.
                    String phone = phoneInput.getText().toString();
                    if (!Kits.checkPhone(phone)) return;
                    String code;
                    String pwd;

                    // The code tab's selected state, set by switchLoginMode, picks the path. Code
                    // mode sends the raw code and no password; password mode sends an MD5 hash of
                    // the password and no code.
                    if (verifyModeButton.isSelected()) {
                        code = verifyCodeInput.getText().toString();
                        if (!Kits.checkVerifyCode(code)) return;
                        // The fast-click check runs only after validation passes, so rejected
                        // input returns before the check is consulted.
                        if (ClickUtils.isFastClick()) {
                            LogTool.e("登录防爆点击");
                            return;
                        }
                        LoginApi.login(null, null, phone, code, "LOGIN_PHONE");
                    } else {
                        pwd = passwordInput.getText().toString();
                        if (!Kits.checkPW(pwd)) return;
                        if (ClickUtils.isFastClick()) {
                            LogTool.e("登录防爆点击");
                            return;
                        }
                        LoginApi.login(null, MD5Util.md5Encode(pwd), phone, null, "LOGIN_PHONE_PWD");
                    }
                })
                .setOnClickListener(ResourceUtil.getId(activity, "bt_verify_login"), v -> {
                    // Clicking the tab that is already active returns early instead of re-applying
                    // the same colors and visibility.
                    if (verifyModeButton.isSelected())
                        return;
                    switchLoginMode(activity, true, "aw_theme_color", false, "aw_color_5d5d5d", View.VISIBLE, View.GONE);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "bt_pd_login"), v -> {
                    if (passwordModeButton.isSelected())
                        return;
                    switchLoginMode(activity, false, "aw_color_5d5d5d", true, "aw_theme_color", View.GONE, View.VISIBLE);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "iv_show"), v -> {
                    // Flips the flag and swaps the transformation method. It then puts the caret
                    // after the last character and switches the eye icon to match.
                    passwordVisible = !passwordVisible;
                    passwordInput.setTransformationMethod(passwordVisible ? showPasswordMethod : hidePasswordMethod);
                    passwordInput.setSelection(passwordInput.getText().length());
                    passwordToggle.setImageResource(ResourceUtil.getDrawableId(activity, passwordVisible ?
                            "aw_icon_pw_show" : "aw_icon_pw_hint"));
                })
                .build();
        dialog.show();

        phoneInput = dialog.findViewById(ResourceUtil.getId(activity, "et_phone"));
        verifyCodeInput = dialog.findViewById(ResourceUtil.getId(activity, "et_verify"));
        TextView sendCodeText = dialog.findViewById(ResourceUtil.getId(activity, "tv_send"));
        codeSender = new SendVerifyCodeUtil(sendCodeText);

        passwordToggle = dialog.findViewById(ResourceUtil.getId(activity, "iv_show"));

        passwordInput = dialog.findViewById(ResourceUtil.getId(activity, "et_pw"));
        // Each new dialog starts with the password masked and the flag cleared, so the flag and
        // the display agree.
        passwordInput.setTransformationMethod(hidePasswordMethod);
        passwordVisible = false;

        verifyModeButton = dialog.findViewById(ResourceUtil.getId(activity, "bt_verify_login"));
        passwordModeButton = dialog.findViewById(ResourceUtil.getId(activity, "bt_pd_login"));

        verifyLayout = dialog.findViewById(ResourceUtil.getId(activity, "rl_verify_layout"));
        passwordLayout = dialog.findViewById(ResourceUtil.getId(activity, "rl_pw_layout"));

        // Verification-code mode is the default: its tab is selected and in the theme color, and
        // only the code panel is visible.
        switchLoginMode(activity, true, "aw_theme_color", false, "aw_color_5d5d5d", View.VISIBLE, View.GONE);
    }

    /**
     * Sets both buttons and both layouts together so exactly one mode appears active.
     */
    public void switchLoginMode(Activity activity, boolean verifyMode, String verifyModeColor, boolean passwordMode, String passwordModeColor, int verifyModeVisibility, int passwordVisibility) {
        // Nothing here checks that verifyMode and passwordMode differ, so callers pass opposite
        // pairs. The login handler reads only verifyModeButton's selection, so that button alone
        // decides the login path.
        verifyModeButton.setSelected(verifyMode);
        verifyModeButton.setTextColor(ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, verifyModeColor)));
        passwordModeButton.setSelected(passwordMode);
        passwordModeButton.setTextColor(ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, passwordModeColor)));
        verifyLayout.setVisibility(verifyModeVisibility);
        passwordLayout.setVisibility(passwordVisibility);
    }

    public final void sendVerifyCode(Activity activity) {
        // 发送验证码
        String phone = phoneInput.getText().toString();
        // An invalid number sends no request; a valid one is sent with the scene string "login".
        if (Kits.checkPhone(phone)) {
            AccountAliasService.sendVerifyCode(activity, phone, "login", new ResultCallback<VerifyCodeResult>() {
                @Override
                public void onSuccess(VerifyCodeResult result) {
                    // On success, codeSender acts on the tv_send text view it was built around,
                    // and a toast reports that the code was sent.
                    super.onSuccess(result);
                    codeSender.send();
                    ToastUtil.toast(ResourceUtil.getString("aw_verify_is_send"));
                }
            });
        }
    }

    public final void dismissDialog() {
        // The null check covers a call made before any dialog exists.
        if (dialog != null)
            dialog.dismiss();
    }
}
