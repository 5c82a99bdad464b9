/*
 * Builds and shows a change-password dialog with three masked password fields, each paired with an
 * eye icon that toggles masking, plus a link to the forgot-password dialog and a submit button.
 * showDialog builds the dialog, shows it, and then looks up the icons and fields that the click
 * handlers later read. Each eye icon flips its own boolean flag and passes it to
 * togglePasswordVisibility. submitNewPassword validates the three inputs and checks that the new
 * and repeated passwords match. It then calls AccountAliasService.alterPassword, and on success it
 * stores the returned user data and closes the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import api.AccountAliasService;
import base.CustomDialog;
import base.ResultCallback;

public class AlterPasswordDialog {
    public CustomDialog dialog;
    public final Activity activity;
    public ImageView oldShowIcon;
    public ImageView newShowIcon;
    public ImageView againShowIcon;
    public EditText oldPwField;
    public EditText newPwField;
    public EditText againPwField;
    public boolean oldShown;
    public boolean newShown;
    public boolean againShown;

    public final HideReturnsTransformationMethod showPasswordMethod = HideReturnsTransformationMethod.getInstance();
    public final TransformationMethod hidePasswordMethod = PasswordTransformationMethod.getInstance();

    /**
     * The activity is read once from AwSDK.mActivity at construction and kept for this instance's
     * lifetime.
     */
    public AlterPasswordDialog() {
        activity = AwSDK.mActivity;
    }

    public void showDialog() {
        // Closes any dialog this instance already built, so a second call does not leave the old
        // one on screen with no reference to it.
        dismissDialog();
        dialog = new CustomDialog.Builder(activity, "aw_dialog_alter_pw", AlterPasswordDialog.class.getName())
                .setWidth(320)
                .setOnClickListener(ResourceUtil.getId(activity, "iv_close"), (view) -> dismissDialog())
                .setOnClickListener(ResourceUtil.getId(activity, "iv_old_show"), (view) -> {
                    oldShown = !oldShown;
                    togglePasswordVisibility(oldPwField, oldShown, oldShowIcon);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "iv_new_show"), (view) -> {
                    newShown = !newShown;
                    togglePasswordVisibility(newPwField, newShown, newShowIcon);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "iv_again_show"), (view) -> {
                    againShown = !againShown;
                    togglePasswordVisibility(againPwField, againShown, againShowIcon);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_forget_pw"), (view) -> {
                    ForgetPasswordDialog.show();
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_alter"), (view) -> {
                    submitNewPassword();
                })
                .build();
        dialog.show();
        // Views are looked up from the built dialog after show(); the click handlers use these
        // fields, so they are only valid once this method has finished.
        oldShowIcon = dialog.findViewById(ResourceUtil.getId(activity, "iv_old_show"));
        newShowIcon = dialog.findViewById(ResourceUtil.getId(activity, "iv_new_show"));
        againShowIcon = dialog.findViewById(ResourceUtil.getId(activity, "iv_again_show"));

        oldPwField = dialog.findViewById(ResourceUtil.getId(activity, "et_old_pw"));
        newPwField = dialog.findViewById(ResourceUtil.getId(activity, "et_new_pw"));
        againPwField = dialog.findViewById(ResourceUtil.getId(activity, "et_again_pw"));
        // All three fields start masked whatever the shown flags hold, because the flags are not
        // reset here.
        oldPwField.setTransformationMethod(hidePasswordMethod);
        newPwField.setTransformationMethod(hidePasswordMethod);
        againPwField.setTransformationMethod(hidePasswordMethod);
    }

    /**
     * Switches the field between plain and masked text, then moves the cursor back to the end of
     * the text; the icon drawable is chosen by name to match the new state.
     */
    public final void togglePasswordVisibility(EditText target, boolean show, ImageView icon) {
        if (target != null) {
            target.setTransformationMethod(show ? showPasswordMethod : hidePasswordMethod);
            target.setSelection(target.getText().length());
        }
        if (icon != null) {
            icon.setImageResource(ResourceUtil.getDrawableId(activity, show ? "aw_icon_pw_show" : "aw_icon_pw_hint"));
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void submitNewPassword() {
        String oldPw = oldPwField.getText().toString();
        String newPw = newPwField.getText().toString();
        String againPw = againPwField.getText().toString();
        // If any of the three inputs fails Kits.checkPW, this method does nothing more.
        if (Kits.checkPW(oldPw) &&
                Kits.checkPW(newPw) &&
                Kits.checkPW(againPw)) {
            // The new and repeated passwords must be equal; for example "abc123" and "abc124" only
            // show the mismatch toast and send no request.
            if (!newPw.equals(againPw)) {
                ToastUtil.toast(ResourceUtil.getString("aw_pw_disagree_hint"));
            } else {
                // The repeated password is sent along with the old and new ones.
                AccountAliasService.alterPassword(activity, oldPw, newPw, againPw, new ResultCallback<LoginResultBean>() {
                    @Override
                    public void onSuccess(LoginResultBean response) {
                        super.onSuccess(response);
                        // The account data in the response is saved before the success toast, and
                        // only then is the dialog closed.
                        MMKVUtils.saveUserInfo(response.data);
                        ToastUtil.toast(ResourceUtil.getString("aw_alter_pw_success"));
                        dismissDialog();
                    }
                });
            }
        }
    }
}
