package com.melmelix.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** Waits on the library's background requests, and reads the banner a SADView was given to show. */
public final class BannerWatch {

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 25 ms apart (about 5 s), running the main looper's queued tasks
        // so callbacks posted there can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The HTML of the banner last loaded into the view, or null. */
    public static String html(SADView view) {
        ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
        // The view is loaded with Base64 data, so it is decoded before tests compare text.
        return data == null ? null : new String(Base64.getDecoder().decode(data.data), StandardCharsets.UTF_8);
    }
}
