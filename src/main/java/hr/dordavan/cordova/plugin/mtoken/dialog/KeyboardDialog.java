/*
 * Base for keypad dialogs. It routes each click to one of five abstract hooks, first by view id
 * and then by the Integer tag on key views. It also applies the device's default locale to the
 * fragment's resources on creation. Subclasses bind confirmButton and dismissView and register
 * themselves as the click listener.
 */
package hr.dordavan.cordova.plugin.mtoken.dialog;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;

import java.util.Locale;

import net.croz.myWay.R;

public abstract class KeyboardDialog extends DialogFragment implements View.OnClickListener {

    protected TextView confirmButton;
    protected View dismissView;

    /**
     * Defaults to ten. AuthKeyboardDialog passes it to KeyboardHelper.arrangeKeyboard.
     */
    protected int numberOfButtons = 10;

    @Override
    public void onClick(View v) {
        // Ids are checked before tags, because the confirm and dismiss views are matched by id.
        // Every other clicked view must carry an Integer tag.
        if (v.getId() == R.id.layout_pin_screen_confirm_button) {
            confirmInput();
        } else if (v.getId() == R.id.layout_dismiss_icon) {
            screenDismiss();
        } else if ((Integer) v.getTag() == KeyEvent.KEYCODE_ENTER) {
            removeDigit();
        } else if ((Integer) v.getTag() == KeyEvent.KEYCODE_MINUS) {
            addMinusSign();
        } else if (((Integer) v.getTag() != KeyEvent.KEYCODE_DEL)
                && (KeyboardHelper.KEY_CODE_TO_VALUE_MAP.containsKey(v.getTag()))) {
            addDigit(KeyboardHelper.KEY_CODE_TO_VALUE_MAP.get(v.getTag()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDefaultLocaleAndApplayToDialogFragment();
    }

    // forces the device's default locale onto this fragment's resources
    private void getDefaultLocaleAndApplayToDialogFragment() {
        Configuration config = new Configuration();
        config.locale = Locale.getDefault();
        getResources().updateConfiguration(config, null);
    }

    /**
     * Hooks called from onClick. Each subclass defines what confirm, dismiss, delete, digit and
     * minus do.
     */
    protected abstract void confirmInput();

    protected abstract void screenDismiss();

    protected abstract void removeDigit();

    protected abstract void addDigit(int newPinDigit);

    protected abstract void addMinusSign();
}
