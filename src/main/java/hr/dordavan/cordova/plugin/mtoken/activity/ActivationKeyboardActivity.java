/*
 * Screen for typing an activation code of exactly eight digits on the keyboard supplied by
 * `KeyboardActivity`. Digit and delete presses update the shown code and re-check the confirm
 * button. Confirming passes the code to `AuthKeyboardActivity` through its static field, forwards
 * the result to it and closes this screen. Dismissing returns an empty `MTokenDataHolder` instead.
 */
package hr.dordavan.cordova.plugin.mtoken.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import hr.dordavan.cordova.plugin.mtoken.KeyboardHelper;
import hr.dordavan.cordova.plugin.mtoken.MTokenDataHolder;

import net.croz.myWay.R;

public class ActivationKeyboardActivity extends KeyboardActivity {

    private final static String LOG_TAG = "ActivationKeyboardActivity";
    /**
     * Starts empty and never grows beyond eight digits.
     */
    private String activationCode = "";
    private TextView tvActivationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activation_keyboard);

        tvActivationCode = findViewById(R.id.activation_code);
        tvActivationCode.setText(activationCode);

        final Button deleteButton = findViewById(R.id.PinDel);
        deleteButton.setTag(KeyEvent.KEYCODE_ENTER);
        deleteButton.setOnClickListener(this);

        confirmButton = findViewById(R.id.layout_pin_screen_confirm_button);
        confirmButton.setOnClickListener(this);

        dismissView = findViewById(R.id.layout_dismiss_icon);
        dismissView.setOnClickListener(this);

        // Run once at creation, while the code is still empty, so the confirm button starts
        // disabled.
        evaluateIfOkButtonShouldBeEnabled();

        KeyboardHelper.arrangeKeyboard(this, numberOfButtons, getWindow().getDecorView(), false);

        setStatusBarTransparent(false);
    }

    @Override
    protected void confirmInput() {
        // go on to setting a new PIN for the activation
        Intent intent = new Intent(getApplicationContext(), AuthKeyboardActivity.class);
        // The static code is set before `startActivity`, so the next screen can read it when it is
        // created.
        intent.putExtra("ACTIVITY_USAGE", "SET_NEW_PIN_TO_ACTIVATE");
        AuthKeyboardActivity.activationCode = activationCode;
        // With this flag, the PIN screen's result goes to whoever started this activity, and
        // `finish` then removes this screen from the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    @Override
    protected void screenDismiss() {
        Intent intent = new Intent();
        // The holder has every field null and is returned with `KeyboardHelper.RESULT_OK`, not a
        // cancel code.
        intent.putExtra(MTokenDataHolder.TOKEN_DATA_HOLDER, new MTokenDataHolder());
        setResult(KeyboardHelper.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void removeDigit() {
        // Deleting from an empty code does nothing.
        if (activationCode.length() > 0) {
            activationCode = activationCode.substring(0, activationCode.length() - 1);
            tvActivationCode.setText(activationCode);
            evaluateIfOkButtonShouldBeEnabled();
        }
    }

    @Override
    protected void addDigit(int newDigit) {
        // Digits past the eighth are ignored. For example, "1234567" plus 8 becomes "12345678" and
        // enables confirm, and a ninth press changes nothing.
        if (activationCode.length() < 8) {
            activationCode = activationCode + newDigit;
            tvActivationCode.setText(activationCode);
            evaluateIfOkButtonShouldBeEnabled();
        }
    }

    /**
     * Throws `IllegalStateException`, so this screen's keyboard must never send a minus sign.
     */
    @Override
    protected void addMinusSign() {
        // minus sign is not supported
        throw new IllegalStateException("Non implemented");
    }

    private void evaluateIfOkButtonShouldBeEnabled() {
        // Confirm is enabled only at exactly eight digits. Alpha, background and text colour
        // switch together with the enabled state.
        final boolean okEnabled = activationCode.length() == 8;
        confirmButton.setEnabled(okEnabled);
        confirmButton.setAlpha(okEnabled ? KeyboardHelper.ENABLED_BUTTON_ALPHA : KeyboardHelper.DISABLED_BUTTON_ALPHA);
        confirmButton.setBackgroundResource(okEnabled ? R.drawable.ok_button_enabled_shape_background :
                R.drawable.ok_button_disabled_shape_background);
        confirmButton.setTextColor(ResourcesCompat.getColor(getResources(), okEnabled ? R.color.white_text_color :
                R.color.black_text_color, null));
    }
}
