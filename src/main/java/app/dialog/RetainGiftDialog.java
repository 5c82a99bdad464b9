/*
 * Shows a gift dialog with a code and an image taken from Constants; showRetainGiftDialog posts it
 * to the main looper. Receiving the gift only closes the dialog. Switching account records an
 * event, closes the dialog and calls logOut(3), which resets the login state and returns to the
 * login page.
 */
package app.dialog;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.aw.bumptech.glide.Glide;
import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ResourceUtil;

import sdk.login.LoginManager;
import base.CustomDialog;

public class RetainGiftDialog {

  public final Activity activity;
  public CustomDialog dialog;

  public RetainGiftDialog() {
    activity = AwSDK.mActivity;
  }

  public static void showRetainGiftDialog() {
    MainLooper.getInstance().post(() -> new RetainGiftDialog().showGiftDialog());
  }

  public final void showGiftDialog() {
    dismissDialog();
    dialog = new CustomDialog.Builder(activity, "aw_dialog_retain_gift", RetainGiftDialog.class.getName())
      .setWidth(320)
      .setOnClickListener(ResourceUtil.getId(activity, "tv_receive_gift"), view -> dismissDialog())
      .setOnClickListener(ResourceUtil.getId(activity, "tv_switch_account"), view -> {
        MMKVUtils.saveEventData("app_realname_switch");
        dismissDialog();
        LoginManager.logOut(3);
      })
      .build();
    dialog.show();

    // The code and image views are filled in after show(). Unlike the other dialogs here, this one
    // sets no back-key listener.
    TextView tv_gift_code = dialog.findViewById(ResourceUtil.getId(activity, "tv_gift_code"));
    tv_gift_code.setText(Constants.GIFT_CODE);
    ImageView iv_gift_code = dialog.findViewById(ResourceUtil.getId(activity, "iv_gift_code"));
    Glide.with(activity).load(Constants.GIFT_IMG_URL).into(iv_gift_code);
  }

  public final void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
