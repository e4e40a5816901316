package net.croz.myWay;

import android.content.Context;
import android.os.Bundle;
import hr.dordavan.cordova.plugin.mtoken.LocaleHelper;
import org.apache.cordova.CordovaActivity;

/** The host app's Cordova activity: loads the page that calls the plugin, in the stored language. */
public class MainActivity extends CordovaActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
