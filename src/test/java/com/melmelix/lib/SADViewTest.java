/*
 * Drives SADView against AdNetworkStub, which each test starts fresh and which receives the
 * library's HTTP requests through the proxy settings it sets. Each test loads through load(),
 * which waits via BannerWatch until the view holds banner HTML or the shared listener has heard
 * something other than "received". It then checks the shown HTML, the stub's recorded request URIs
 * and the ordered list of callbacks. Because the listener tags callbacks that arrive off the main
 * thread, every exact list comparison also checks which thread delivered them.
 */
package com.melmelix.lib;

import static com.melmelix.lib.BannerWatch.await;
import static com.melmelix.lib.BannerWatch.html;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import adnetwork.AdNetworkStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SADViewTest {

    private AdNetworkStub stub;
    private Activity activity;
    /**
     * Synchronized because callbacks can be added from any thread while the test thread reads the
     * list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** Hears each callback, marking those that do not come on the main thread, where an app updates its views. */
    private final SADView.SADListener listener = new SADView.SADListener() {
        public void onReceiveAd() { heard("received"); }
        public void onShowedAd() { heard("showed"); }
        public void noAdFound() { heard("noAd"); }
        public void onAdClicked() { heard("clicked"); }
        public void onError(SADView.ErrorCode error) { heard(error.name()); }

        private void heard(String event) {
            // An off-main-thread callback gets a suffix, so for example "showed off the main
            // thread" makes assertEquals(List.of("received", "showed"), events) fail.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main thread");
        }
    };

    @Before
    public void startNetwork() throws Exception {
        stub = AdNetworkStub.start();
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void stopNetwork() {
        stub.stop();
    }

    /** Loads an ad into the view and waits until it is shown or the listener hears how it ended. */
    private SADView load(SADView view, String language) throws InterruptedException {
        view.setAdListener(listener);
        view.loadAd(language);
        // Stops on banner HTML or on any ending event such as "noAd" or an error name. "received"
        // alone does not end the wait, since the tests expect it before the banner is shown.
        await(() -> html(view) != null || events.stream().anyMatch(e -> !e.equals("received")));
        return view;
    }

    private SADView loadedView(String appId, String language) throws InterruptedException {
        return load(new SADView(activity, appId), language);
    }

    private long requestsTo(String path) {
        // Streaming a synchronized list iterates it, so the list's own lock must be held or a
        // request arriving meanwhile can throw ConcurrentModificationException.
        synchronized (stub.requests) {
            return stub.requests.stream().filter(r -> r.contains(path)).count();
        }
    }

    @Test
    public void installIsReportedOnceAndRememberedOnlyOnSuccess() throws Exception {
        // A successfully reported app id is expected here as a true entry keyed by that id.
        SharedPreferences installs = activity.getSharedPreferences("installs", Context.MODE_PRIVATE);
        new SADView(activity, "app-1");
        await(() -> installs.getBoolean("app-1", false));
        // The first request must carry the app id and a 32-character lowercase hex device id.
        assertTrue(stub.requests.get(0).matches(".*/ad/install/\\?aid=app-1&did=[0-9a-f]{32}"));

        new SADView(activity).setApplicationId("app-1");
        new SADView(activity, "");
        // The empty-id request comes last, so waiting for it and then 200 ms gives any second
        // app-1 report time to arrive before counting. The stub answers an empty aid with an
        // error, so no "" entry may be stored.
        await(() -> requestsTo("/ad/install/?aid=&") == 1);
        Thread.sleep(200);
        assertEquals(1, requestsTo("/ad/install/?aid=app-1&"));
        assertFalse(installs.contains(""));
    }

    @Test
    public void firstBannerIsShownAtItsSizeOncePageFinished() throws Exception {
        SADView view = loadedView("app-1", SADView.LANGUAGE_RU);
        assertTrue(html(view).contains("Новая игра"));
        // The expected height is 120 density-independent pixels in px, for example (int) (120 *
        // 1.5) = 180 at density 1.5. The view stays GONE until the page reports finished.
        assertEquals((int) (120 * activity.getResources().getDisplayMetrics().density), view.getLayoutParams().height);
        assertEquals(View.GONE, view.getVisibility());

        // The shadow WebView records loadData without running page callbacks, so the test finishes
        // the page itself.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(List.of("received", "showed"), events);
    }

    @Test
    public void bannerOfInstalledAppIsDropped() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = "ru.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(activity.getPackageManager()).installPackage(game);

        // With ru.example.game installed, the test expects that app's banner to be skipped and the
        // next one shown.
        assertTrue(html(loadedView("app-1", SADView.LANGUAGE_RU)).contains("Свежие новости"));
    }

    @Test
    public void noBannerLeftFiresNoAdFound() throws Exception {
        // For "de" the test expects no banner, so the answer arrives and noAd follows.
        loadedView("app-1", "de");
        assertEquals(List.of("received", "noAd"), events);
    }

    @Test
    public void errorAnswerFiresReceiveAdError() throws Exception {
        // An empty app id makes the stub answer with an error object instead of data.
        loadedView("", SADView.LANGUAGE_RU);
        assertEquals(List.of("RECEIVEAD_ERROR"), events);
    }

    @Test
    public void unreachableNetworkFiresInternalError() throws Exception {
        // Stopping first leaves the proxy settings pointing at a closed port, so the ad request
        // cannot connect.
        stub.stop();
        loadedView("app-1", SADView.LANGUAGE_RU);
        assertEquals(List.of("INTERNAL_ERROR"), events);
    }

    @Test
    public void linkInBannerOpensAndFiresAdClicked() throws Exception {
        SADView view = loadedView("app-1", SADView.LANGUAGE_EN);
        // Returning true tells WebView the view handled the link itself, by starting ACTION_VIEW
        // for it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/en/game"));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/en/game", opened.getDataString());
        assertTrue(events.contains("clicked"));
    }

    @Test
    public void savedBannerIsShownAgainWithoutRequest() throws Exception {
        Bundle state = new Bundle();
        loadedView("app-1", SADView.LANGUAGE_RU).saveInstanceState(state);

        SADView restored = new SADView(activity);
        restored.restoreInstanceState(state);
        assertTrue(html(restored).contains("Новая игра"));
        // The count stays at one ad request, because the restored view takes the banner from the
        // Bundle alone.
        assertEquals(1, requestsTo("/ad/get/"));
    }

    @Test
    public void restoringEmptyStateKeepsLoadAdWorking() throws Exception {
        SADView view = new SADView(activity, "app-1");
        // A Bundle without saved banners must leave the view able to load as if nothing were
        // restored.
        view.restoreInstanceState(new Bundle());
        assertTrue(html(load(view, SADView.LANGUAGE_RU)).contains("Новая игра"));
        assertEquals(List.of("received"), events);
    }
}
