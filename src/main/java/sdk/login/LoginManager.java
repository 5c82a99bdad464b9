/*
 * Drives the login life cycle: choosing how to log in at start-up, showing the right login page,
 * token login, logout and saving a new session. The static volatile flags are shared with the
 * dialog and bridge classes. logOut resets the shared state of several dialogs, clears storage and
 * notifies listeners, then posts the return to the login page; saveLoginInfo marks a new session
 * active. restoreLogin acts once, after sdkReady and initFinished are both set.
 */
package sdk.login;

import android.app.Activity;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.AwSDKNotifier;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.ContextUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ProgressDialogUtil;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import app.dialog.AppUpdateDialog;
import app.dialog.FastLoginDialog;
import app.dialog.IndulgeHintDialog;
import app.dialog.LoginDialog;
import app.dialog.NoticeDialog;
import app.dialog.PostLoginFlow;
import app.dialog.RankBannerDialog;
import app.dialog.RealNameDialog;
import app.dialog.SdkState;
import api.AccountAliasService;
import net.ApiError;
import config.ConfigRefresher;
import wechat.WeChatHelper;
import navigation.ActivityNavigator;
import report.BuildInfo;
import base.ResultCallback;

public class LoginManager {

  public volatile static boolean visitorLoginAllowed;
  public volatile static boolean loginEnabled;
  public volatile static boolean isLoggedIn;
  public volatile static long loginTime;

  public static void autoLogin() {
    // Order of choice: a saved local token is used to log in. Otherwise, when login is enabled, a
    // visitor login runs if allowed and the OAID was not randomly created, else the login page
    // opens. When login is disabled, WeChat login is used.
    MainLooper.getInstance().post(() -> {
      String localToken = MMKVUtils.getLocalToken();
      if (!Kits.Empty.check(localToken)) {
        loginWithToken(AwSDK.mActivity, localToken);
        return;
      }
      if (loginEnabled) {
        if (visitorLoginAllowed && !Constants.OAID_IS_RANDOM_CREATE) {
          LoginApi.login(null, null, null, null, "LOGIN_VISITOR", true);
        } else {
          showLoginPage(AwSDK.mActivity);
        }
      } else {
        WeChatHelper.login();
      }
    });
  }

  public static void showLoginPage(Activity activity) {
    ProgressDialogUtil.getInstance().close();
    if (!SdkState.sdkReady) {
      LogTool.e("SDK_IS_READY false!");
      return;
    }
    if (!loginEnabled) {
      return;
    }
    MainLooper.getInstance().post(() -> {
      // Saved accounts get the fast-login dialog first. Next comes one-key phone login, when the
      // type list contains LOGIN_ONEKEY and PhoneLoginHandler reports it available. Otherwise the
      // plain login dialog opens.
      if (!Kits.Empty.check(MMKVUtils.getUserInfoList())) {
        new FastLoginDialog().showFastLogin(activity);
        return;
      }
      if (!Kits.Empty.check(Constants.LOGIN_TYPE_LIST1) && Constants.LOGIN_TYPE_LIST1.contains("LOGIN_ONEKEY") && PhoneLoginHandler.oneKeyAvailable) {
        new PhoneLoginHandler().startLogin(5000);
        return;
      }
      new LoginDialog().show(activity);
    });
  }

  /**
   * Returns true when the caller must stop, meaning there is no token or isLoggedIn is false. It
   * also shows a toast and logs out, so callers only need to return.
   */
  public static boolean requireLogin() {
    if (Kits.Empty.check(MMKVUtils.getToken()) || !isLoggedIn) {
      ToastUtil.toast(ResourceUtil.getString("aw_no_login"));
      logoutDefault();
      return true;
    }
    return false;
  }

  public static void restoreLogin() {
    if (!SdkState.sdkReady) {
      return;
    }
    if (!SdkState.initFinished) {
      return;
    }
    if (SdkState.loginRestored) {
      return;
    }
    // The flag is set before any login starts, so a second call returns early even while the first
    // is still in progress.
    SdkState.loginRestored = true;
    if (isLoggedIn) {
      logOut(1);
    }
    if (SdkState.visitorLogin) {
      LoginApi.login(null, null, null, null, "LOGIN_VISITOR", true);
    } else {
      autoLogin();
    }
  }

  public static void loginWithToken(final Activity activity, String token) {
    ProgressDialogUtil.getInstance().show(activity);
    AccountAliasService.loginByToken(token, new ResultCallback<LoginResultBean>() {
      @Override
      public void onSuccess(LoginResultBean bean) {
        super.onSuccess(bean);
        saveLoginInfo(bean.data);
        BuildInfo.reportLogin("LOGIN_TOKEN");
        if (!loginEnabled) {
          FloatBallHelper.get().showFloatBall();
          AuthResultHandler.notifyUserState();
        } else {
          new PostLoginFlow().start(activity);
        }
      }

      @Override
      public void onError(ApiError e) {
        // In IS_TD mode a failed token login only closes the progress indicator and notifies the
        // refresh-token listener, with no logout. Otherwise a type-401 error gets only the default
        // handling, and any other type also logs out.
        if (Constants.IS_TD) {
          ProgressDialogUtil.getInstance().close();
          AwSDKNotifier.notifyRefreshTokenFailListener();
        } else {
          super.onError(e);
          if (e.getType() != 401) {
            logoutDefault();
          }
        }
      }
    });
  }

  public static void logoutDefault() {
    logOut(2);
  }

  /**
   * In the shown code, restoreLogin passes 1, logoutDefault passes 2 and the retain-gift dialog
   * passes 3; the value is forwarded to the user-info listener.
   */
  public static void logOut(final int status) {
    if (!SdkState.sdkReady) {
      return;
    }
    AppUpdateDialog.checkingVersion = false;
    NoticeDialog.pendingDialogsShown = false;
    RankBannerDialog.rankLoaded = false;
    NoticeDialog.notices = null;
    RankBannerDialog.rankList = null;
    RealNameDialog.pendingShow = false;
    IndulgeHintDialog.indulgeHintPending = false;
    NoticeDialog.checkPending = false;
    FloatBallHelper.isLastLoadFloatUrl = false;
    Constants.REPORT_GAME_ID = "";
    isLoggedIn = false;
    MMKVUtils.logOut();
    AuthResultHandler.notifyUserState();
    AwSDKNotifier.notifyUserInfo(null, status);
    // The UI part is posted: open activities and floats are closed, and the login page is shown
    // only if the current activity is still alive.
    MainLooper.getInstance().post(() -> {
      ActivityNavigator.finishAll();
      FloatBallHelper.get().closeAllFloat();
      Activity activity = AwSDK.mActivity;
      if (ContextUtil.isDestroy(activity)) {
        return;
      }
      showLoginPage(activity);
    });
  }

  public static void saveLoginInfo(LoginResultBean.DataBean dataBean) {
    // Stored in seconds since the epoch.
    loginTime = System.currentTimeMillis() / 1000;
    MMKVUtils.saveUserInfo(dataBean, 1);
    isLoggedIn = true;
    FloatBallHelper.isClose = false;
    FloatBallHelper.isGameClose = false;
    AccountAliasService.onLoginSuccess();
    ConfigRefresher.refresh();
    AccountAliasService.refreshUserData(false);
  }
}
