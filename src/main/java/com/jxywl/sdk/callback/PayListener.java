package com.jxywl.sdk.callback;

/**
 * Told when the user closes the pay dialog without paying.
 */
public interface PayListener {
    void onCancel(String orderNum);
}
