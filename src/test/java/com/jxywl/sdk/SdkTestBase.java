package com.jxywl.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jxywl.sdk.bean.SdkConfigBean;
import com.jxywl.sdk.example.GameActivity;
import com.jxywl.sdk.floatball.floatballview.RollMsgView;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import api.AccountAliasService;
import app.dialog.AppUpdateDialog;
import app.dialog.IndulgeHintDialog;
import app.dialog.LoginDialog;
import app.dialog.NoticeDialog;
import app.dialog.PayDialog;
import app.dialog.RankBannerDialog;
import app.dialog.RealNameDialog;
import app.dialog.SdkState;
import navigation.ActivityNavigator;
import sdk.login.LoginApi;
import sdk.login.LoginManager;
import server.SdkServerStandIn;

/**
 * Runs the example host (GameActivity, which calls AwSDK) against the server stand-in. The SDK
 * keeps its state in static fields, which outlive a test in Robolectric's class loader, so each
 * test starts from the state of a freshly started process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected SdkServerStandIn server;
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new SdkServerStandIn();
        Constants.BASE_URL = server.start();
        controller = Robolectric.buildActivity(GameActivity.class);
        activity = controller.get();
        AwSDK.mActivity = activity;
        SdkState.sdkReady = SdkState.initFinished = SdkState.loginRestored = SdkState.visitorLogin = false;
        SdkState.paused = SdkState.switching = false;
        LoginManager.isLoggedIn = false;
        Constants.IS_ENTER_GAME_MAIN = false;
        NoticeDialog.ready = NoticeDialog.pendingDialogsShown = NoticeDialog.checkPending = false;
        NoticeDialog.notices = null;
        RankBannerDialog.rankLoaded = false;
        RankBannerDialog.rankList = null;
        RealNameDialog.dialogShowing = RealNameDialog.pendingShow = false;
        IndulgeHintDialog.indulgeHintShowing = IndulgeHintDialog.indulgeHintPending = false;
        AppUpdateDialog.checkingVersion = AppUpdateDialog.dialogShowing = false;
        AppUpdateDialog.openInBrowser = true;
        LoginDialog.agreementReported = false;
        PayDialog.selectedPayType = null;
        PayDialog.pendingAmount = 0;
        RollMsgView.queryEnabled = true;
        AccountAliasService.pendingPay = null;
        AwSDK.mCertResultListener = null;
        // The clock starts again in each test: the last test's tap must not make this one's a double tap
        ClickUtils.isFastClick(0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    /**
     * Dialogs left open would be dismissed by the next test, on a looper that is gone by then.
     */
    @After
    public void stopServer() {
        ActivityNavigator.finishAll();
        server.stop();
    }

    /**
     * Starts the host. On a first start the privacy agreement comes first; otherwise a saved config
     * lets the start go on to the version check and the login.
     */
    protected void startGame(boolean firstStart) {
        if (!firstStart) {
            MMKVUtils.saveSdkConfig(new SdkConfigBean.DataBean());
        }
        controller.setup();
        await(() -> SdkState.sdkReady);
    }

    /**
     * Idles the main looper until the condition holds; server answers come from other threads.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the server's answers in flight arrive.
     */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }

    /**
     * Waits until the dialog of this class is on screen.
     */
    protected static Dialog dialog(Class<?> dialogClass) {
        await(() -> ActivityNavigator.get(dialogClass.getName()) != null);
        return ActivityNavigator.get(dialogClass.getName());
    }

    protected static boolean showing(Class<?> dialogClass) {
        return ActivityNavigator.get(dialogClass.getName()) != null;
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View> V view(Dialog dialog, String id) {
        View view = dialog.findViewById(ResourceUtil.getId(dialog.getContext(), id));
        assertNotNull(id, view);
        return (V) view;
    }

    /**
     * A tap a second after the last one, so that no fast-click guard drops it.
     */
    protected static void click(Dialog dialog, String id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view(dialog, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void type(Dialog dialog, String id, String text) {
        ((TextView) view(dialog, id)).setText(text);
    }

    protected static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(String name) {
        return ResourceUtil.getString(name);
    }

    /**
     * Runs the action and returns the status of the System.exit it called, or null if it called
     * none; the exit itself is refused so the test goes on.
     */
    @SuppressWarnings("removal")
    protected static Integer exitStatus(Runnable action) {
        Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the refused exit
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    /**
     * Starts the game (config saved) and logs in as a visitor through the real login.
     */
    protected void startLoggedIn() {
        startGame(false);
        await(() -> LoginManager.isLoggedIn || showing(LoginDialog.class));
        if (!LoginManager.isLoggedIn) {
            LoginApi.login(null, null, null, null, "LOGIN_VISITOR", true);
            await(() -> LoginManager.isLoggedIn);
        }
        settle();
    }

    /**
     * WeChat's part: its answer to an auth request, sent as WeChat sends it, to the game's entry
     * Activity.
     */
    protected void weChatAnswers(String code, String state) {
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.code = code;
        answer.state = state;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.content = "weixin://sendresp?appid=" + Constants.WX_APP_ID;
        args.bundle = new Bundle();
        answer.toBundle(args.bundle);
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        MMessageActV2.send(activity, args);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().isFinishing());
    }
}
