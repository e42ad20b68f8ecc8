/*
 * Menu screen activity. On creation it shows the menu layout, appends a SADView to a LinearLayout
 * and calls loadAd with "ru" or "en" depending on the device's system language, then makes this
 * activity the play button's click listener. Clicking play starts MainActivity, and onDestroy
 * destroys the SADView before the activity's own teardown.
 */
package ru.galsalio.myapplication;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melmelix.lib.SADView;

import java.util.Locale;

public class Menu extends AppCompatActivity implements View.OnClickListener  {

    Button buttonPlay;
    protected SADView sadView;









    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        sadView = new SADView(this, "YOUR_SADVIEW_APP_ID");
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.myleaner);
        linearLayout.addView(sadView);
        // Only "ru" and "en" reach loadAd; any other language, such as "de", leaves the view
        // without a load call.
        switch (getSystemLocale().getLanguage()) {
            case "ru":
                sadView.loadAd("ru");
                break;
            case "en":
                sadView.loadAd("en");
                break;
        }
        /////////////////////////////////////////CONNECTION LAYOUT INTO JAVA CODE// SETED ON CLICK LISTNER

        buttonPlay = (Button) findViewById(R.id.btnPlay);
        buttonPlay.setOnClickListener(this);

    }
    /**
     * Reads the device-wide configuration rather than the app's own, taking the first entry of the
     * locale list on API 24 and later, and the single deprecated locale field before that.
     */
    public static Locale getSystemLocale(){
        //noinspection deprecation
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : Resources.getSystem().getConfiguration().locale;
    }
    @Override
    public void onDestroy(){
        // The null check skips destroy when sadView was never assigned.
        if(sadView!=null)
            sadView.destroy();

        super.onDestroy();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only the play button is matched; clicks from any other view routed here do nothing.
            case R.id.btnPlay:

                startActivity(new Intent(this, MainActivity.class));

                break;
        }
    }
}
