package hr.dordavan.cordova.plugin.mtoken.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import net.croz.myWay.R;

/**
 * Tells the user that the confirmed PIN differs from the new PIN; the confirm screen stays.
 */
public class IncorrectPinDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.incorrect_pin_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
