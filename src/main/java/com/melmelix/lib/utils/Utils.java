/*
 * Static helpers that check for a network, convert dp to pixels, and drop banners whose package is
 * installed on the device.
 */
package com.melmelix.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import com.melmelix.lib.SADBannerData;

import java.util.ArrayList;
import java.util.List;

public class Utils {

	/**
	 * Check if network is available
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns true whenever some active network info exists, without checking whether it is
		// connected.
		return (netInfo != null);
	}

    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        // The float result is truncated toward zero, e.g. 80 dp at density 1.33 is 106.4 and
        // becomes 106.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static ArrayList<SADBannerData> removeInstalledApps(Activity ctx, ArrayList<SADBannerData> bannerList) {
        // A null or empty input is returned as the same object; otherwise a new list is built.
        if (bannerList == null || bannerList.size() == 0) {
            return bannerList;
        }

        List<ApplicationInfo> packList = ctx.getPackageManager().getInstalledApplications(0);

        ArrayList<SADBannerData> list = new ArrayList<SADBannerData>();
        for (int i=0; i<bannerList.size(); i++) {
            Boolean isInstalled = false;
            for (int j=0; j<packList.size(); j++) {
                // Compares each banner's package with every installed package name; banners with
                // an empty package or one not installed are kept, in their original order.
                if (packList.get(j).packageName.equals(bannerList.get(i).appPackage)) {
                    isInstalled = true;
                    break;
                }
            }

            if (!isInstalled) {
                list.add(bannerList.get(i));
            }
        }

        return list;
    }
}
