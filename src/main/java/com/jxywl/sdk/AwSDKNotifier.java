package com.jxywl.sdk;

import com.jxywl.sdk.bean.LoginResultBean;

/**
 * Passes the SDK's events on to the game's listeners in AwSDK; an unset listener is skipped.
 */
public class AwSDKNotifier {

    public static void notifyAwPrivacy(boolean agree) {
        if (AwSDK.mPrivacyListener != null) {
            AwSDK.mPrivacyListener.onPrivacy(agree);
        }
    }

    public static void notifyRefreshTokenFailListener() {
        if (AwSDK.mRefreshTokenFailListener != null) {
            AwSDK.mRefreshTokenFailListener.onRefreshTokenFail();
        }
    }

    /**
     * user is null after a logout.
     */
    public static void notifyUserInfo(LoginResultBean.DataBean user, int status) {
        if (AwSDK.mUserInfoListener != null) {
            AwSDK.mUserInfoListener.onUserInfo(user, status);
        }
    }

    public static void payFinishListener() {
        if (AwSDK.mPayFinishListener != null) {
            AwSDK.mPayFinishListener.onPayFinish();
        }
    }
}
