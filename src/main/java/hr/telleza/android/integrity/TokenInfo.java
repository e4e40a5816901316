package hr.telleza.android.integrity;

import java.util.List;

/**
 * Result of a key-container exchange: the token serial number and one record per provisioned key.
 */
public final class TokenInfo {

    private final String serialNumber;
    private final List<TokenRecord> records;

    public TokenInfo(String serialNumber, List<TokenRecord> records) {
        this.serialNumber = serialNumber;
        this.records = records;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final List<TokenRecord> getRecords() {
        return records;
    }
}
