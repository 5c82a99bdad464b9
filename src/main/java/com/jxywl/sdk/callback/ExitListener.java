/*
 * Receives the outcome of the exit dialog that AwSDK.exit shows.
 */
package com.jxywl.sdk.callback;

public interface ExitListener {
    void onCancel();

    void onSuccess();
}
