/*
 * Opens Menu with AdNetworkStub running and takes its banner, the first child of the R.id.myleaner
 * layout. The tests check that Menu requests an ad in the system language and asks for none in
 * German. They also check that Play starts MainActivity and that the banner is destroyed with the
 * activity.
 */
package ru.galsalio.myapplication;

import static com.melmelix.lib.BannerWatch.await;
import static com.melmelix.lib.BannerWatch.html;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melmelix.lib.SADView;

import adnetwork.AdNetworkStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private AdNetworkStub stub;
    private ActivityController<Menu> controller;
    private SADView banner;

    @Before
    public void openMenu() throws Exception {
        stub = AdNetworkStub.start();
        controller = Robolectric.buildActivity(Menu.class).setup();
        banner = (SADView) ((LinearLayout) controller.get().findViewById(R.id.myleaner)).getChildAt(0);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private void assertAdShown(String language, String text) throws InterruptedException {
        // Requires an ad request whose l parameter equals the language; the surrounding & marks
        // keep "en" from matching inside another value.
        await(() -> html(banner) != null);
        synchronized (stub.requests) {
            assertTrue(stub.requests.stream().anyMatch(r -> r.contains("/ad/get/") && r.contains("&l=" + language + "&")));
        }
        assertTrue(html(banner).contains(text));
    }

    @Test
    public void menuOpensWithBannerAndPlay() {
        Button play = (Button) controller.get().findViewById(R.id.btnPlay);
        assertEquals("Play", play.getText().toString());
        assertNotNull(banner);
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianSystemLoadsRussianAd() throws Exception {
        assertAdShown("ru", "Новая игра");
    }

    @Test
    @Config(qualifiers = "en")
    public void englishSystemLoadsEnglishAd() throws Exception {
        assertAdShown("en", "New game");
    }

    @Test
    @Config(qualifiers = "de")
    public void otherLanguageRequestsNoAd() throws Exception {
        // Only the install report is expected, and the 200 ms after the first request leaves time
        // for any ad request to arrive.
        await(() -> stub.requests.size() > 0);
        Thread.sleep(200);
        assertEquals(1, stub.requests.size());
        assertTrue(stub.requests.get(0).contains("/ad/install/"));
    }

    @Test
    public void playOpensMainActivity() {
        controller.get().findViewById(R.id.btnPlay).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Building from the started intent checks that MainActivity comes up without finishing at
        // once.
        assertFalse(Robolectric.buildActivity(MainActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void leavingMenuDestroysBanner() {
        // The full teardown must reach the banner's WebView destroy().
        controller.pause().stop().destroy();
        assertTrue(shadowOf(banner).wasDestroyCalled());
    }
}
