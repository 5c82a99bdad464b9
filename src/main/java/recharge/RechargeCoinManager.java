package recharge;

import com.jxywl.sdk.callback.RechargeCoinListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The one registry of RechargeCoinListener, told when a platform-coin recharge has been paid.
 */
public class RechargeCoinManager {
    private static final List<RechargeCoinListener> listeners = new ArrayList<>();

    public static void register(RechargeCoinListener listener) {
        listeners.add(listener);
    }

    /**
     * Newest first, so the pay dialog on screen takes the recharged coins (PayDialog.pendingAmount).
     */
    public static void notifySuccess() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).onSuccess();
        }
    }
}
