package com.jxywl.sdk.callback;

/**
 * Set by a game that shows its own real-name page instead of the SDK's.
 */
public interface ShowAuthNameListener {
    /**
     * fromPay: the real-name check comes before a payment.
     */
    void showAuthName(boolean show, boolean fromPay);
}
