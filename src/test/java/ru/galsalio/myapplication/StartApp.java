package ru.galsalio.myapplication;

import static com.melmelix.lib.BannerWatch.await;
import static com.melmelix.lib.BannerWatch.html;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.melmelix.lib.SADView;

import adnetwork.AdNetworkStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would: Robolectric launches Menu, with the ad network stand-in as the ad server.
 * Run by the README's start command (not a test: Surefire's default includes leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AdNetworkStub adNetwork = AdNetworkStub.start();
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        // Shows which language the ad request will use.
        System.out.println("Menu opened, system language: " + Menu.getSystemLocale().getLanguage());

        SADView banner = (SADView) ((LinearLayout) menu.findViewById(R.id.myleaner)).getChildAt(0);
        await(() -> html(banner) != null);
        // Robolectric never finishes the page by itself; this makes the banner visible and fires
        // "showed".
        shadowOf(banner).getWebViewClient().onPageFinished(banner, null);
        // The height is in pixels, 120 dp times the display density.
        System.out.println("Banner shown, " + banner.getLayoutParams().height + " px high: " + html(banner));

        menu.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(menu).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, play).setup();
        System.out.println("Play opened " + play.getComponent().getClassName());
        adNetwork.stop();
    }
}
