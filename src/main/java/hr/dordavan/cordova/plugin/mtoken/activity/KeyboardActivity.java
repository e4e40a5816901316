/*
 * Base for PIN pad screens: it routes button clicks by view id or tag to abstract hooks that
 * subclasses implement, sets the status bar layout flags, and applies the locale from LocaleHelper
 * to the activity's base context.
 */
package hr.dordavan.cordova.plugin.mtoken.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;
import hr.dordavan.cordova.plugin.mtoken.LocaleHelper;

import net.croz.myWay.R;

public abstract class KeyboardActivity extends AppCompatActivity implements View.OnClickListener {

    protected View dismissView;
    protected TextView confirmButton;
    /**
     * Digit button count that subclasses pass to the keyboard layout helper.
     */
    protected int numberOfButtons = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View targetView) {
        // Confirm and dismiss are matched by id first; every other clicked view must carry an
        // Integer tag, because the tag is cast to int.
        if (targetView.getId() == R.id.layout_pin_screen_confirm_button) {
            confirmInput();
        } else if(targetView.getId() == R.id.layout_dismiss_icon) {
            screenDismiss();
        }
        // if it is the delete button
        else if ((int) targetView.getTag() == KeyEvent.KEYCODE_ENTER) {
            removeDigit();
        }
        // if it is minus
        else if((int) targetView.getTag() == KeyEvent.KEYCODE_MINUS) {
            addMinusSign();
        } else if((int) targetView.getTag() != KeyEvent.KEYCODE_DEL) {
            if (KeyboardHelper.KEY_CODE_TO_VALUE_MAP.containsKey(targetView.getTag())) {
                addDigit(KeyboardHelper.KEY_CODE_TO_VALUE_MAP.get(targetView.getTag()));
            }
        }
    }

    protected abstract void screenDismiss();
    protected abstract void addDigit(int newDigit);
    protected abstract void addMinusSign();
    protected abstract void confirmInput();
    protected abstract void removeDigit();

    protected void setStatusBarTransparent(boolean transparent) {
        // Changes nothing below API 21; with transparent false only LAYOUT_STABLE is set, and the
        // status bar color is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (transparent) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here makes resources resolve in the locale that LocaleHelper
        // picks.
        super.attachBaseContext(LocaleHelper.setLocale(newBase));
    }
}
