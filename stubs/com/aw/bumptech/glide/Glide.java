package com.aw.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the image loader, which is not served as a jar:
 * {@code with(context).load(url).into(view)} fetches the URL (or reads a file path) off the main
 * thread, decodes it and shows it on the main thread. A failed fetch leaves the view as it is.
 */
public class Glide {

    public static Glide with(Context context) {
        return new Glide();
    }

    public Request load(String url) {
        return new Request(url);
    }

    public static class Request {
        private final String url;

        Request(String url) {
            this.url = url;
        }

        public void into(ImageView view) {
            if (url == null || url.isEmpty()) return;
            new Thread(() -> {
                try (InputStream in = url.contains("://") ? new URL(url).openStream() : new FileInputStream(url)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) new Handler(Looper.getMainLooper()).post(() -> view.setImageBitmap(bitmap));
                } catch (IOException ignored) {
                    // The view keeps what it showed.
                }
            }).start();
        }
    }
}
