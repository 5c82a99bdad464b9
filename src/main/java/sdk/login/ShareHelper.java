/*
 * Turns user-centre share requests into either a plain-text link through the system chooser or a
 * WeChat message sent with the OpenSDK entry from WeChatHelper.api. Both WeChat paths end in send,
 * which wraps the message in a SendMessageToWX request for the given scene. The picture path
 * downloads the bytes on the network executor and posts send back to the main looper. When
 * WeChatHelper.api returns null (WeChat not installed) nothing is sent, and the WeChat helper has
 * already shown its toast.
 */
package sdk.login;

import android.app.Activity;
import android.content.Intent;

import com.jxywl.sdk.util.AppExecutors;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MainLooper;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import wechat.WeChatHelper;

/**
 * Shares from the user centre: a link through the system's share sheet, or a link or a picture
 * to WeChat (scene: chat, moments or favourites, as the OpenSDK numbers them).
 */
public class ShareHelper {

    public static void share(Activity activity, String url, String title) {
        // The link goes in EXTRA_TEXT of a text/plain ACTION_SEND, and the chooser wraps that
        // intent, so a receiver finds the url inside the chooser's EXTRA_INTENT.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void shareUrl(Activity activity, String url, String title, String description, int scene) {
        IWXAPI api = WeChatHelper.api(activity);
        // A null entry means WeChat is missing and the user was already told, so there is nothing
        // more to do here.
        if (api == null) {
            return;
        }
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(url));
        message.title = title;
        message.description = description;
        send(api, message, scene);
    }

    /**
     * The picture is fetched off the main thread, then handed to WeChat.
     */
    public static void sharePicture(Activity activity, String url, int scene) {
        IWXAPI api = WeChatHelper.api(activity);
        if (api == null) {
            return;
        }
        AppExecutors.getInstance().networkIO().execute(() -> {
            // The whole response is read into memory before sharing. A bad url or a network
            // failure ends in the catch below, so the share is logged and dropped with no message
            // to the user.
            try (InputStream in = new URL(url).openStream()) {
                WXMediaMessage message = new WXMediaMessage(new WXImageObject(in.readAllBytes()));
                // The request is posted to the main looper so sendReq runs there rather than on
                // the network thread.
                MainLooper.getInstance().post(() -> send(api, message, scene));
            } catch (IOException e) {
                LogTool.e(e);
            }
        });
    }

    private static void send(IWXAPI api, WXMediaMessage message, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds, as a string, serves as the transaction id of each
        // request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }
}
