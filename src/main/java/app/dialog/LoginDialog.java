/*
 * Shows the main login chooser, picking a landscape or portrait layout and adapter from
 * Constants.IS_LANDSCAPE. show() trims both configured login-type lists to the four supported
 * types, builds the dialog, and fills a RecyclerView with the primary list. switchLoginType flips
 * between the primary and secondary lists through showPrimaryList, which also decides what the
 * back button does. A login type can be used only while the agreement checkbox is selected. Each
 * choice stores an event in MMKV before starting its login flow, and logo or log-label taps feed a
 * counter that toggles debug logging.
 */
package app.dialog;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import adapter.LandscapeLoginAdapter;
import adapter.PortraitLoginAdapter;
import base.CustomDialog;
import sdk.login.LoginApi;
import sdk.login.PhoneLoginHandler;
import wechat.WeChatHelper;

import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.ui.view.recycler.RecyclerItemCallback;
import com.jxywl.sdk.ui.view.recycler.SyLinearLayoutManager;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.DensityUtil;
import com.jxywl.sdk.util.DeviceUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 登录
 */
public class LoginDialog {
    public CustomDialog dialog;
    public TextView moreLoginTypeView;
    public ImageView backButton;
    public ImageView agreeCheckBox;
    public PortraitLoginAdapter portraitAdapter;
    public LandscapeLoginAdapter landscapeAdapter;
    /**
     * These are the same list objects as Constants.LOGIN_TYPE_LIST1 and LOGIN_TYPE_LIST2, already
     * trimmed by filterLoginTypes.
     */
    public List<String> primaryLoginTypes, secondaryLoginTypes;
    /**
     * Tap counter and run start time for toggleDebugOnLogoClick; both go back to 0 after a toggle.
     */
    public int logoClickCount = 0;
    public long lastLogoClickTime = 0;
    /**
     * True while the primary list is shown. As an instance field, it keeps its last value if the
     * same LoginDialog is shown again.
     */
    public boolean showPrimaryList = true;
    /**
     * Static, so the agreement-click event is recorded once per process however many dialogs are
     * created.
     */
    public static boolean agreementReported;

    public void show(final Activity activity) {
        dismissDialog();
        primaryLoginTypes = filterLoginTypes(Constants.LOGIN_TYPE_LIST1);
        secondaryLoginTypes = filterLoginTypes(Constants.LOGIN_TYPE_LIST2);
        String layoutId = Constants.IS_LANDSCAPE ? "aw_dialog_main_login_horizontal" : "aw_dialog_main_login";
        int dialogWidth = Constants.IS_LANDSCAPE ? 400 : 320;
        dialog = new CustomDialog.Builder(activity, layoutId, LoginDialog.class.getName())
                .setWidth(dialogWidth)
                .setOnClickListener(ResourceUtil.getId(activity, "iv_back"), view -> {
                    // On the primary list, back closes the dialog; on the secondary list, it
                    // returns to the primary one.
                    if (showPrimaryList) {
                        dismissDialog();
                        return;
                    }
                    switchLoginType();
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_more_login_type"), view -> switchLoginType())
                .setOnClickListener(ResourceUtil.getId(activity, "tv_service"), view -> new ContactServiceDialog().showServiceDialog(activity))
                .setOnClickListener(ResourceUtil.getId(activity, "iv_select"), view -> {
                    // Toggles the checkbox. The event is recorded on the first click in this
                    // process, whether that click selects or clears it.
                    if (agreeCheckBox != null)
                        agreeCheckBox.setSelected(!agreeCheckBox.isSelected());
                    if (!agreementReported) {
                        agreementReported = true;
                        reportLoginEvent("app_click_agree_agreement_privacy");
                    }
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_service_agreement"), view -> Kits.App.openBrowser(activity, Constants.AGREEMENT_URL))
                .setOnClickListener(ResourceUtil.getId(activity, "tv_privacy"), view -> Kits.App.openBrowser(activity, Constants.PRIVACY_URL))
                .setOnClickListener(ResourceUtil.getId(activity, "tv_child_privacy"), view -> Kits.App.openBrowser(activity, Constants.CHILDREN_URL))
                .setOnClickListener(ResourceUtil.getId(activity, "tv_log"), view -> toggleDebugOnLogoClick())
                .setOnClickListener(ResourceUtil.getId(activity, "iv_logo"), view -> toggleDebugOnLogoClick())
                .build();
        dialog.show();
        ImageView iv_logo = dialog.findViewById(ResourceUtil.getId(activity, "iv_logo"));
        if (Kits.Empty.check(Constants.LOGO_RES)) iv_logo.setVisibility(View.GONE);
        else iv_logo.setImageDrawable(ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, Constants.LOGO_RES)));

        agreeCheckBox = dialog.findViewById(ResourceUtil.getId(activity, "iv_select"));
        // Starts from the stored policy-agreement flag; handleLoginTypeClick reads this selected
        // state.
        agreeCheckBox.setSelected(Constants.IS_AGREE_POLICY);

        TextView serviceView = dialog.findViewById(ResourceUtil.getId(activity, "tv_service"));
        if (!Constants.IS_SHOW_SERVICE_DIALOG) {
            // Hidden with INVISIBLE rather than GONE, so the view still takes its layout space.
            hideServiceView(serviceView);
        }

        backButton = dialog.findViewById(ResourceUtil.getId(activity, "iv_back"));
        // With no saved accounts, the back button is hidden and the back key is swallowed, so the
        // chooser cannot be dismissed that way.
        if (showPrimaryList) {
            ArrayList<LoginResultBean.DataBean> userInfoList = MMKVUtils.getUserInfoList();
            backButton.setVisibility(Kits.Empty.check(userInfoList) ? View.GONE : View.VISIBLE);
            if (Kits.Empty.check(userInfoList))
                dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        }

        moreLoginTypeView = dialog.findViewById(ResourceUtil.getId(activity, "tv_more_login_type"));
        // With no secondary types there is nothing to switch to, so the more-types link is hidden.
        if (Kits.Empty.check(secondaryLoginTypes)) {
            moreLoginTypeView.setVisibility(View.GONE);
        }
        setupLoginList(activity);
        int primaryCount = Kits.Empty.check(primaryLoginTypes) ? 0 : primaryLoginTypes.size();
        int secondaryCount = Kits.Empty.check(secondaryLoginTypes) ? 0 : secondaryLoginTypes.size();
        // The hint row is hidden when at most one login type exists in total, for example one
        // primary type and zero secondary.
        if (primaryCount + secondaryCount <= 1) {
            dialog.findViewById(ResourceUtil.getId(activity, "ll_hint")).setVisibility(View.GONE);
        }
    }

    /**
     * Only one adapter is created; the other field stays null, which switchLoginType relies on
     * when choosing which adapter to update.
     */
    public void setupLoginList(final Activity activity) {
        RecyclerView recyclerView = dialog.findViewById(ResourceUtil.getId(activity, "recyclerView"));
        SyLinearLayoutManager horizontalManager = new SyLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        SyLinearLayoutManager verticalManager = new SyLinearLayoutManager(activity);
        recyclerView.setLayoutManager(Constants.IS_LANDSCAPE ? horizontalManager : verticalManager);
        if (Constants.IS_LANDSCAPE)
            landscapeAdapter = createLandscapeAdapter(activity);
        else
            portraitAdapter = createPortraitAdapter(activity);
        recyclerView.setAdapter(Constants.IS_LANDSCAPE ? landscapeAdapter : portraitAdapter);
    }

    public final LandscapeLoginAdapter createLandscapeAdapter(final Activity activity) {
        LandscapeLoginAdapter adapter = new LandscapeLoginAdapter(activity);
        // Item clicks pass the login-type string to handleLoginTypeClick; position, action and
        // holder are ignored.
        adapter.setRecItemClick(new RecyclerItemCallback<String, LandscapeLoginAdapter.LandscapeItemHolder>() {
            @Override
            public void onItemClick(int position, String bean, int action, LandscapeLoginAdapter.LandscapeItemHolder holder) {
                handleLoginTypeClick(activity, bean);
            }
        });
        adapter.setData(primaryLoginTypes);
        return adapter;
    }

    public final PortraitLoginAdapter createPortraitAdapter(final Activity activity) {
        PortraitLoginAdapter adapter = new PortraitLoginAdapter(activity);
        adapter.setRecItemClick(new RecyclerItemCallback<String, PortraitLoginAdapter.PortraitItemHolder>() {
            @Override
            public void onItemClick(int position, String bean, int action, PortraitLoginAdapter.PortraitItemHolder holder) {
                handleLoginTypeClick(activity, bean);
            }
        });
        adapter.setData(primaryLoginTypes);
        return adapter;
    }

    public final void handleLoginTypeClick(Activity activity, String loginType) {
        // Without agreement, a toast asks the user to read it and no login starts; a null checkbox
        // skips this check.
        if (agreeCheckBox != null && !agreeCheckBox.isSelected()) {
            ToastUtil.toast(ResourceUtil.getString("aw_read_agree_agreement"));
            return;
        }
        // Recorded before the switch, so the first-agree event is stored even when a visitor click
        // is then dropped as too fast.
        reportAgreementOnce();
        // Any string other than these four does nothing; filterLoginTypes keeps only these four
        // anyway.
        switch (loginType) {
            case "LOGIN_USER":
                reportLoginEvent("app_login_account");
                new AccountLoginDialog().showLoginDialog(activity);
                break;
            case "LOGIN_VISITOR":
                // Only visitor login is guarded against rapid repeat clicks; a dropped click
                // records no login event.
                if (ClickUtils.isFastClick()) {
                    LogTool.e("快速登录防爆点击");
                    return;
                }
                reportLoginEvent("app_login_fast");
                // Visitor login passes null for all four leading arguments.
                LoginApi.login(null, null, null, null, "LOGIN_VISITOR", false);
                break;
            case "LOGIN_WEIXIN":
                reportLoginEvent("app_login_wechat");
                WeChatHelper.login();
                break;
            case "LOGIN_PHONE":
                reportLoginEvent("app_login_phone");
                new PhoneLoginHandler().startLogin(5000);
                break;
        }
    }

    /**
     * Builds an event carrying the device MAC and stores it through MMKVUtils; no upload is
     * triggered here.
     */
    public final void reportLoginEvent(String event) {
        EventData.EventsBean eventsBean = new EventData.EventsBean();
        eventsBean.event = event;
        eventsBean.properties.put("mac", DeviceUtil.getMac());
        MMKVUtils.saveEventData(eventsBean);
    }

    public final void reportAgreementOnce() {
        // Guarded by a flag kept in MMKV storage rather than in memory, unlike agreementReported.
        if (MMKVUtils.needAgreeAgreementReport()) {
            MMKVUtils.setNoNeedAgreeAgreementReport();
            EventData.EventsBean eventsBean = new EventData.EventsBean();
            eventsBean.event = "app_agreement_first_agree";
            eventsBean.properties.put("mac", DeviceUtil.getMac());
            MMKVUtils.saveEventData(eventsBean);
        }
    }

    /**
     * Removes unsupported entries in place from the list passed in and returns that same list, so
     * the Constants lists are trimmed too. For example, [LOGIN_USER, OTHER, LOGIN_PHONE] becomes
     * [LOGIN_USER, LOGIN_PHONE], and an empty list comes back empty.
     */
    public final List<String> filterLoginTypes(List<String> loginTypes) {
        Iterator<String> iterator = loginTypes.iterator();
        while (iterator.hasNext()) {
            String loginType = iterator.next();
            if (!(loginType.equals("LOGIN_PHONE") || loginType.equals("LOGIN_USER") || loginType.equals("LOGIN_VISITOR") || loginType.equals("LOGIN_WEIXIN"))) {
                iterator.remove();
            }
        }
        return loginTypes;
    }


    public void hideServiceView(TextView textView) {
        // Adds 10 dp of padding on the left, top and right and none at the bottom.
        int padding = DensityUtil.dp2px(10);
        textView.setVisibility(View.INVISIBLE);
        textView.setPadding(padding, padding, padding, 0);
    }

    public void switchLoginType() {
        // The flag flips first; everything below works from its new value.
        showPrimaryList = !showPrimaryList;
        // Nothing further happens until show() has found both views.
        if (backButton != null && moreLoginTypeView != null) {
            ArrayList<LoginResultBean.DataBean> userInfoList = MMKVUtils.getUserInfoList();
            if (backButton != null)
                backButton.setVisibility(!showPrimaryList ? View.VISIBLE : (Kits.Empty.check(userInfoList) ? View.GONE : View.VISIBLE));
            if (moreLoginTypeView != null)
                moreLoginTypeView.setVisibility(showPrimaryList ? View.VISIBLE : View.GONE);
            // The back key is swallowed while no accounts are saved.
            if (Kits.Empty.check(userInfoList))
                dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
            List<String> data = showPrimaryList ? primaryLoginTypes : secondaryLoginTypes;
            // The landscape adapter is used when present; setupLoginList leaves the unused adapter
            // null.
            if (landscapeAdapter != null)
                landscapeAdapter.setData(data);
            else if (portraitAdapter != null)
                portraitAdapter.setData(data);
        }
    }


    /**
     * Counts taps within 3000 ms of the first tap of a run, and the fifth tap flips
     * LogTool.isDebug. Taps at 0, 800, 1500, 2200 and 2900 ms give counts 1 to 5 and toggle. A
     * fifth tap at 3100 ms instead starts a new run at 1.
     */
    public void toggleDebugOnLogoClick() {
        long currentTime = System.currentTimeMillis();
        // lastLogoClickTime moves only when a run starts, so the window is measured from the first
        // tap, not the previous one.
        if (lastLogoClickTime != 0 && (currentTime - lastLogoClickTime) <= 3000) {
            logoClickCount++;
        } else {
            lastLogoClickTime = currentTime;
            logoClickCount = 1;
        }
        if (logoClickCount == 5) {
            LogTool.isDebug = !LogTool.isDebug;
            Log.d(LogTool.TAG_PUBLIC, LogTool.isDebug ? "打开日志" : "关闭日志");
            // Both are reset so the next tap starts a fresh run.
            logoClickCount = 0;
            lastLogoClickTime = 0;
        }
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

}
