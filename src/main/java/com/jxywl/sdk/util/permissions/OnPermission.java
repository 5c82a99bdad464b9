package com.jxywl.sdk.util.permissions;

import java.util.List;

/**
 * Answer of a runtime permission request.
 */
public interface OnPermission {

    /**
     * isAll: every asked permission was granted.
     */
    void hasPermission(List<String> granted, boolean isAll);

    void noPermission(List<String> denied, boolean quick);
}
