package com.jxywl.sdk.callback;

import com.jxywl.sdk.bean.LoginResultBean;

/**
 * Told of each login (user set) and logout (user null); status is the reason the SDK gives.
 */
public interface UserInfoListener {
    void onUserInfo(LoginResultBean.DataBean user, int status);
}
