/*
 * Shows a blocking hint message on the main thread, with buttons to switch account or quit. Its
 * state is static and shared across instances: the last dialog, the message, and the showing and
 * pending flags. show() stores the message and posts showDialog. showDialog either defers while
 * the update dialog is up, hands off to an external listener, or builds its own dialog.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import base.CustomDialog;
import sdk.login.LoginManager;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.util.ContextUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ResourceUtil;

/**
 * 防沉迷提示
 */
public class IndulgeHintDialog {
    public static CustomDialog dialog;
    public static volatile boolean indulgeHintShowing, indulgeHintPending;
    public static volatile String hintMessage;
    public final Activity activity = AwSDK.mActivity;

    public static void show(String message) {
        // An empty message keeps the previous hintMessage, so a repeat call re-shows the last
        // text.
        if (!Kits.Empty.check(message))
            hintMessage = message;
        MainLooper.getInstance().post(() -> new IndulgeHintDialog().showDialog());
    }

    public final void showDialog() {
        //另一弹窗显示中时只做标记，不弹出
        if (AppUpdateDialog.dialogShowing) {
            // The pending flag is only set here; this file never reads or clears it.
            indulgeHintPending = true;
            return;
        }
        // This is set before the listener check, so it is true on both paths; it is cleared when
        // there is no activity to show on.
        indulgeHintShowing = true;
        // Dismisses the previous static dialog before a new one replaces it.
        dismissDialog();
        if (AwSDK.showIndulgeHintListener != null) {
            AwSDK.showIndulgeHintListener.showIndulgeHint();
            return;
        }
        if (ContextUtil.isDestroy(activity)) {
            indulgeHintShowing = false;
            return;
        }
        dialog = new CustomDialog.Builder(activity, "aw_dialog_indulge_hint", IndulgeHintDialog.class.getName()).setWidth(320)
                .setOnClickListener(ResourceUtil.getId(activity, "tv_switch_account"), view -> {
                    dismissDialog();
                    // Closes the hint first, then logs out through LoginManager.
                    LoginManager.logOut(3);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_confirm"), view -> {
                    dismissDialog();
                    // Closes the hint and terminates the process with status 0.
                    System.exit(0);
                })
                .build();
        dialog.show();
        // Back is consumed, so only the two buttons close the hint.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        // This clears the showing flag however the built-in dialog is dismissed, unless a newer
        // hint has replaced it.
        dialog.setOnDismissListener(dialog1 -> {
            if (dialog1 == dialog) indulgeHintShowing = false;
        });
        ImageView iv_logo = dialog.findViewById(ResourceUtil.getId(activity, "iv_logo"));
        if (Kits.Empty.check(Constants.LOGO_RES)) iv_logo.setVisibility(View.GONE);
        else iv_logo.setImageDrawable(ContextCompat.getDrawable(this.activity, ResourceUtil.getDrawableId(this.activity, Constants.LOGO_RES)));
        ((TextView) dialog.findViewById(ResourceUtil.getId(activity, "tv_msg"))).setText(hintMessage);
    }

    public final void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }
}
