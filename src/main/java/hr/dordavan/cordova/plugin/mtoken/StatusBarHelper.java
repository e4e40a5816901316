package hr.dordavan.cordova.plugin.mtoken;

import android.os.Build;
import android.util.Log;
import android.view.View;

import org.apache.cordova.CordovaInterface;

/**
 * Styles the Cordova activity's status bar as the plugin's own screens style theirs
 * (KeyboardActivity.setStatusBarTransparent(false)).
 */
public final class StatusBarHelper {

    private StatusBarHelper() {
    }

    public static void setStatusBarUI(CordovaInterface cordova, String logTag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cordova.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            Log.d(logTag, "Status bar styled");
        }
    }
}
