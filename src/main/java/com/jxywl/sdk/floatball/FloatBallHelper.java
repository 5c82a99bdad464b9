package com.jxywl.sdk.floatball;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.util.ContextUtil;
import com.jxywl.sdk.util.DensityUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ResourceUtil;

import sdk.login.JsBridge;

/**
 * The float ball on the game's screen (a view in the Activity's own window, so it needs no
 * overlay permission) and the web dialog it opens: the user centre, whose page calls JsBridge
 * as "awsdk". Views change on the main thread, whoever calls.
 */
public class FloatBallHelper {
    /**
     * Closed by the user (from the user centre) or by the game; a login clears both.
     */
    public static volatile boolean isClose, isGameClose;
    /**
     * The web dialog holds the user centre loaded with the current login; a logout clears it.
     */
    public static volatile boolean isLastLoadFloatUrl;
    private static final FloatBallHelper instance = new FloatBallHelper();
    public TextView floatBall;
    public Dialog webDialog;
    public WebView webView;

    public static FloatBallHelper get() {
        return instance;
    }

    public void showFloatBall() {
        MainLooper.getInstance().post(() -> {
            Activity activity = AwSDK.mActivity;
            if (isClose || isGameClose || ContextUtil.isDestroy(activity)) {
                return;
            }
            if (floatBall == null || floatBall.getContext() != activity) {
                floatBall = new TextView(activity);
                floatBall.setText("用户中心");
                floatBall.setTextColor(Color.WHITE);
                floatBall.setBackgroundColor(ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, "aw_theme_color")));
                int padding = DensityUtil.dp2px(8);
                floatBall.setPadding(padding, padding, padding, padding);
                floatBall.setOnClickListener(v -> showWebDialog(Constants.FLOAT_URL));
                int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((FrameLayout) activity.getWindow().getDecorView()).addView(floatBall,
                        new FrameLayout.LayoutParams(wrap, wrap, Gravity.START | Gravity.CENTER_VERTICAL));
            }
            floatBall.setVisibility(View.VISIBLE);
        });
    }

    public void hideFloatBall() {
        MainLooper.getInstance().post(() -> {
            if (floatBall != null) {
                floatBall.setVisibility(View.GONE);
            }
        });
    }

    public void closeAllFloat() {
        hideFloatBall();
        MainLooper.getInstance().post(() -> {
            if (webDialog != null) {
                webDialog.dismiss();
            }
        });
    }

    /**
     * Opens url with the login token appended. The user centre, once loaded, is shown as it is
     * until a logout.
     */
    public void showWebDialog(String url) {
        MainLooper.getInstance().post(() -> {
            Activity activity = AwSDK.mActivity;
            if (Kits.Empty.check(url) || ContextUtil.isDestroy(activity)) {
                return;
            }
            if (webDialog == null || webDialog.getOwnerActivity() != activity) {
                webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                // Links open inside the dialog
                webView.setWebViewClient(new WebViewClient());
                webView.addJavascriptInterface(new JsBridge(activity), "awsdk");
                webDialog = new Dialog(activity);
                webDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                webDialog.setContentView(webView);
                isLastLoadFloatUrl = false;
            }
            boolean floatUrl = url.equals(Constants.FLOAT_URL);
            if (!floatUrl || !isLastLoadFloatUrl) {
                webView.loadUrl(Uri.parse(url).buildUpon().appendQueryParameter("token", MMKVUtils.getToken()).toString());
            }
            isLastLoadFloatUrl = floatUrl;
            webDialog.show();
            int match = ViewGroup.LayoutParams.MATCH_PARENT;
            webDialog.getWindow().setLayout(match, match);
        });
    }

    /**
     * Reloads the page shown, after the account changed (alias, phone, password, real name).
     */
    public void webViewReLoad() {
        if (webView != null) {
            webView.reload();
        }
    }
}
