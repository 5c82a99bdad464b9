package wechat;

import android.content.Context;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import api.AccountAliasService;
import base.ResultCallback;
import base.VerifyCodeResult;
import sdk.login.LoginApi;

/**
 * WeChat through its OpenSDK: auth requests (login, bind) and mini programs. The game's
 * WXEntryActivity hands the code and state of the auth answer to onAuthCode.
 */
public class WeChatHelper {

    /**
     * The OpenSDK's entry, or null with a message when WeChat is not installed. WeChat's signing
     * certificate is not checked.
     */
    public static IWXAPI api(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, Constants.WX_APP_ID, false);
        if (!api.isWXAppInstalled()) {
            ToastUtil.toast(ResourceUtil.getString("aw_wx_not_install"));
            return null;
        }
        api.registerApp(Constants.WX_APP_ID);
        return api;
    }

    public static void login() {
        sendAuth("login");
    }

    public static void bindWeChat() {
        sendAuth("bind");
    }

    private static void sendAuth(String state) {
        IWXAPI api = api(AwSDK.mActivity);
        if (api == null) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        api.sendReq(req);
    }

    /**
     * The code of WeChat's answer: state "bind" binds WeChat to the logged-in account, else it logs
     * in with WeChat.
     */
    public static void onAuthCode(String code, String state) {
        if (!"bind".equals(state)) {
            LoginApi.login(null, null, null, code, "LOGIN_WEIXIN");
            return;
        }
        AccountAliasService.post("/user/bindWx", AccountAliasService.params("code", code), VerifyCodeResult.class, new ResultCallback<VerifyCodeResult>() {
            @Override
            public void onSuccess(VerifyCodeResult result) {
                super.onSuccess(result);
                ToastUtil.toast(ResourceUtil.getString("aw_bind_success"));
                FloatBallHelper.get().webViewReLoad();
            }
        });
    }

    public static void startMiniProgram(String username, String path, int type) {
        IWXAPI api = api(AwSDK.mActivity);
        if (api == null) {
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = username;
        req.path = path;
        req.miniprogramType = type;
        api.sendReq(req);
    }
}
