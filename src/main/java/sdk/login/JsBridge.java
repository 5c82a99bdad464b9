/*
 * Exposes account, sharing, payment and event actions to the JavaScript of an in-app web page.
 * Actions that touch dialogs or login state are posted to the main looper, and several call
 * LoginManager.requireLogin first; when that fails it shows a toast and logs out. Two methods keep
 * the locally stored user record in step with changes made on the page. Two others turn JSON text
 * from the page into a payment or an analytics event.
 */
package sdk.login;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.bean.QueryUserInfoBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.floatball.floatballview.RollMsgView;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ProgressDialogUtil;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;
import com.jxywl.sdk.util.fastjson.FastJsonUtils;

import app.dialog.AccountAliasDialog;
import app.dialog.AlterPasswordDialog;
import app.dialog.BindPhoneDialog;
import app.dialog.DeviceInfoDialog;
import app.dialog.LoginSwitcher;
import api.AccountAliasService;
import wechat.WeChatHelper;
import base.ResultCallback;

public class JsBridge {

  /**
   * Used by dialogs, sharing and browser launches; it stays null when the no-argument constructor
   * is used.
   */
  public Activity activity;

  public JsBridge() {
  }

  public JsBridge(Activity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public void toast(String msg) {
    LogTool.d("aw_h5js", msg);
    ToastUtil.toast(msg);
  }

  @JavascriptInterface
  public void callBackFloatUrl(String msg) {
    LogTool.d("aw_h5js", msg);
  }

  @JavascriptInterface
  public void closeFloatBall() {
    LogTool.d("aw_h5js");
    // isClose is set before the ball is hidden, recording that the page closed it; showFloatBall
    // clears it again.
    FloatBallHelper.isClose = true;
    FloatBallHelper.get().hideFloatBall();
  }

  @JavascriptInterface
  public void showFloatBall() {
    LogTool.d("aw_h5js");
    FloatBallHelper.isClose = false;
    FloatBallHelper.get().showFloatBall();
  }

  @JavascriptInterface
  public void changePassword() {
    LogTool.d("aw_h5js");
    // JavaScript interface calls arrive on a background thread, so dialog work is posted to the
    // main thread.
    MainLooper.getInstance().post(() -> {
      if (LoginManager.requireLogin()) return;
      new AlterPasswordDialog().showDialog();
    });
  }

  @JavascriptInterface
  public void isCertification() {
    LogTool.d("aw_h5js");
    MainLooper.getInstance().post(new Runnable() {
      @Override
      public void run() {
        if (LoginManager.requireLogin()) {
          return;
        }
        ProgressDialogUtil.getInstance().show(activity);
        AccountAliasService.queryUserInfo(new ResultCallback<QueryUserInfoBean>() {
          @Override
          public void onSuccess(QueryUserInfoBean bean) {
            super.onSuccess(bean);
            if (bean != null) {
              QueryUserInfoBean.DataBean dataBean = bean.data;
              // Only a certified account (is_cert == 1) passes its adult flag, sex, age, birth
              // date, remaining play time and message on; otherwise nothing is reported.
              if (dataBean != null && dataBean.is_cert == 1) {
                AuthResultHandler.notifyCertResult(dataBean.is_adult, dataBean
                  .sex, dataBean.age, dataBean.birth_date, dataBean
                  .left_play_time, dataBean.msg);
              }
            }
          }
        });
      }
    });
  }

  @JavascriptInterface
  public void bindPhone() {
    LogTool.d("aw_h5js");
    MainLooper.getInstance().post(new Runnable() {
      @Override
      public void run() {
        if (LoginManager.requireLogin()) {
          return;
        }
        ProgressDialogUtil.getInstance().show(activity);
        AccountAliasService.queryUserInfo(new ResultCallback<QueryUserInfoBean>() {
          @Override
          public void onSuccess(QueryUserInfoBean bean) {
            super.onSuccess(bean);
            if (bean != null) {
              QueryUserInfoBean.DataBean dataBean = bean.data;
              // An already bound phone gets a toast. A null response or missing data falls through
              // to the bind prompt.
              if (dataBean != null && dataBean.is_bind_mobile == 1) {
                ToastUtil.toast(ResourceUtil.getString("aw_phone_is_bind"));
                return;
              }
            }
            new BindPhoneDialog().showPrompt();
          }
        });
      }
    });
  }

  @JavascriptInterface
  public void showHintMsg() {
    LogTool.d("aw_h5js");
    MainLooper.getInstance().post(() -> new DeviceInfoDialog().showDeviceInfo());
  }

  @JavascriptInterface
  public void syncPassWord(String password) {
    LogTool.d("aw_h5js");
    // Updates only the stored user record, and only if one exists; nothing is sent to the server
    // here.
    LoginResultBean.DataBean dataBean = MMKVUtils.getUserInfo();
    if (dataBean != null) {
      dataBean.pwd = password;
      MMKVUtils.saveUserInfo(dataBean);
    }
  }

  @JavascriptInterface
  public void syncBindPhone(String phone) {
    LogTool.d("aw_h5js");
    LoginResultBean.DataBean dataBean = MMKVUtils.getUserInfo();
    if (dataBean != null) {
      dataBean.is_bind_mobile = 1;
      // Masks the middle four of eleven digits: 13812345678 becomes 138****5678. Text without such
      // a run of digits is stored unchanged.
      dataBean.mobile = phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
      MMKVUtils.saveUserInfo(dataBean);
    }
  }

  @JavascriptInterface
  public void changeLogin() {
    LogTool.d("aw_h5js");
    MainLooper.getInstance().post(() -> {
      if (LoginManager.requireLogin()) {
        return;
      }
      LoginSwitcher.switchAccount();
    });
  }

  @JavascriptInterface
  public void setAccountAlias() {
    LogTool.d("aw_h5js");
    MainLooper.getInstance().post(() -> new AccountAliasDialog().showAliasDialog());
  }

  @JavascriptInterface
  public void bindWX() {
    LogTool.d("aw_h5js");
    MainLooper.getInstance().post(() -> {
      if (LoginManager.requireLogin()) {
        return;
      }
      // With no app id configured, binding goes through the service's authorize action; otherwise
      // the WeChat helper handles it directly. startMiniProgram picks its route the same way.
      if (Kits.Empty.check(Constants.WX_APP_ID)) {
        AccountAliasService.startWxAction(activity, "authorize");
      } else {
        WeChatHelper.bindWeChat();
      }
    });
  }

  @JavascriptInterface
  public void share(String url) {
    LogTool.d("aw_h5js", url);
    // Passes an empty third argument; the WeChat share variants below forward the scene number
    // unchanged.
    ShareHelper.share(activity, url, "");
  }

  @JavascriptInterface
  public void weChatShareUrl(String url, String title, String description, int scene) {
    LogTool.d("aw_h5js", url);
    ShareHelper.shareUrl(activity, url, title, description, scene);
  }

  @JavascriptInterface
  public void weChatSharePicture(String url, int scene) {
    LogTool.d("aw_h5js", url);
    ShareHelper.sharePicture(activity, url, scene);
  }

  @JavascriptInterface
  public void openBrowser(String url) {
    LogTool.d("aw_h5js", url);
    // Browser and app launches are posted to the main thread, but the share calls above are not.
    MainLooper.getInstance().post(() -> Kits.App.openBrowser(activity, url));
  }

  @JavascriptInterface
  public void startApplication(String packageName, String url) {
    LogTool.d("aw_h5js", url);
    MainLooper.getInstance().post(() -> Kits.App.startApplication(activity, packageName, url));
  }

  @JavascriptInterface
  public void startMiniProgram(String username, String path, int miniprogramType) {
    LogTool.d("aw_h5js", "userName:" + username + ",path:" + path + ",type:" + miniprogramType);
    MainLooper.getInstance().post(() -> {
      if (LoginManager.requireLogin()) {
        return;
      }
      if (Kits.Empty.check(Constants.WX_APP_ID)) {
        AccountAliasService.startWxMiniProgram(activity, "start_mini_program", username, path, "", miniprogramType);
      } else {
        WeChatHelper.startMiniProgram(username, path, miniprogramType);
      }
    });
  }

  @JavascriptInterface
  public void loginFailure() {
    LogTool.d("aw_h5js");
    MainLooper.getInstance().post(() -> {
      ToastUtil.toast(ResourceUtil.getString("aw_login_lose"));
      // Handles an expired login reported by the page: a toast, then the default logout, which
      // leads back to the login page.
      LoginManager.logoutDefault();
    });
  }

  @JavascriptInterface
  public void queryRollMsg() {
    LogTool.d("aw_h5js");
    if (!RollMsgView.queryEnabled) {
      return;
    }
    AccountAliasService.queryRollMsg(true);
  }

  @JavascriptInterface
  public void awCoinRecharge(String paramsStr) {
    LogTool.d("aw_h5js", paramsStr);
    // Ignores a call that ClickUtils.isFastClick(1000) counts as too soon after the previous one,
    // so a double tap cannot start two payments.
    if (ClickUtils.isFastClick(1000)) {
      return;
    }
    LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
    if (userInfo == null) {
      return;
    }
    PayData payData = null;
    try {
      // A parse failure is logged and then ends the same way as the null check below.
      payData = FastJsonUtils.toObj(paramsStr, PayData.class);
    } catch (Exception e) {
      LogTool.e(e);
    }
    if (payData == null) {
      LogTool.e("payData is null!");
      return;
    }
    payData.amount_unit = "CNY"; // h5支付单位默认为元
    payData.setH5(true);
    // The payer is always the stored account, whatever the page sent.
    payData.site_uid = userInfo.account;
    String payType = payData.getPayType();
    // Any type other than PAY_WEIXIN is treated as Alipay. If the matching app is not installed,
    // the payment stops here.
    if (payType.equals("PAY_WEIXIN")) {
      if (!Kits.Package.isWXInstalled()) {
        return;
      }
    } else {
      if (!Kits.Package.isAliPayInstalled()) {
        return;
      }
    }
    AccountAliasService.pay(payType, payData);
  }

  @JavascriptInterface
  public void reportEvent(String paramsStr) {
    LogTool.d("aw_h5js", paramsStr);
    EventData.EventsBean eventsBean = null;
    try {
      // Page events go through saveEventData like the events the dialogs record; JSON that cannot
      // be parsed is only logged.
      eventsBean = FastJsonUtils.toObj(paramsStr, EventData.EventsBean.class);
    } catch (Exception e) {
      LogTool.e(e);
    }
    if (eventsBean == null) {
      LogTool.e("eventsBean is null!");
      return;
    }
    MMKVUtils.saveEventData(eventsBean);
  }
}
