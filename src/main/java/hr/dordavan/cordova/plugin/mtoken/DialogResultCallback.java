package hr.dordavan.cordova.plugin.mtoken;

import android.content.Intent;

/**
 * This interface is used as a callback when some dialog (progress dialog or toast)
 * is dismissed, so the result of the operation is known
 */
public interface DialogResultCallback {
    /**
     * Called when dialog finishes its lifecycle
     *
     * @param requestCode to check from which dialog was result returned
     * @param resultCode  result code of the dialog
     * @param data        return data
     */
    void onDialogResult(int requestCode, int resultCode, Intent data);
}
