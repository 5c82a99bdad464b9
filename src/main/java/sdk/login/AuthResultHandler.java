package sdk.login;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.util.MMKVUtils;

import app.dialog.IndulgeHintDialog;

/**
 * The real-name result: the play limit of minors, saving it on the user and telling the game.
 */
public class AuthResultHandler {

    /**
     * A minor without play time left gets the anti-addiction hint; true then tells the caller to
     * stop. The last argument does not change the check.
     */
    public static boolean checkLimit(int isAdult, int leftPlayTime, String msg, boolean fromLogin) {
        if (isAdult == 1 || leftPlayTime > 0) {
            return false;
        }
        IndulgeHintDialog.show(msg);
        return true;
    }

    /**
     * Tells the game the real-name result of the current user, when he is certified.
     */
    public static void notifyUserState() {
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        if (userInfo != null && "1".equals(userInfo.is_cert)) {
            notifyCertResult(userInfo.is_adult, 0, userInfo.age, "", userInfo.left_play_time, "");
        }
    }

    public static void notifyCertResult(int isAdult, int sex, int age, String birth, int leftPlayTime, String msg) {
        if (AwSDK.mCertResultListener != null) {
            AwSDK.mCertResultListener.onCertResult(isAdult, sex, age, birth, leftPlayTime, msg);
        }
    }

    /**
     * Marks the current user certified, then tells the game.
     */
    public static void saveAuthResult(int isAdult, int sex, int age, String birth, int leftPlayTime, String msg) {
        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();
        if (userInfo != null) {
            userInfo.is_cert = "1";
            userInfo.is_adult = isAdult;
            userInfo.age = age;
            userInfo.left_play_time = leftPlayTime;
            MMKVUtils.saveUserInfo(userInfo);
        }
        notifyCertResult(isAdult, sex, age, birth, leftPlayTime, msg);
    }
}
