package app.dialog;

import android.app.Activity;

import com.jxywl.sdk.AwSDKNotifier;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.MMKVUtils;

import sdk.login.AuthResultHandler;
import sdk.login.SdkConfigFetcher;

/**
 * What follows a login: the game told the user, float ball, the game told the real-name state,
 * the real-name check when the config asks for it, the version check and the check of an order
 * left unanswered.
 */
public class PostLoginFlow {

    public void start(Activity activity) {
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        AwSDKNotifier.notifyUserInfo(userInfo, 1);
        FloatBallHelper.get().showFloatBall();
        AuthResultHandler.notifyUserState();
        if (SdkConfigFetcher.config.real_name_switch == 1 && (userInfo == null || !"1".equals(userInfo.is_cert))) {
            RealNameDialog.showIfAllowed();
        }
        AppUpdateDialog.startCheckVersion();
        PayIndentDialog.queryPendingIndent();
    }
}
