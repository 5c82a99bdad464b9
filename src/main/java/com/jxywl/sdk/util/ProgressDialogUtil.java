/*
 * Keeps at most one non-cancelable ProgressDialog in a process-wide singleton; show replaces any
 * dialog already up, and close dismisses it.
 */
package com.jxywl.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one "please wait" dialog of the SDK.
 */
public class ProgressDialogUtil {
    private static final ProgressDialogUtil INSTANCE = new ProgressDialogUtil();
    private ProgressDialog dialog;

    public static ProgressDialogUtil getInstance() {
        return INSTANCE;
    }

    public void show(Activity activity) {
        // Closing first means a second show does not leave the earlier dialog on screen.
        close();
        if (ContextUtil.isDestroy(activity)) return;
        dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // its window is gone with its Activity
                LogTool.e(e);
            }
        }
        // Cleared even when dismissal failed or the dialog was hidden, so the singleton stops
        // referencing that dialog and its Activity.
        dialog = null;
    }
}
