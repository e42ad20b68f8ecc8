/*
 * Records, per app id, whether an install has already been reported to the ad server, so each id
 * is reported at most once per device while the stored flags persist. checkInstall reads the
 * private "installs" preferences. Only when no flag exists does it start a background thread that
 * calls the install URL. When the response has no error field, it writes the flag through
 * saveInstall.
 */
package com.melmelix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melmelix.lib.utils.UrlLoader;

import org.json.JSONObject;

public class SADInstallManager {

    protected String SHARED_PREF_NAME_INSTALLS = "installs";
    protected SharedPreferences sharedPrefs;


    public SADInstallManager(Context ctx) {
        sharedPrefs = ctx.getSharedPreferences(SHARED_PREF_NAME_INSTALLS, Context.MODE_PRIVATE);
    }

    protected void saveInstall(String appId) {
        if (sharedPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(appId, true);
        // commit writes synchronously; here it runs on the worker thread that checkInstall starts.
        editor.commit();
        Log.d(SADView.TAG, "Install status saved");
    }

    protected Boolean isInstalled(String appId) {
        if (sharedPrefs == null) {
            return false;
        }

        return sharedPrefs.getBoolean(appId, false);
    }

    protected void checkInstall(final String publisherAppId, final String deviceId) {
        if (isInstalled(publisherAppId)) {
            Log.d(SADView.TAG, "already installed");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    UrlLoader ul = new UrlLoader();
                    JSONObject response = ul.loadUrlJSONObjectData(String.format(SADView.URL_INSTALL, publisherAppId, deviceId));
                    // The flag is stored only when "error" is absent or JSON null, so a failed
                    // report is tried again on the next checkInstall.
                    if (!response.isNull("error")) {
                        Log.d(SADView.TAG, "Error: " + response.toString());
                        return;
                    }

                    saveInstall(publisherAppId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

}
