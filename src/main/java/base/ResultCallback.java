package base;

import com.jxywl.sdk.util.ProgressDialogUtil;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import net.ApiError;
import sdk.login.LoginManager;

/**
 * Answer of one server call, delivered on the main thread. A success reaches onResult, which
 * passes it on to onSuccess; an error reaches onError, which passes it on to onFailure. The
 * defaults close the progress dialog, and a failure toasts the server's message; a 401 is a lost
 * login, which logs out to the login page.
 */
public class ResultCallback<T> {

    public void onResult(T t) {
        onSuccess(t);
    }

    public void onSuccess(T t) {
        ProgressDialogUtil.getInstance().close();
    }

    public void onError(ApiError e) {
        onFailure(e);
    }

    public void onFailure(ApiError e) {
        ProgressDialogUtil.getInstance().close();
        if (e.getType() == 401) {
            ToastUtil.toast(ResourceUtil.getString("aw_login_lose"));
            LoginManager.logoutDefault();
            return;
        }
        ToastUtil.toast(e.getMessage());
    }
}
