package com.jxywl.sdk.callback;

/**
 * Told when the saved login token is refused and the game handles it itself (Constants.IS_TD).
 */
public interface RefreshTokenFailListener {
    void onRefreshTokenFail();
}
