package com.jxywl.sdk.callback;

/**
 * Told whether the user agreed to the privacy agreement on a first start.
 */
public interface PrivacyListener {
    void onPrivacy(boolean agree);
}
