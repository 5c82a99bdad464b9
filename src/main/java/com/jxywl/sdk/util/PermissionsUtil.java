/*
 * Requests phone-state and external-storage permissions through XXPermissions and ties the hint
 * PopupWindow to the request: whichever of the two callbacks runs, granted or denied, dismisses
 * the popup.
 */
package com.jxywl.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.widget.PopupWindow;

import com.jxywl.sdk.util.permissions.OnPermission;
import com.jxywl.sdk.util.permissions.XXPermissions;

import java.util.List;

public class PermissionsUtil {

    /**
     * Asks the permissions the SDK needs; the hint popup closes once the user has answered.
     */
    public static void initPermission(Activity activity, PopupWindow hint) {
        XXPermissions.with(activity)
                .permission(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request(new OnPermission() {
                    // Runs even when only some permissions were granted (isAll false); the grant
                    // result itself is not acted on here.
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        hint.dismiss();
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        hint.dismiss();
                    }
                });
    }
}
