package hr.telleza.android.integrity;

import android.os.Parcelable;

/**
 * Defines a message as a parcelable object.
 *
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public interface ParcelableMessage extends Parcelable {

}
