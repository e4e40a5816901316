/*
 * Produces one-time passwords, OCRA challenge-responses and MAC codes for token slots held in a
 * SlotTable. Each calculation looks up a slot by its type code and token id, then decrypts the
 * stored secret. It hands the slot's parameters to OtpCheckDigitCalculator or OcraCalculator.
 * Counter-based slots have their counter incremented and written back only after the value is
 * computed, so the next call uses the next counter. resetState overwrites the secrets of slots of
 * type codes 1 to 4 with random bytes.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.tokenbasesdk.dataModel.AttributeSet;
import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.dataModel.SecureNumber;
import hr.telleza.android.tokenbasesdk.dataModel.SlotTable;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.security.SecureRandom;

/**
 * Computes OTP, OCRA challenge-response and MAC values for the stored token applications.
 */
public final class OcraHandler implements TokenCalculator {

    /**
     * Shared by all calculations; counters and secrets are updated in place through the
     * AttributeSet entries it returns.
     */
    private SlotTable tokenStore;

    public OcraHandler(SlotTable tokenStore) {
        this.tokenStore = tokenStore;
    }

    /**
     * Serves both calculateMac and calculateMds: every data item is checked against the suite's Q
     * length and then concatenated in order, and the result is computed as one OCRA challenge.
     */
    private SecureBuffer computeMacOtp(SecureBuffer[] macData, SecureBuffer tokenId) throws TokenException {
        ProtectedValue slotType = TokenConstants.TypeCodes.TYPE_3;

        AttributeSet tokenEntry = tokenStore.findSlot(slotType, tokenId);
        if (tokenEntry == null) {
            throw new NullPointerException("No such application (TAC)");
        }

        if (macData == null || macData.length == 0) {
            throw new NullPointerException("Invalid number of MAC data");
        }

        // Lowercased only to parse the Q field; generateOcra below receives the suite as stored.
        SecureBuffer suite = new SecureBuffer(tokenEntry.findValue(TokenConstants.AttributeNames.OCRA_SUITE.key())).toLowerCase();
        // part of the OCRA suite after the first ':'
        SecureBuffer protocolDesc = suite.substring(suite.indexOf(':') + 1, suite.length());
        int qLocation = protocolDesc.indexOf('q', 0);

        if (qLocation == -1) {
            throw new RuntimeException("Mandatory Q missing in OCRA suite");
        }

        // the two characters after "q" and its format letter give the maximum data length
        int maxLength = new SecureNumber(protocolDesc.substring(qLocation + 2, qLocation + 4)).toInt();
        SecureBuffer combinedData = new SecureBuffer();

        for (int i = 0; i < macData.length; i++) {
            if (macData[i] == null) {
                throw new NullPointerException("MAC data is null");
            }
            if (macData[i].length() > maxLength) {
                throw new NullPointerException("Invalid MAC data length");
            }
            combinedData = combinedData.concat(macData[i], true);
        }

        boolean needsCounterInc = OcraTimeSupport.isCounterBased(tokenEntry);
        boolean isTimeBased = OcraTimeSupport.isTimeBased(tokenEntry);
        long currentTime = System.currentTimeMillis();
        // Example: 90,000 ms with a 30-second step gives window 3; slots that are not time-based
        // pass 0 here, whereas calculateCr passes null.
        long timeWindow = isTimeBased ? ((currentTime / 1000) / OcraTimeSupport.timeStep(tokenEntry)) : 0;

        SecureBuffer result = OcraCalculator.generateOcra(
                new SecureBuffer(tokenEntry.findValue(TokenConstants.AttributeNames.OCRA_SUITE)),
                tokenEntry.findValue(TokenConstants.AttributeNames.SECRET).decrypt(CryptoUtils.plainCipher(), null),
                tokenEntry.findValue(TokenConstants.AttributeNames.COUNTER),
                combinedData,
                null,
                null,
                timeWindow,
                false
        );

        if (needsCounterInc) {
            ProtectedValue counterValue = tokenEntry.findValue(TokenConstants.AttributeNames.COUNTER);
            counterValue.increment();
            tokenEntry.put(TokenConstants.AttributeNames.COUNTER.key(), counterValue);
        }

        return result;
    }

    @Override
    public final SecureBuffer calculateOtp(SecureBuffer tokenId) throws TokenException {
        AttributeSet tokenEntry = tokenStore.findSlot(TokenConstants.TypeCodes.TYPE_1, tokenId);

        ProtectedValue tokenState;
        long curTime = System.currentTimeMillis();

        // A mode that is neither time-based nor event-based uses the stored counter but leaves it
        // unchanged.
        if (tokenEntry.findValue(TokenConstants.AttributeNames.MODE).equals(
                TokenConstants.PolicyConstants.TIME_BASED.getValue())) {
            long interval = (tokenEntry.findValue(TokenConstants.AttributeNames.TIME_STEP.key()) != null) ?
                    tokenEntry.findValue(TokenConstants.AttributeNames.TIME_STEP.key()).longValue() : 60;
            // TokenExchange stores 0 when the token names no interval: that takes the default too.
            tokenState = ProtectedValue.ofLong((curTime / 1000) / (interval > 0 ? interval : 60));
        } else {
            tokenState = tokenEntry.findValue(TokenConstants.AttributeNames.COUNTER.key());
        }

        SecureBuffer token = OtpCheckDigitCalculator.generateOtp(
                tokenEntry.findValue(TokenConstants.AttributeNames.SECRET).decrypt(CryptoUtils.plainCipher(), null),
                tokenState,
                tokenEntry.findValue(TokenConstants.AttributeNames.CODE_DIGITS),
                tokenEntry.findValue(TokenConstants.AttributeNames.ADD_CHECKSUM),
                tokenEntry.findValue(TokenConstants.AttributeNames.TRUNCATION_OFFSET)
        );

        // The counter is incremented after the OTP is generated, so this call used the
        // pre-increment value.
        if (tokenEntry.findValue(TokenConstants.AttributeNames.MODE).equals(
                TokenConstants.PolicyConstants.EVENT_BASED.getValue())) {
            tokenState.increment();
            tokenEntry.put(TokenConstants.AttributeNames.COUNTER.key(), tokenState);
        }

        return token;
    }

    @Override
    public final SecureBuffer calculateCr(SecureBuffer data, SecureBuffer tokenId) throws TokenException {
        // Unlike computeMacOtp, no null check is made on the slot before it is read.
        AttributeSet tokenEntry = tokenStore.findSlot(TokenConstants.TypeCodes.TYPE_2, tokenId);

        boolean needsCounterInc = OcraTimeSupport.isCounterBased(tokenEntry);
        boolean isTimeBased = OcraTimeSupport.isTimeBased(tokenEntry);
        long currentTime = System.currentTimeMillis();
        long timeWindow = isTimeBased ? ((currentTime / 1000) / OcraTimeSupport.timeStep(tokenEntry)) : 0;

        SecureBuffer result = OcraCalculator.generateOcra(
                new SecureBuffer(tokenEntry.findValue(TokenConstants.AttributeNames.OCRA_SUITE)),
                tokenEntry.findValue(TokenConstants.AttributeNames.SECRET).decrypt(CryptoUtils.plainCipher(), null),
                tokenEntry.findValue(TokenConstants.AttributeNames.COUNTER),
                data,
                null,
                null,
                isTimeBased ? timeWindow : null,
                false
        );

        if (needsCounterInc) {
            ProtectedValue counterValue = tokenEntry.findValue(TokenConstants.AttributeNames.COUNTER);
            counterValue.increment();
            tokenEntry.put(TokenConstants.AttributeNames.COUNTER.key(), counterValue);
        }

        return result;
    }

    @Override
    public final SecureBuffer calculateMds(SecureBuffer[] macDataArray, SecureBuffer tokenId) throws TokenException {
        // Several data blocks are joined into one challenge by computeMacOtp.
        return computeMacOtp(macDataArray, tokenId);
    }

    @Override
    public final String getTokenId() throws TokenException {
        return tokenStore.decryptString();
    }

    @Override
    public final SecureBuffer calculateMac(SecureBuffer macData, SecureBuffer tokenId) throws TokenException {
        // Wrapped in a one-element array so a single block passes the same Q length check.
        return computeMacOtp(new SecureBuffer[]{macData}, tokenId);
    }

    @Override
    public final void resetState() {
        SecureRandom safeRandom = new SecureRandom();

        // Each secret is replaced by random bytes of the same length. A TokenException on one slot
        // is swallowed so the remaining slots are still processed, and slots without a secret are
        // skipped.
        for (AttributeSet tokenEntry : tokenStore.getSlots()) {
            ProtectedValue tokenType = tokenEntry.findValue(TokenConstants.AttributeNames.APP_TYPE);

            if (tokenType.equals(TokenConstants.TypeCodes.TYPE_1) ||
                    tokenType.equals(TokenConstants.TypeCodes.TYPE_2) ||
                    tokenType.equals(TokenConstants.TypeCodes.TYPE_3) ||
                    tokenType.equals(TokenConstants.TypeCodes.TYPE_4)) {

                // overwrite the stored secret with random bytes
                ProtectedValue secretData = tokenEntry.findValue(TokenConstants.AttributeNames.SECRET);
                if (secretData != null) {
                    try {
                        byte[] randomBytes = new byte[secretData.length()];
                        safeRandom.nextBytes(randomBytes);
                        secretData.set(randomBytes, CryptoUtils.plainCipher());
                        BiometricAuthenticator.clearBytes(randomBytes);
                    } catch (TokenException ignored) {
                    }
                }
            }
        }
    }
}
