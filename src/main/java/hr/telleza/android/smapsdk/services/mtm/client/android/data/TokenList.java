/*
 * Describes one assigned token by type, status id, profile id, serial number and profile name. The
 * numbers are boxed Integers, so each of them may be null. It is parcelled field by field in a
 * fixed order through BiometricAuthenticator and rebuilt by the Parcel constructor, which
 * TokenListCreator calls. It also forms each element of GetAllAssignedTokensListResponse's list.
 * clone copies all five fields through the getters and setters.
 */
package hr.telleza.android.smapsdk.services.mtm.client.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.ParcelableMessage;

public class TokenList
implements ParcelableMessage {
    public static final Parcelable.Creator<TokenList> CREATOR = new TokenListCreator();
    public static final String SCHEMA_TYPE_NAME = "TokenList";
    private Integer tokenProfileId;
    private String tokenProfileName;
    private String tokenSN;
    private Integer tokenStatusId;
    private Integer tokenType;

    public TokenList() {
    }

    public TokenList(Parcel parcel) {
        // Order must match writeToParcel: tokenType, tokenStatusId, tokenProfileId, tokenSN,
        // tokenProfileName. A mismatch would cast a value to the wrong type or put it in the wrong
        // field.
        this.tokenType = (Integer)BiometricAuthenticator.readParcelValue(parcel);
        this.tokenStatusId = (Integer)BiometricAuthenticator.readParcelValue(parcel);
        this.tokenProfileId = (Integer)BiometricAuthenticator.readParcelValue(parcel);
        this.tokenSN = (String)BiometricAuthenticator.readParcelValue(parcel);
        this.tokenProfileName = (String)BiometricAuthenticator.readParcelValue(parcel);
    }

    /**
     * Arguments follow the same order as the parcel layout, numbers first and then the two
     * strings.
     */
    public TokenList(Integer tokenType, Integer tokenStatusId, Integer tokenProfileId, String tokenSN, String tokenProfileName) {
        this.tokenType = tokenType;
        this.tokenStatusId = tokenStatusId;
        this.tokenProfileId = tokenProfileId;
        this.tokenSN = tokenSN;
        this.tokenProfileName = tokenProfileName;
    }

    @Override
    public ParcelableMessage clone() {
        // Copies through the accessors; Integer and String values are immutable, so sharing them
        // leaves the copy independent of this object.
        TokenList tokenList = new TokenList();
        tokenList.setTokenType(this.getTokenType());
        tokenList.setTokenStatusId(this.getTokenStatusId());
        tokenList.setTokenProfileId(this.getTokenProfileId());
        tokenList.setTokenSN(this.getTokenSN());
        tokenList.setTokenProfileName(this.getTokenProfileName());
        return tokenList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSchemaTypeName() {
        return SCHEMA_TYPE_NAME;
    }

    public Integer getTokenProfileId() {
        return this.tokenProfileId;
    }

    public String getTokenProfileName() {
        return this.tokenProfileName;
    }

    public String getTokenSN() {
        return this.tokenSN;
    }

    public Integer getTokenStatusId() {
        return this.tokenStatusId;
    }

    public Integer getTokenType() {
        return this.tokenType;
    }

    public void setTokenProfileId(Integer tokenProfileId) {
        this.tokenProfileId = tokenProfileId;
    }

    public void setTokenProfileName(String tokenProfileName) {
        this.tokenProfileName = tokenProfileName;
    }

    public void setTokenSN(String tokenSN) {
        this.tokenSN = tokenSN;
    }

    public void setTokenStatusId(Integer tokenStatusId) {
        this.tokenStatusId = tokenStatusId;
    }

    public void setTokenType(Integer tokenType) {
        this.tokenType = tokenType;
    }

    @Override
    public String toString() {
        return SCHEMA_TYPE_NAME;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Five values are written, one per field, in exactly the order the Parcel constructor
        // reads them.
        BiometricAuthenticator.writeParcelValue(parcel, this.tokenType);
        BiometricAuthenticator.writeParcelValue(parcel, this.tokenStatusId);
        BiometricAuthenticator.writeParcelValue(parcel, this.tokenProfileId);
        BiometricAuthenticator.writeParcelValue(parcel, this.tokenSN);
        BiometricAuthenticator.writeParcelValue(parcel, this.tokenProfileName);
    }
}
