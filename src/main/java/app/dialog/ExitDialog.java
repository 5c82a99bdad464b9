/*
 * Asks the player to confirm leaving the game. Cancel dismisses the dialog and calls onCancel.
 * Confirm dismisses it, calls onSuccess and then ends the process with System.exit(0). The logo
 * from Constants.LOGO_RES is shown, or hidden when that name is empty.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.jxywl.sdk.Constants;
import com.jxywl.sdk.callback.ExitListener;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.ResourceUtil;

import base.CustomDialog;

/**
 * 退出游戏
 */
public class ExitDialog {
    public CustomDialog dialog;

    public void showDialog(Activity activity, ExitListener exitListener) {
        // Rapid repeat calls are dropped, so a double tap on the host's exit trigger does not
        // build the dialog twice.
        if (ClickUtils.isFastClick()) {
            return;
        }
        dismiss();
        dialog = new CustomDialog.Builder(activity, "aw_dialog_exit_game", ExitDialog.class.getName()).setWidth(320)
            .setOnClickListener(ResourceUtil.getId(activity, "tv_cancel"), v -> {
            dismiss();
            exitListener.onCancel();
        }).setOnClickListener(ResourceUtil.getId(activity, "tv_confirm"), v -> {
            dismiss();
            exitListener.onSuccess();
            // Runs after onSuccess, so the host's callback executes before the process ends.
            System.exit(0);
        }).build();

        dialog.show();

        // Back is consumed; only cancel or confirm closes the dialog.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        ImageView ivLogo = dialog.findViewById(ResourceUtil.getId(activity, "iv_logo"));

        // With no logo resource name configured, the image view is hidden instead of loading a
        // drawable.
        if (Kits.Empty.check(Constants.LOGO_RES)) {
            ivLogo.setVisibility(View.GONE);
        } else {
            ivLogo.setImageDrawable(ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, Constants.LOGO_RES)));
        }
    }

    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
