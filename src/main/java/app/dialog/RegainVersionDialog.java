/*
 * Offers to repeat a failed version check. Retry closes the dialog, shows a progress indicator and
 * starts the check again; cancel closes it and carries on with NoticeDialog.onGameReady. The back
 * key is consumed, so one of the two buttons must be pressed.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.util.ProgressDialogUtil;
import com.jxywl.sdk.util.ResourceUtil;

import api.AccountAliasService;
import base.CustomDialog;

public class RegainVersionDialog {

  /**
   * Taken from the SDK's current activity when the object is created.
   */
  public final Activity activity;
  public CustomDialog dialog;

  public RegainVersionDialog() {
    activity = AwSDK.mActivity;
  }

  public void showRegainVersionDialog() {
    dismissDialog();
    dialog = new CustomDialog.Builder(activity, "aw_dialog_regain_version_check", RegainVersionDialog.class.getName())
      .setWidth(320)
      .setOnClickListener(ResourceUtil.getId(activity, "tv_regain"), view -> {
        dismissDialog();
        ProgressDialogUtil.getInstance().show(activity);
        AccountAliasService.checkVersion();
      })
      .setOnClickListener(ResourceUtil.getId(activity, "tv_cancel"), view -> {
        dismissDialog();
        NoticeDialog.onGameReady();
      })
      .build();
    dialog.show();
    dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
  }

  public final void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
