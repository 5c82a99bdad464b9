package sdk.login;

import com.jxywl.sdk.AwSDK;

import app.dialog.PhoneLoginDialog;

/**
 * Phone login: the carrier's one-key login when its SDK is there, else the code or password
 * dialog.
 */
public class PhoneLoginHandler {
    /**
     * Only a build with a carrier's one-key SDK sets this; this one has none.
     */
    public static boolean oneKeyAvailable;

    public void startLogin(int timeoutMs) {
        if (oneKeyAvailable) {
            // The carrier's SDK would take over here, given timeoutMs to get the number
            return;
        }
        new PhoneLoginDialog().showDialog(AwSDK.mActivity);
    }
}
