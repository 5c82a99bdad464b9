package navigation;

import java.util.ArrayList;
import java.util.List;

import base.CustomDialog;

/**
 * The CustomDialogs on screen, in the order they were shown, found by their tags.
 */
public class ActivityNavigator {
    private static final List<CustomDialog> shown = new ArrayList<>();

    public static void register(CustomDialog dialog) {
        shown.remove(dialog);
        shown.add(dialog);
    }

    public static void unregister(CustomDialog dialog) {
        shown.remove(dialog);
    }

    /**
     * The dialog with this tag shown last, or null when none is on screen.
     */
    public static CustomDialog get(String tag) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).getTag().equals(tag)) return shown.get(i);
        }
        return null;
    }

    public static void close(String tag) {
        for (CustomDialog dialog : new ArrayList<>(shown)) {
            if (dialog.getTag().equals(tag)) dialog.dismiss();
        }
    }

    public static void finishAll() {
        for (CustomDialog dialog : new ArrayList<>(shown)) {
            dialog.dismiss();
        }
    }
}
