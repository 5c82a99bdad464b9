/*
 * Offers a retry when the SDK configuration could not be loaded: a dialog that consumes the back
 * key and has a single button that fetches the configuration again. showRegainConfig posts the
 * work to the main looper, so the dialog is built on the main thread.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.bean.SdkConfigBean;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ResourceUtil;

import sdk.login.SdkConfigFetcher;
import base.CustomDialog;
import base.ResultCallback;

public class RegainConfigDialog {

  public CustomDialog dialog;

  public static void showRegainConfig() {
    MainLooper.getInstance().post(() -> new RegainConfigDialog().showRegainDialog());
  }

  public final void showRegainDialog() {
    dismissDialog();
    Activity activity = AwSDK.mActivity;
    dialog = new CustomDialog.Builder(activity, "aw_dialog_regain_sdk_config", RegainConfigDialog.class.getName())
      .setWidth(320)
      .setOnClickListener(ResourceUtil.getId(activity, "tv_regain"), view -> fetchSdkConfig())
      .build();
    dialog.show();
    dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
  }

  public final void fetchSdkConfig() {
    SdkConfigFetcher.fetch(true, new ResultCallback<SdkConfigBean>() {
      @Override
      public void onSuccess(SdkConfigBean sdkConfigBean) {
        dismissDialog();
      }
    });
  }

  public final void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
