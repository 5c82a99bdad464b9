package app.dialog;

/**
 * The SDK's run state, shared by the login flow and the dialogs.
 */
public class SdkState {
    /**
     * The SDK is initialised: config fetched and applied.
     */
    public static volatile boolean sdkReady;
    /**
     * Start-up is over (privacy agreed, config applied); a login may be restored.
     */
    public static volatile boolean initFinished;
    public static volatile boolean loginRestored;
    /**
     * The last login was a visitor login.
     */
    public static volatile boolean visitorLogin;
    /**
     * The host's activity is paused (set through AwSDK.onPause / onResume).
     */
    public static volatile boolean paused;
    /**
     * An account switch is under way; cleared by the next login.
     */
    public static volatile boolean switching;
}
