/*
 * Resolves resource IDs by name and type through Resources.getIdentifier in the context's own
 * package; a name that isn't found gives 0.
 */
package com.jxywl.sdk.util;

import android.content.Context;

import com.jxywl.sdk.AwSDK;

/**
 * Looks resources up by name, so the SDK's code needs no R class of the host.
 */
public class ResourceUtil {

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    /**
     * Uses AwSDK.mActivity for both the lookup and the text; an unknown name yields ID 0, which
     * getString rejects with Resources.NotFoundException.
     */
    public static String getString(String name) {
        return AwSDK.mActivity.getString(getStringId(AwSDK.mActivity, name));
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Searching context.getPackageName() means only resources packaged into the running app
        // match.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
