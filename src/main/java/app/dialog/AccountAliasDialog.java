/*
 * Shows a dialog for setting an alias on the current account and sends it to the server.
 * showAliasDialog builds the dialog on AwSDK.mActivity, fills in the stored account name and binds
 * the alias input. submitAlias is wired to the alter button: it validates that input and calls
 * AccountAliasService.setAlias, and on a result it writes the alias into the cached user info,
 * reloads the float ball web view and closes the dialog. aliasInput is only set by
 * showAliasDialog, so submitAlias relies on that having run first.
 */
package app.dialog;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import api.AccountAliasService;
import base.CustomDialog;
import base.ResultCallback;
import base.VerifyCodeResult;

public class AccountAliasDialog {
    public CustomDialog dialog;
    public EditText aliasInput;

    public void showAliasDialog() {
        Activity activity = AwSDK.mActivity;
        // Closes any dialog this instance opened before, so repeated calls do not stack two
        // copies.
        dismissDialog();
        dialog = new CustomDialog.Builder(activity, "aw_dialog_set_account_alias", AccountAliasDialog.class.getName())
                .setWidth(320)
                .setOnClickListener(ResourceUtil.getId(activity, "iv_close"), v -> dismissDialog())
                .setOnClickListener(ResourceUtil.getId(activity, "tv_alter"), v -> submitAlias(activity))
                .build();
        dialog.show();
        TextView tvAccount = dialog.findViewById(ResourceUtil.getId(activity, "tv_account"));
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        // With no stored user, the account label keeps its layout text.
        if (userInfo != null) {
            tvAccount.setText(ResourceUtil.getString("aw_current_account") + "：" + userInfo.show_account);
        }
        aliasInput = dialog.findViewById(ResourceUtil.getId(activity, "et_account_alias"));
    }

    public final void submitAlias(final Activity activity) {
        String alias = aliasInput.getText().toString();
        // Input that Kits.checkAccountAlias rejects sends nothing and leaves the dialog open.
        if (Kits.checkAccountAlias(alias)) {
            AccountAliasService.setAlias(activity, alias, new ResultCallback<VerifyCodeResult>() {
                @Override
                public void onResult(VerifyCodeResult info) {
                    super.onResult(info);
                    LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
                    if (userInfo != null) {
                        // Updating show_account in the cached record keeps later readers of
                        // MMKVUtils.getUserInfo in step with the new alias.
                        userInfo.show_account = alias;
                        MMKVUtils.saveUserInfo(userInfo);
                    }
                    ToastUtil.toast(ResourceUtil.getString("aw_account_alias_set_success"));
                    FloatBallHelper.get().webViewReLoad();
                    dismissDialog();
                }
            });
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
