package base;

import android.app.Dialog;
import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jxywl.sdk.Constants;
import com.jxywl.sdk.util.DensityUtil;
import com.jxywl.sdk.util.ResourceUtil;

import navigation.ActivityNavigator;

/**
 * A dialog built from a layout name. While shown it is registered in ActivityNavigator under its
 * tag.
 */
public class CustomDialog extends Dialog {
    private final String tag;
    private int width, height;

    private CustomDialog(Context context, String layoutName, String tag) {
        super(context);
        this.tag = tag;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(context, layoutName));
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void show() {
        super.show();
        if (width > 0 || height > 0) {
            // given only a height, a dialog is as wide as the others of its orientation
            int w = width > 0 ? width : Constants.IS_LANDSCAPE ? 400 : 320;
            getWindow().setLayout(DensityUtil.dp2px(w), height > 0 ? DensityUtil.dp2px(height) : WindowManager.LayoutParams.WRAP_CONTENT);
        }
        ActivityNavigator.register(this);
    }

    @Override
    public void dismiss() {
        ActivityNavigator.unregister(this);
        super.dismiss();
    }

    /**
     * Listeners go to the views of the layout found by id; an id the layout lacks is skipped.
     * Sizes are in dp.
     */
    public static class Builder {
        private final CustomDialog dialog;

        public Builder(Context context, String layoutName, String tag) {
            dialog = new CustomDialog(context, layoutName, tag);
        }

        public Builder setWidth(int dp) {
            dialog.width = dp;
            return this;
        }

        public Builder setHeight(int dp) {
            dialog.height = dp;
            return this;
        }

        public Builder setOnClickListener(int id, View.OnClickListener listener) {
            View view = dialog.findViewById(id);
            if (view != null) view.setOnClickListener(listener);
            return this;
        }

        public Builder setOnCheckedChangeListener(int id, CompoundButton.OnCheckedChangeListener listener) {
            CompoundButton view = dialog.findViewById(id);
            if (view != null) view.setOnCheckedChangeListener(listener);
            return this;
        }

        public Builder addTextChangedListener(int id, TextWatcher watcher) {
            TextView view = dialog.findViewById(id);
            if (view != null) view.addTextChangedListener(watcher);
            return this;
        }

        public CustomDialog build() {
            return dialog;
        }
    }
}
