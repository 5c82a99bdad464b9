package com.jxywl.sdk.callback;

/**
 * Told when the dialog that asks for the result of a payment closes.
 */
public interface PayFinishListener {
    void onPayFinish();
}
