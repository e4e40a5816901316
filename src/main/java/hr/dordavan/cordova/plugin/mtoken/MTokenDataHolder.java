/*
 * A serializable value object that carries token results between screens as an Intent extra under
 * `TOKEN_DATA_HOLDER`. Each constructor fills a different subset of the fields and leaves the rest
 * null. The push-login payload is the only field that can change after construction.
 */
package hr.dordavan.cordova.plugin.mtoken;

import java.io.Serializable;

public class MTokenDataHolder implements Serializable {

    /**
     * Extra key under which intents carry this holder, as used in
     * `ActivationKeyboardActivity.screenDismiss`.
     */
    public static final String TOKEN_DATA_HOLDER = "MTokenDataHolder";
    private String otp;
    private String tokenSerial;
    private String status;
    private String errorDesc;
    private String activationCode;
    private String payloadForPushLogin;

    /**
     * Leaves every field null; the activation screen returns such an empty holder when it is
     * dismissed.
     */
    public MTokenDataHolder() {
    }

    public MTokenDataHolder(String activationCode) {
        this.activationCode = activationCode;
    }

    public MTokenDataHolder(String otp, String tokenSerial, String status) {
        this.otp = otp;
        this.tokenSerial = tokenSerial;
        this.status = status;
    }

    public MTokenDataHolder(String otp, String tokenSerial, String status, String errorDesc) {
        this.otp = otp;
        this.tokenSerial = tokenSerial;
        this.status = status;
        this.errorDesc = errorDesc;
    }

    public String getOtp() {
        return otp;
    }

    public String getTokenSerial() {
        return tokenSerial;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getPayloadForPushLogin() {
        return payloadForPushLogin;
    }

    /**
     * Only setter, so the payload can be attached after the holder has been built.
     */
    public void setPayloadForPushLogin(String payloadForPushLogin) {
        this.payloadForPushLogin = payloadForPushLogin;
    }
}
