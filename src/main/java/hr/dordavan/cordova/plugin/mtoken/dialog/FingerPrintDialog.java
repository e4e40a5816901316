package hr.dordavan.cordova.plugin.mtoken.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import net.croz.myWay.R;

/**
 * Asks for a fingerprint while the token is loaded with biometrics. Its listener (the target
 * fragment, else the activity) is told only when the user cancels it; a dismiss() after a scan
 * tells no one.
 */
public class FingerPrintDialog extends DialogFragment {

    public interface DialogListener {
        void onDialogDismiss(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.fingerprint_dialog_message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyListener();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyListener();
    }

    private void notifyListener() {
        Object listener = getTargetFragment() != null ? getTargetFragment() : getActivity();
        if (listener instanceof DialogListener) {
            ((DialogListener) listener).onDialogDismiss(this);
        }
    }
}
