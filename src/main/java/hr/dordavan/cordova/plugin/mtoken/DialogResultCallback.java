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
     * @param returnCode result code of the dialog
     * @param dialogId   to check from which dialog was result returned
     * @param data       return data
     */
    void onDialogResult(int returnCode, int dialogId, Intent data);
}
