/*
 * Builds and shows a reset-password dialog for the stored user, always on the main looper via
 * show(). initDialog reads the saved user info and uses its bind flag to either ask for a phone
 * number or display the stored one. It also wires the click listeners to sendVerifyCode,
 * submitNewPassword and the two visibility toggles. The view fields and flags it fills are shared
 * with those listeners, so initDialog must finish before any of them can run. A successful reset
 * saves the returned user data, closes this dialog and the change-password dialog, and reloads the
 * float-ball web view.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.CustomDialog;
import base.ResultCallback;
import base.VerifyCodeResult;
import navigation.ActivityNavigator;
import api.AccountAliasService;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.SendVerifyCodeUtil;
import com.jxywl.sdk.util.ToastUtil;

/**
 * 忘记密码
 */
public class ForgetPasswordDialog {
    /**
     * Assigned only once initDialog gets past its user-info check; stays null if that check
     * returns early.
     */
    public CustomDialog dialog;
    public final Activity activity = AwSDK.mActivity;
    public final HideReturnsTransformationMethod hideReturnsTransformation = HideReturnsTransformationMethod.getInstance();
    public final TransformationMethod passwordTransformation = PasswordTransformationMethod.getInstance();
    public EditText phoneEdit, verifyCodeEdit, newPasswordEdit, againPasswordEdit;
    public ImageView newPasswordToggleIcon, againPasswordToggleIcon;
    /**
     * bindMobile comes from the saved user info. The two visibility flags start false, matching
     * the masked state set in initDialog, and each is flipped before its toggle runs.
     */
    public boolean bindMobile, newPasswordVisible, againPasswordVisible;
    public SendVerifyCodeUtil verifyCodeSender;

    public static void show() {
        // Construction and the whole build run inside the posted task, so the dialog is created on
        // the main looper whatever thread calls show().
        MainLooper.getInstance().post(() -> new ForgetPasswordDialog().initDialog());
    }

    public final void initDialog() {
        dismissDialog(false);
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        // Nothing is shown when no user info is saved or Kits.Empty.check flags is_bind_mobile.
        if (userInfo == null || Kits.Empty.check(userInfo.is_bind_mobile)) {
            return;
        }
        // Only the value 1 counts as bound; any other value shows the phone input and hint instead
        // of the stored number.
        bindMobile = userInfo.is_bind_mobile==1;
        dialog = new CustomDialog.Builder(activity, "aw_dialog_forget_pw", ForgetPasswordDialog.class.getName())
                .setWidth(320)
                .setOnClickListener(ResourceUtil.getId(activity, "iv_back"), view -> dismissDialog(false))
                .setOnClickListener(ResourceUtil.getId(activity, "iv_new_show"), view -> {
                    // The flag is flipped first so togglePasswordVisibility receives the new
                    // state: false becomes true, which unmasks the text and swaps in the show
                    // icon.
                    newPasswordVisible = !newPasswordVisible;
                    togglePasswordVisibility(newPasswordEdit, newPasswordVisible, newPasswordToggleIcon);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "iv_again_show"), view -> {
                    againPasswordVisible = !againPasswordVisible;
                    togglePasswordVisibility(againPasswordEdit, againPasswordVisible, againPasswordToggleIcon);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_send"), view -> sendVerifyCode())
                .setOnClickListener(ResourceUtil.getId(activity, "tv_alter"), view -> submitNewPassword())
                .build();
        dialog.show();

        // Views are looked up after show(). The listeners above read these fields only when
        // clicked, and by then the fields are filled.
        newPasswordToggleIcon = dialog.findViewById(ResourceUtil.getId(activity, "iv_new_show"));
        againPasswordToggleIcon = dialog.findViewById(ResourceUtil.getId(activity, "iv_again_show"));

        newPasswordEdit = dialog.findViewById(ResourceUtil.getId(activity, "et_new_pw"));
        againPasswordEdit = dialog.findViewById(ResourceUtil.getId(activity, "et_again_pw"));
        // Both password fields start masked to agree with newPasswordVisible and
        // againPasswordVisible being false.
        newPasswordEdit.setTransformationMethod(passwordTransformation);
        againPasswordEdit.setTransformationMethod(passwordTransformation);

        phoneEdit = dialog.findViewById(ResourceUtil.getId(activity, "et_phone"));
        verifyCodeEdit = dialog.findViewById(ResourceUtil.getId(activity, "et_verify"));
        TextView tv_hint = dialog.findViewById(ResourceUtil.getId(activity, "tv_hint"));
        LinearLayout ll_my_phone = dialog.findViewById(ResourceUtil.getId(activity, "ll_my_phone"));
        TextView tv_my_phone = dialog.findViewById(ResourceUtil.getId(activity, "tv_my_phone"));
        // When bound, the hint and phone edit disappear and the stored mobile row is displayed;
        // when not bound, the reverse.
        tv_hint.setVisibility(bindMobile?View.GONE:View.VISIBLE);
        ll_my_phone.setVisibility(bindMobile?View.VISIBLE:View.GONE);
        tv_my_phone.setText(userInfo.mobile);
        phoneEdit.setVisibility(bindMobile?View.GONE:View.VISIBLE);

        TextView sendView = dialog.findViewById(ResourceUtil.getId(activity, "tv_send"));
        // The sender wraps the send button; its send() is called only after the service reports
        // the code was sent.
        verifyCodeSender = new SendVerifyCodeUtil(sendView);
    }

    //发送验证码
    public final void sendVerifyCode() {
        String phone = phoneEdit.getText().toString();
        // The phone text is read even when its field is hidden. bindMobile travels with it to the
        // service, and the "forgetPwd" tag marks what the code is for.
        AccountAliasService.sendVerifyCode(activity, bindMobile, phone,  "forgetPwd", new ResultCallback<VerifyCodeResult>() {
            @Override
            public void onSuccess(VerifyCodeResult result) {
                super.onSuccess(result);
                verifyCodeSender.send();
                ToastUtil.toast(ResourceUtil.getString("aw_verify_is_send"));
            }
        });
    }

    public final void togglePasswordVisibility(EditText editText, boolean isVisible, ImageView toggleIcon) {
        if (editText != null) {
            // Visible uses HideReturnsTransformationMethod for plain text, otherwise the password
            // mask. Changing the transformation can move the caret, hence the setSelection that
            // follows.
            editText.setTransformationMethod(isVisible ? hideReturnsTransformation : passwordTransformation);
            editText.setSelection(editText.getText().length()); // Move the cursor to the end of the text
        }
        if (toggleIcon != null) {
            // The icon follows the new state: the show icon when visible, the hint icon when
            // masked.
            int iconResource = isVisible ? ResourceUtil.getDrawableId(activity, "aw_icon_pw_show") : ResourceUtil.getDrawableId(activity, "aw_icon_pw_hint");
            toggleIcon.setImageResource(iconResource);
        }
    }

    //提交新密码
    public final void submitNewPassword() {
        String phone = phoneEdit.getText().toString();
        String verifyCode = verifyCodeEdit.getText().toString();
        String newPassword = newPasswordEdit.getText().toString();
        String againPassword = againPasswordEdit.getText().toString();
        // Checks run in order, and any failure stops before a request is made: first the verify
        // code, then both passwords, then equality.
        if (!Kits.checkVerifyCode(verifyCode)) return;
        if (!Kits.checkPW(newPassword) || !Kits.checkPW(againPassword)) {
            return;
        }
        // Compared only after both pass Kits.checkPW; a mismatch shows a toast and sends nothing.
        if (!newPassword.equals(againPassword)) {
            ToastUtil.toast(ResourceUtil.getString("aw_pw_disagree_hint"));
            return;
        }
        // againPassword is sent; at this point it equals newPassword.
        AccountAliasService.resetPassword(activity, bindMobile, phone, againPassword, verifyCode, new ResultCallback<LoginResultBean>() {
            @Override
            public void onSuccess(LoginResultBean result) {
                super.onSuccess(result);
                //更新旧密码
                MMKVUtils.saveUserInfo(result.data);
                ToastUtil.toast(ResourceUtil.getString("aw_alter_pw_success"));
                // Passing true also closes any open AlterPasswordDialog through ActivityNavigator
                // before this dialog is dismissed.
                dismissDialog(true);
                //刷新用户中心
                FloatBallHelper.get().webViewReLoad();
            }
        });

    }

    /**
     * When closeAlterPassword is true, the change-password dialog is closed as well; a null dialog
     * is skipped.
     */
    public final void dismissDialog(boolean closeAlterPassword) {
        if (closeAlterPassword)
            ActivityNavigator.close(AlterPasswordDialog.class.getName());
        if (dialog != null)
            dialog.dismiss();
    }
}
