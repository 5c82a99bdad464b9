package sdk.login;

import android.provider.Settings;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.util.ProgressDialogUtil;

import api.AccountAliasService;
import app.dialog.AccountLoginDialog;
import app.dialog.AccountRegisterDialog;
import app.dialog.BindPhoneDialog;
import app.dialog.FastLoginDialog;
import app.dialog.LoginDialog;
import app.dialog.PhoneLoginDialog;
import app.dialog.PostLoginFlow;
import app.dialog.SdkState;
import base.ResultCallback;
import navigation.ActivityNavigator;
import net.ApiError;
import report.BuildInfo;

/**
 * Logs in or registers at the SDK server, and binds the phone that a login may ask for first.
 */
public class LoginApi {

    public static void login(String account, String pwd, String phone, String code, String type) {
        login(account, pwd, phone, code, type, true);
    }

    /**
     * isLogin false registers account and pwd (the register dialog); a visitor login creates its
     * account either way. pwd is an MD5; code is the SMS code, or WeChat's for LOGIN_WEIXIN.
     */
    public static void login(String account, String pwd, String phone, String code, String type, boolean isLogin) {
        ProgressDialogUtil.getInstance().show(AwSDK.mActivity);
        String deviceId = Settings.Secure.getString(AwSDK.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String path = isLogin || "LOGIN_VISITOR".equals(type) ? "/user/login" : "/user/register";
        AccountAliasService.post(path, AccountAliasService.params("account", account, "pwd", pwd, "phone", phone, "code", code, "type", type, "device_id", deviceId),
                LoginResultBean.class, new ResultCallback<LoginResultBean>() {
                    @Override
                    public void onSuccess(LoginResultBean bean) {
                        super.onSuccess(bean);
                        bean.data.type = type;
                        if (bean.data.need_bind == 1) {
                            new BindPhoneDialog().showDialog(true, bean.data.token);
                        } else {
                            onLogin(bean.data);
                        }
                    }
                });
    }

    /**
     * The first bind, with the token of the login that asked for it; a bind logs the account in.
     */
    public static void bindPhone(String phone, String code, String token, ResultCallback<LoginResultBean> cb) {
        ProgressDialogUtil.getInstance().show(AwSDK.mActivity);
        AccountAliasService.post("/user/bindPhone", AccountAliasService.params("phone", phone, "code", code, "token", token),
                LoginResultBean.class, new ResultCallback<LoginResultBean>() {
                    @Override
                    public void onResult(LoginResultBean bean) {
                        cb.onResult(bean);
                        onLogin(bean.data);
                    }

                    @Override
                    public void onError(ApiError e) {
                        cb.onError(e);
                    }
                });
    }

    private static void onLogin(LoginResultBean.DataBean user) {
        LoginManager.saveLoginInfo(user);
        SdkState.visitorLogin = "LOGIN_VISITOR".equals(user.type);
        SdkState.switching = false;
        BuildInfo.reportLogin(user.type);
        for (Class<?> dialog : new Class<?>[]{LoginDialog.class, FastLoginDialog.class, AccountLoginDialog.class, AccountRegisterDialog.class, PhoneLoginDialog.class}) {
            ActivityNavigator.close(dialog.getName());
        }
        new PostLoginFlow().start(AwSDK.mActivity);
    }
}
