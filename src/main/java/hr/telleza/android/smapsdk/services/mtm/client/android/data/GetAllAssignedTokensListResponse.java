/*
 * Pairs a user id with a list of TokenList entries. They are parcelled as the user id, then the
 * list size, then each entry in order, and the Parcel constructor reads the same sequence back.
 * clone makes a deep copy by cloning each TokenList, and getSchemaTypeName and toString return the
 * same fixed name.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

import java.util.ArrayList;
import java.util.Iterator;

public class GetAllAssignedTokensListResponse
implements ParcelableMessage {
    public static final Parcelable.Creator<GetAllAssignedTokensListResponse> CREATOR = new GetAllAssignedTokensListResponseCreator();
    public static final String SCHEMA_TYPE_NAME = "GetAllAssignedTokensListResponse";
    private String userId;
    private ArrayList<TokenList> tokenListInfo;

    public GetAllAssignedTokensListResponse() {
    }

    public GetAllAssignedTokensListResponse(Parcel parcel) {
        this.userId = (String)BiometricAuthenticator.readParcelValue(parcel);
        // the list is written as its size followed by the elements
        int count = (Integer)BiometricAuthenticator.readParcelValue(parcel);
        // A negative count makes the ArrayList constructor throw IllegalArgumentException before
        // the loop starts.
        this.tokenListInfo = new ArrayList(count);
        // Counts down from the stored size. With count 2, the first pass reads an entry and leaves
        // 1, the second reads another and leaves 0, and the third returns. A count of 0 returns at
        // once with an empty list.
        do {
            int remaining = count - 1;
            if (count <= 0) return;
            // TokenList.class.cast throws ClassCastException if the parcel holds anything other
            // than a TokenList or null at this position.
            this.tokenListInfo.add(TokenList.class.cast(BiometricAuthenticator.readParcelValue(parcel)));
            count = remaining;
        } while (true);
    }

    public GetAllAssignedTokensListResponse(String userId, ArrayList<TokenList> tokenListInfo) {
        this.userId = userId;
        this.tokenListInfo = tokenListInfo;
    }

    @Override
    public ParcelableMessage clone() {
        GetAllAssignedTokensListResponse getAllAssignedTokensListResponse = new GetAllAssignedTokensListResponse();
        getAllAssignedTokensListResponse.setUserId(this.getUserId());
        // A null list stays null in the copy; null elements are kept as null at their positions,
        // and other elements are cloned so the copy shares no TokenList.
        if (this.getTokenListInfo() != null) {
            ArrayList<TokenList> arrayList = new ArrayList<TokenList>(this.getTokenListInfo().size());
            for (TokenList tokenList : this.getTokenListInfo()) {
                arrayList.add(tokenList != null ? (TokenList)tokenList.clone() : null);
            }
            getAllAssignedTokensListResponse.setTokenListInfo(arrayList);
        }
        return getAllAssignedTokensListResponse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSchemaTypeName() {
        return SCHEMA_TYPE_NAME;
    }

    public ArrayList<TokenList> getTokenListInfo() {
        return this.tokenListInfo;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setTokenListInfo(ArrayList<TokenList> tokenListInfo) {
        this.tokenListInfo = tokenListInfo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return SCHEMA_TYPE_NAME;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        BiometricAuthenticator.writeParcelValue(parcel, this.userId);
        // tokenListInfo must be non-null here because size is read without a check; an instance
        // built with the no-argument constructor and no list set cannot be parcelled.
        BiometricAuthenticator.writeParcelValue(parcel, Integer.valueOf(this.tokenListInfo.size()));
        Iterator<TokenList> iterator = this.tokenListInfo.iterator();
        while (iterator.hasNext()) {
            TokenList tokenList = iterator.next();
            BiometricAuthenticator.writeParcelValue(parcel, tokenList);
        }
    }
}
