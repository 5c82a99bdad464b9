/*
 * Shows a modal network-failure hint whose retry button closes it only once a connection is
 * detected again; otherwise the button shows a failure toast and the hint stays open. The dialog
 * lives in one static field shared by every instance. Because of that, show does nothing while a
 * hint is already visible, and dismissHint can close a hint that showHint opened from a different
 * instance.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import base.CustomDialog;

public class NetworkHintDialog {
    public final Activity activity;
    /**
     * Shared across instances; show writes it and dismiss reads it, so it always refers to the
     * most recently built dialog.
     */
    public volatile static CustomDialog dialog;
    /**
     * Built once when the class loads, with whatever AwSDK.mActivity was at that moment; only
     * dismissHint uses it, since the dialog is static. showHint builds on the current activity.
     */
    public static final NetworkHintDialog instance = new NetworkHintDialog();

    public NetworkHintDialog() {
        activity = AwSDK.mActivity;
    }

    public static void showHint() {
        new NetworkHintDialog().show();
    }

    public static void dismissHint() {
        instance.dismiss();
    }

    public final void show() {
        if (dialog != null && dialog.isShowing()) {
            // 已经显示，直接返回
            return;
        }
        dialog = new CustomDialog.Builder(activity, "aw_dialog_network_hint", NetworkHintDialog.class.getName())
                .setWidth(320)                // dialog宽度
                .setOnClickListener(ResourceUtil.getId(activity, "tv_regain"), v -> {
                    // Ignores rapid repeated taps before the network check runs.
                    if (ClickUtils.isFastClick()) return;
                    if (!Kits.isNetConnected(activity)) {   // 无网络时点击
                        ToastUtil.toast(ResourceUtil.getString("aw_net_fail_hint"));
                        return;
                    }
                    dismiss();
                })
                .build();
        dialog.show();
        // Returning true for the back key consumes it, so back never closes the hint.
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_BACK);

        // 设置logo
        ImageView icLogo = dialog.findViewById(ResourceUtil.getId(activity, "iv_logo"));
        // With no logo resource configured, the logo view is hidden instead of loaded.
        if (Kits.Empty.check(Constants.LOGO_RES)) icLogo.setVisibility(View.GONE);
        else icLogo.setImageDrawable(ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, Constants.LOGO_RES)));
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

}
