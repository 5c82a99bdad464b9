/*
 * Shows a diagnostic dialog with the user id, channel, device identifiers, version and package
 * name, and copies them to the clipboard on request. The activity is fixed when the instance is
 * built. showDeviceInfo builds the dialog, blocks the back key, binds the seven text views and
 * appends each value to the label text already in the layout. The copy button joins whatever those
 * views hold at click time.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.util.DeviceUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import report.BuildInfo;
import base.CustomDialog;

public class DeviceInfoDialog {
    /**
     * Captured once from AwSDK.mActivity in the constructor, so a later change of that activity is
     * not seen by this instance.
     */
    public final Activity activity;

    public CustomDialog dialog;

    public TextView userIdText;
    public TextView channelText;
    public TextView imeiText;
    public TextView imei2Text;
    public TextView oaidText;
    public TextView versionText;
    public TextView packageText;

    public DeviceInfoDialog() {
        activity = AwSDK.mActivity;
    }

    public void showDeviceInfo() {
        dismissDialog();
        dialog = new CustomDialog.Builder(activity, "aw_dialog_show_hint_msg", DeviceInfoDialog.class.getName())
                .setWidth(320)
                .setOnClickListener(ResourceUtil.getId(activity, "iv_close"), v -> dismissDialog())
                .setOnClickListener(ResourceUtil.getId(activity, "tv_copy"), v -> {
                    // The copied order differs from the binding order, with oaid before imei2.
                    // Every line, including the last, ends with a newline, and rows hidden below
                    // are still copied with their label text.
                    String info = userIdText.getText().toString() + "\n"
                            + channelText.getText().toString() + "\n"
                            + imeiText.getText().toString() + "\n"
                            + oaidText.getText().toString() + "\n"
                            + imei2Text.getText().toString() + "\n"
                            + versionText.getText().toString() + "\n"
                            + packageText.getText().toString() + "\n";
                    Kits.App.copyClipboard(activity, info);
                    ToastUtil.toast(ResourceUtil.getString("aw_clipboard_is_copy"));
                })
                .build();
        dialog.show();
        // Consume the back key so it cannot close the dialog
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        // Bound after show() and after the back-key listener; since back returns true and is
        // consumed, iv_close is left to close the dialog.
        userIdText = dialog.findViewById(ResourceUtil.getId(activity, "tv_userid"));
        channelText = dialog.findViewById(ResourceUtil.getId(activity, "tv_channel_id"));
        imeiText = dialog.findViewById(ResourceUtil.getId(activity, "tv_imei"));
        imei2Text = dialog.findViewById(ResourceUtil.getId(activity, "tv_imei2"));
        oaidText = dialog.findViewById(ResourceUtil.getId(activity, "tv_oa_id"));
        versionText = dialog.findViewById(ResourceUtil.getId(activity, "tv_version_name"));
        packageText = dialog.findViewById(ResourceUtil.getId(activity, "tv_package_name"));

        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        if (userInfo != null) {
            // Appends to the layout's label: a label "UID:" plus account "abc" gives "UID:abc".
            // With no stored user, the row is hidden instead.
            userIdText.setText(userIdText.getText() + userInfo.account);
        } else {
            userIdText.setVisibility(View.GONE);
        }
        channelText.setText(channelText.getText() + BuildInfo.CHANNEL);
        imeiText.setText(imeiText.getText() + Constants.IMEI);
        // Identifier rows are hidden when empty, but their text is still set first.
        imeiText.setVisibility(Kits.Empty.check(Constants.IMEI) ? View.GONE : View.VISIBLE);
        imei2Text.setText(imei2Text.getText() + Constants.IMEI2);
        imei2Text.setVisibility(Kits.Empty.check(Constants.IMEI2) ? View.GONE : View.VISIBLE);
        oaidText.setText(oaidText.getText() + Constants.OAID);
        oaidText.setVisibility(Kits.Empty.check(Constants.OAID) ? View.GONE : View.VISIBLE);
        versionText.setText(versionText.getText() + Kits.Package.getVersionName() + "&3.0.5");
        packageText.setText(packageText.getText() + DeviceUtil.getPackageName());
    }

    /**
     * The null check covers the first call from showDeviceInfo, before any dialog exists.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
