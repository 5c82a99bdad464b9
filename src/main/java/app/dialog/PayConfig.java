package app.dialog;

/**
 * Pay switches from the SDK config.
 */
public class PayConfig {
    /**
     * 1 = platform coins may pay.
     */
    public static int awCoinSwitch;
    public static boolean couponSwitch;
}
