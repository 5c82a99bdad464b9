package config;

import com.jxywl.sdk.bean.SdkConfigBean;
import com.jxywl.sdk.util.LogTool;

import base.ResultCallback;
import net.ApiError;
import sdk.login.SdkConfigFetcher;

public class ConfigRefresher {

    /**
     * After a login: fetches the config again, with no progress and no message on failure.
     */
    public static void refresh() {
        SdkConfigFetcher.fetch(false, new ResultCallback<SdkConfigBean>() {
            @Override
            public void onFailure(ApiError e) {
                LogTool.e(e);
            }
        });
    }
}
