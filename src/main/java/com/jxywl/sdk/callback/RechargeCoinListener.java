package com.jxywl.sdk.callback;

/**
 * Told when a platform-coin recharge has been paid.
 */
public interface RechargeCoinListener {
    void onSuccess();
}
