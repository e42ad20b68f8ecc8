/*
 * A WebView that fetches an ad list for an app id and place, keeps the banners whose packages are
 * not installed, and shows the first one as HTML. setApplicationId, or the two-argument
 * constructor, stores the app id and starts a one-time install report. loadAd requests ad data on
 * a worker thread and posts listener callbacks and view updates to the handler, so they run on the
 * thread that created the view. prepareAdPlaceData fills bannerList and adPlaceSize, and showAd
 * sizes the view and loads the first banner, which onPageFinished makes visible. saveInstanceState
 * and restoreInstanceState carry the banner list across recreation without a new request.
 */
package com.melmelix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melmelix.lib.utils.Base64;
import com.melmelix.lib.utils.UrlLoader;
import com.melmelix.lib.utils.Utils;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SADView extends WebView {

    protected static final String TAG = "StartAD";
    protected static final String URL_GET_AD = "http://api.startad.mobi/ad/get/?aid=%s&pid=%s&l=%s&did=%s";
    protected static final String URL_INSTALL = "http://api.startad.mobi/ad/install/?aid=%s&did=%s";

    public static final String LANGUAGE_RU = "ru";
    public static final String LANGUAGE_EN = "en";

    public static final String PLACE_ID_DEFAULT = "default";

    public static final int BANNERSIZE_120 = 120;
    public static final int BANNERSIZE_80 = 80;

    protected static final String FIELD_BANNERLIST = "bannerList";
    protected static final String FIELD_ADPLACESIZE = "adPlaceSize";

    protected String showedLanguage;
    /**
     * Index of the banner being shown; it is -1 until showAd loads one, and showAd only ever sets
     * it to 0.
     */
    protected int showedAdIndex = -1;

    protected String applicationId;
    protected SADInstallManager installManager;

    protected ArrayList<SADBannerData> bannerList = new ArrayList<SADBannerData>();
    /**
     * Banner height in dp; reset to 80 before each parse and whenever the server sends no usable
     * size.
     */
    protected int adPlaceSize = BANNERSIZE_80;

    protected SADListener listener;
    /**
     * Created with the view, so it posts to the thread that constructed the view; loadAd and
     * postError use it to get back from the worker thread.
     */
    protected Handler handler = new Handler();
    protected String deviceId;

    public interface SADListener {
        void onReceiveAd();

        void onShowedAd();

        void noAdFound();

        void onAdClicked();

        void onError(ErrorCode error);
    }

    public enum ErrorCode {
        INTERNAL_ERROR,
        RECEIVEAD_ERROR,
        SHOWAD_ERROR
    }


    public SADView(Context context) {
        super(context);

        // Hidden until a banner finishes loading in onPageFinished.
        setVisibility(GONE);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        // This height is the raw adPlaceSize value; updateHeight later replaces it with the value
        // converted from dp.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, adPlaceSize));
        // Replaces the plain client set above.
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    openUrl(url);

                    if (listener != null) {
                        listener.onAdClicked();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Returning true stops the WebView from navigating itself; the link opens through
                // an ACTION_VIEW intent instead, and onAdClicked fires only when that call does
                // not throw.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setVisibility(VISIBLE);

                if (listener != null) {
                    listener.onShowedAd();
                }
            }
        });
    }

    public SADView(Context context, String applicationId) {
        this(context);

        setApplicationId(applicationId);
    }

    /**
     * Each call runs checkInstall, which starts a network request only if this id has no stored
     * install flag.
     */
    public void setApplicationId(String appId) {
        applicationId = appId;
        getInstallManager().checkInstall(applicationId, getDeviceId());
    }

    public void setAdListener(SADListener listener) {
        this.listener = listener;
    }

    public void loadAd(String language) {
        loadAd(PLACE_ID_DEFAULT, language);
    }

    public void loadAd(final String placeId, final String language) {
        showedLanguage = language;
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    UrlLoader ul = new UrlLoader();
                    JSONObject response = ul.loadUrlJSONObjectData(String.format(URL_GET_AD, applicationId, placeId, language, getDeviceId()));
                    if (response == null) {
                        postError(ErrorCode.RECEIVEAD_ERROR);
                        return;
                    }
                    if (!response.isNull("error")) {
                        Log.d(TAG, "Error: " + response.toString());

                        postError(ErrorCode.RECEIVEAD_ERROR);
                        return;
                    }

                    // onReceiveAd is queued before the data is read, so a response with no "data"
                    // object gives onReceiveAd followed by onError(INTERNAL_ERROR).
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onReceiveAd();
                            }
                        }
                    });

                    final JSONObject data = response.getJSONObject("data");

                    // Parsing and display run on the handler thread, so bannerList is changed
                    // there and not on this worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            prepareAdPlaceData(data);
                            showAd();
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();

                    postError(ErrorCode.INTERNAL_ERROR);
                }
            }
        }.start();
    }

    /**
     * Delivers the error on the handler thread rather than on the calling worker thread.
     */
    protected void postError(final ErrorCode error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    protected void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(i);
    }

    protected void clearAdPlaceData() {
        bannerList.clear();
        adPlaceSize = BANNERSIZE_80;
    }

    protected void prepareAdPlaceData(JSONObject data) {
        clearAdPlaceData();

        // optInt gives 0 for a missing or non-numeric value, and 0 falls back to 80; a banner_size
        // of 120 stays 120.
        adPlaceSize = data.optInt("banner_size") == 0 ? BANNERSIZE_80 : data.optInt("banner_size");

        JSONArray ads = data.optJSONArray("ad");
        if (ads == null || ads.length() == 0) {
            return;
        }

        for (int i = 0; i < ads.length(); i++) {
            SADBannerData banner = new SADBannerData();
            JSONObject bnObj = ads.optJSONObject(i);
            // Entries that are not JSON objects are skipped; string fields missing from an object
            // become empty strings through optString.
            if (bnObj != null) {
                banner.appPackage = bnObj.optString("package");
                banner.html = bnObj.optString("html");
                banner.appId = bnObj.optString("app_id");
                bannerList.add(banner);
            }
        }

        // Installed-app filtering needs an Activity; with any other Context the list is kept
        // unfiltered.
        if (getContext() instanceof Activity) {
            bannerList = Utils.removeInstalledApps((Activity) getContext(), bannerList);
        }
    }

    protected void updateHeight() {
        // Converts the dp size to pixels for the current screen, e.g. 80 dp at a density of 2.0
        // gives 160 px.
        getLayoutParams().height = Utils.convertDpToPixel(adPlaceSize, getContext());
        setLayoutParams(getLayoutParams());
    }

    /**
     * With an empty list it reports noAdFound and leaves the view as it is, without resizing or
     * loading anything.
     */
    protected void showAd() {
        if (bannerList.size() == 0) {
            if (listener != null) {
                listener.noAdFound();
            }
            return;
        }

        updateHeight();

        try {
            showedAdIndex = 0;
            // Only the first banner is shown; its HTML is turned into UTF-8 bytes and then Base64,
            // so loadData receives it with the "base64" encoding.
            loadData(Base64.encodeBytes(bannerList.get(showedAdIndex).html.getBytes("UTF-8"), 1),
                    "text/html; charset=utf-8", "base64");
        } catch (Exception e) {
            e.printStackTrace();

            // On failure it hides the view and calls onError directly on the current thread rather
            // than through postError.
            setVisibility(GONE);

            if (listener != null) {
                listener.onError(ErrorCode.SHOWAD_ERROR);
            }
        }
    }

    /**
     * Created on first use with the view's Context.
     */
    protected SADInstallManager getInstallManager() {
        if (installManager == null) {
            installManager = new SADInstallManager(getContext());
        }

        return installManager;
    }

    public void saveInstanceState(Bundle bundle) {
        // Nothing is saved when no banners are held, so a later restore finds no key and does
        // nothing.
        if (bundle == null || bannerList == null || bannerList.size() == 0) {
            return;
        }

        bundle.putSerializable(FIELD_BANNERLIST, bannerList);
        bundle.putInt(FIELD_ADPLACESIZE, adPlaceSize);
        Log.d(TAG, "State saved.");
    }

    @SuppressWarnings("unchecked")
    public void restoreInstanceState(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(FIELD_BANNERLIST)) {
            return;
        }

        try {
            bannerList = (ArrayList<SADBannerData>) bundle.getSerializable(FIELD_BANNERLIST);
            // Falls back to 80 when the size key is absent; showAd then shows the first restored
            // banner again without a network request.
            adPlaceSize = bundle.getInt(FIELD_ADPLACESIZE, BANNERSIZE_80);

            showAd();
            Log.d(TAG, "State restored.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds "<serial>_<ANDROID_ID>" and hashes it with md5. The serial is read from
     * android.os.SystemProperties through reflection, and either part becomes a fixed word when
     * its lookup throws. The result is cached in deviceId.
     */
    protected String getDeviceId() {
        if (deviceId == null) {
            StringBuilder sb = new StringBuilder();

            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                sb.append((String) get.invoke(c, "ro.serialno"));
            } catch (Exception e) {
                sb.append("serialno");
            }
            sb.append("_");
            try {
                sb.append(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            } catch (Exception e) {
                sb.append("androidid");
            }

            deviceId = md5(sb.toString());
        }

        return deviceId;
    }

    /**
     * Returns the lowercase hex of the MD5 digest of the string's bytes in the platform default
     * charset, which is 32 characters; if MD5 is unavailable, the input is returned unchanged.
     */
    protected String md5(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] bytes = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(0xFF & bytes[i]);
                // Pads single-digit bytes, e.g. 0x0A gives "a" and becomes "0a", keeping two
                // characters per byte.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return string;
    }
}
