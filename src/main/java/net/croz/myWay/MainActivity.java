package net.croz.myWay;

import android.os.Bundle;
import org.apache.cordova.CordovaActivity;

/** The host app's Cordova activity: loads the page that calls the plugin. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
