package app.dialog;

import sdk.login.LoginManager;

public class LoginSwitcher {

    /**
     * Logs out to the login page (reason 3, as every switch-account button); a real-name dialog
     * waits until the next login.
     */
    public static void switchAccount() {
        SdkState.switching = true;
        LoginManager.logOut(3);
    }
}
