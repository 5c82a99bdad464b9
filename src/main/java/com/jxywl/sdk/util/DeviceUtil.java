/*
 * Reads the Wi-Fi MAC from the wlan0 network interface and the package name of AwSDK.mActivity.
 */
package com.jxywl.sdk.util;

import com.jxywl.sdk.AwSDK;

import java.net.NetworkInterface;

public class DeviceUtil {

    /**
     * MAC of the wlan0 interface; Android's fixed "02:00:00:00:00:00" when it can't be read.
     */
    public static String getMac() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            // A missing interface, or a null or empty hardware address, falls through to the fixed
            // fallback.
            if (address != null && address.length > 0) {
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    if (builder.length() > 0) builder.append(':');
                    // Each byte becomes two lowercase hex digits, joined by colons: bytes 0x0A and
                    // 0xFF give "0a:ff".
                    builder.append(String.format("%02x", b));
                }
                return builder.toString();
            }
        } catch (Exception e) {
            // Any exception here is logged and also yields the fallback.
            LogTool.e(e);
        }
        return "02:00:00:00:00:00";
    }

    public static String getPackageName() {
        return AwSDK.mActivity.getPackageName();
    }
}
