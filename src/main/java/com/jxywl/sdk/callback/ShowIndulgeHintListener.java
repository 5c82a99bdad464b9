package com.jxywl.sdk.callback;

/**
 * Set by a game that shows its own anti-addiction hint instead of the SDK's.
 */
public interface ShowIndulgeHintListener {
    void showIndulgeHint();
}
