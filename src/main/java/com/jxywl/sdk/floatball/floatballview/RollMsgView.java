package com.jxywl.sdk.floatball.floatballview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.util.ContextUtil;
import com.jxywl.sdk.util.DensityUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MainLooper;

import java.util.List;

/**
 * A strip over the top of the game's screen that rolls the server's messages, one after another.
 */
public class RollMsgView extends TextView {
    /**
     * Off while messages roll, so the page asks for no second strip meanwhile.
     */
    public static volatile boolean queryEnabled = true;
    private static final long SHOW_MILLIS = 5000;

    public RollMsgView(Context context) {
        super(context);
        setBackgroundColor(0x99000000);
        setTextColor(Color.WHITE);
        // A long message scrolls across
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setSelected(true);
        int padding = DensityUtil.dp2px(6);
        setPadding(padding, padding, padding, padding);
    }

    public static void show(List<String> messages) {
        MainLooper.getInstance().post(() -> {
            Activity activity = AwSDK.mActivity;
            if (Kits.Empty.check(messages) || ContextUtil.isDestroy(activity)) {
                return;
            }
            queryEnabled = false;
            RollMsgView view = new RollMsgView(activity);
            ((FrameLayout) activity.getWindow().getDecorView()).addView(view,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            view.showAt(messages, 0);
        });
    }

    /**
     * Each message stays SHOW_MILLIS; after the last the strip goes away.
     */
    private void showAt(List<String> messages, int index) {
        if (index >= messages.size()) {
            ((ViewGroup) getParent()).removeView(this);
            queryEnabled = true;
            return;
        }
        setText(messages.get(index));
        MainLooper.getInstance().postDelayed(() -> showAt(messages, index + 1), SHOW_MILLIS);
    }
}
