/*
 * Shows the username and password login dialog. showLoginDialog builds it, wires the back,
 * register, show-password and login buttons, and binds the inputs after show(). The click handlers
 * read those fields, so they only work once showLoginDialog has run. Login checks that the account
 * is non-empty and that the password passes Kits.checkPW, and returns early when
 * ClickUtils.isFastClick() reports true. It then hands the MD5 hash of the password to
 * LoginApi.login as a LOGIN_USER login.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MD5Util;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import sdk.login.LoginApi;
import base.CustomDialog;

public class AccountLoginDialog {
    public CustomDialog dialog;

    public EditText accountInput;
    public EditText passwordInput;
    public ImageView passwordToggle;
    /**
     * Starts false, matching the masked transformation that showLoginDialog sets on the password
     * field.
     */
    public boolean passwordVisible;
    public final HideReturnsTransformationMethod showPasswordMethod = HideReturnsTransformationMethod.getInstance();
    public final TransformationMethod hidePasswordMethod = PasswordTransformationMethod.getInstance();

    public void showLoginDialog(final Activity activity) {
        dismissDialog();
        // The register button opens AccountRegisterDialog on top; this dialog is not dismissed.
        dialog = new CustomDialog.Builder(activity, "aw_dialog_account_login", AccountLoginDialog.class.getName())
                .setWidth(320)
                .setOnClickListener(ResourceUtil.getId(activity, "iv_back"), v -> dismissDialog())
                .setOnClickListener(ResourceUtil.getId(activity, "tv_register"), v -> new AccountRegisterDialog().showRegisterDialog(activity))
                .setOnClickListener(ResourceUtil.getId(activity, "iv_show"), v -> {
                    passwordVisible = !passwordVisible;
                    passwordInput.setTransformationMethod(passwordVisible ? showPasswordMethod : hidePasswordMethod);
                    // Moves the cursor back to the end of the text after the transformation swap.
                    passwordInput.setSelection(passwordInput.getText().length());
                    passwordToggle.setImageResource(ResourceUtil.getDrawableId(activity, passwordVisible ? "aw_icon_pw_show" : "aw_icon_pw_hint"));
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_login"), v -> {
                    String account = accountInput.getText().toString();
                    String password = passwordInput.getText().toString();
                    if (Kits.Empty.check(account)) {
                        ToastUtil.toast(ResourceUtil.getString("aw_please_input_account"));
                        return;
                    }
                    // A password failing Kits.checkPW stops here without sending anything.
                    if (Kits.checkPW(password)) {
                        if (ClickUtils.isFastClick()) {
                            LogTool.e("登录防爆点击");
                            return;
                        }
                        // The raw password never reaches LoginApi; it receives the result of
                        // md5Encode, with null for the two middle arguments.
                        LoginApi.login(account, MD5Util.md5Encode(password), null, null, "LOGIN_USER");
                    }
                })
                .build();
        dialog.show();

        accountInput = dialog.findViewById(ResourceUtil.getId(activity, "et_account"));
        passwordInput = dialog.findViewById(ResourceUtil.getId(activity, "et_pw"));
        passwordToggle = dialog.findViewById(ResourceUtil.getId(activity, "iv_show"));
        passwordInput.setTransformationMethod(hidePasswordMethod);
    }

    /**
     * The null check covers calls made before any dialog exists, such as the first one at the
     * start of showLoginDialog.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
