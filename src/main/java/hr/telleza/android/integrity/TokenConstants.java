/*
 * Holds the module's named constants as SecureBuffer and ProtectedValue objects, each created once
 * during class initialization. Most SecureBuffer values come from a RandomValueFactory call chain
 * ending in b(), and the integer codes come from ProtectedValue.ofInt. Several nested-class fields
 * are plain references to other fields, so two names can point to one object, and reading such a
 * field first initializes the class it refers to. KeystoreRsaCipher passes
 * KEYSTORE_PROVIDER.toString() as the provider name when it looks up its keystore and key-pair
 * generator.
 */
package hr.telleza.android.integrity;

import hr.telleza.android.tokenbasesdk.dataModel.ProtectedValue;
import hr.telleza.android.tokenbasesdk.dataModel.RandomValueFactory;
import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;

/**
 * Only static members live here. Each nested class initializes on the first use of one of its
 * fields, not together with TokenConstants.
 */
public final class TokenConstants {
    /**
     * Each chain runs once, in textual order together with the static blocks, and the field holds
     * whatever the final b() returns.
     */
    public static final SecureBuffer DEFAULT_TOKEN_ID = RandomValueFactory.create()
            .s()
            .ac()
            .S()
            .ag()
            .G()
            .v()
            .ag()
            .k()
            .al()
            .m()
            .F()
            .x()
            .K()
            .ai()
            .ao()
            .ag()
            .k()
            .b();
    public static final SecureBuffer DEFAULT_SERIAL = RandomValueFactory.create()
            .m()
            .p()
            .p()
            .ag()
            .l()
            .l()
            .w()
            .ac()
            .S()
            .ag()
            .G()
            .b();
    public static final SecureBuffer DEFAULT_PIN_ID = RandomValueFactory.create()
            .l()
            .L()
            .l()
            .e()
            .ac()
            .ao()
            .al()
            .F()
            .ag()
            .ap()
            .f()
            .f()
            .O()
            .ah()
            .b();
    /**
     * Opens with the same four calls as EXTRA_DATA and TIME_INTERVAL.
     */
    public static final SecureBuffer DEFAULT_SEED = RandomValueFactory.create()
            .s()
            .al()
            .ai()
            .ag()
            .d()
            .ac()
            .k()
            .k()
            .ag()
            .p()
            .s()
            .al()
            .ac()
            .G()
            .O()
            .G()
            .v()
            .ag()
            .p()
            .b();

    static {
        RandomValueFactory.create()
                .p()
                .I()
                .m()
                .F()
                .F()
                .ag()
                .G()
                .V()
                .ag()
                .x()
                .K()
                .ai()
                .ao()
                .ag()
                .k()
                .b();
    }

    public static final SecureBuffer SIGN_KEY = RandomValueFactory.create()
            .at()
            .al()
            .G()
            .V()
            .ag()
            .k()
            .f()
            .k()
            .al()
            .G()
            .s()
            .aq()
            .ag()
            .ae()
            .b();
    /**
     * Its toString() names the provider for KeyStore.getInstance and KeyPairGenerator.getInstance,
     * so changing this chain changes which keystore holds the RSA keys.
     */
    public static final SecureBuffer KEYSTORE_PROVIDER = RandomValueFactory.create()
            .ap()
            .G()
            .ah()
            .k()
            .ac()
            .al()
            .ah()
            .aq()
            .ag()
            .ae()
            .v()
            .s()
            .ac()
            .k()
            .ag()
            .b();
    /**
     * MAC_KEY and HASH_KEY share all calls except the eleventh to thirteenth (B, v, ap here
     * against U, al, G there). WRAP_KEY shares only their first ten.
     */
    public static final SecureBuffer MAC_KEY = RandomValueFactory.create()
            .Y()
            .al()
            .ac()
            .ai()
            .ag()
            .s()
            .k()
            .al()
            .p()
            .l()
            .B()
            .v()
            .ap()
            .aq()
            .ag()
            .ae()
            .v()
            .K()
            .j()
            .al()
            .L()
            .b();
    public static final SecureBuffer HASH_KEY = RandomValueFactory.create()
            .Y()
            .al()
            .ac()
            .ai()
            .ag()
            .s()
            .k()
            .al()
            .p()
            .l()
            .U()
            .al()
            .G()
            .aq()
            .ag()
            .ae()
            .v()
            .K()
            .j()
            .al()
            .L()
            .b();
    public static final SecureBuffer WRAP_KEY = RandomValueFactory.create()
            .Y()
            .al()
            .ac()
            .ai()
            .ag()
            .s()
            .k()
            .al()
            .p()
            .l()
            .v()
            .ag()
            .p()
            .k()
            .ag()
            .s()
            .aq()
            .ag()
            .ae()
            .v()
            .K()
            .j()
            .j()
            .al()
            .L()
            .b();
    /**
     * UNWRAP_KEY, AGREEMENT_KEY and BACKUP_KEY share their first eighteen calls. Calls nine to
     * eighteen repeat the ten that open MAC_KEY.
     */
    public static final SecureBuffer UNWRAP_KEY = RandomValueFactory.create()
            .ap()
            .ah()
            .aj()
            .m()
            .G()
            .p()
            .ag()
            .ah()
            .Y()
            .al()
            .ac()
            .ai()
            .ag()
            .s()
            .k()
            .al()
            .p()
            .l()
            .B()
            .v()
            .ap()
            .aq()
            .ag()
            .ae()
            .v()
            .K()
            .j()
            .j()
            .al()
            .L()
            .b();
    /**
     * After the shared eighteen calls this chain ends with U, al, G, the same three that follow
     * HASH_KEY's ten-call opening.
     */
    public static final SecureBuffer AGREEMENT_KEY = RandomValueFactory.create()
            .ap()
            .ah()
            .aj()
            .m()
            .G()
            .p()
            .ag()
            .ah()
            .Y()
            .al()
            .ac()
            .ai()
            .ag()
            .s()
            .k()
            .al()
            .p()
            .l()
            .U()
            .al()
            .G()
            .b();
    public static final SecureBuffer BACKUP_KEY = RandomValueFactory.create()
            .ap()
            .ah()
            .aj()
            .m()
            .G()
            .p()
            .ag()
            .ah()
            .Y()
            .al()
            .ac()
            .ai()
            .ag()
            .s()
            .k()
            .al()
            .p()
            .l()
            .N()
            .G()
            .p()
            .k()
            .ae()
            .f()
            .s()
            .al()
            .ac()
            .G()
            .aq()
            .ag()
            .ae()
            .b();

    static {
        SecureBuffer.fromString("http://neki server:8888");
    }

    public static final class PolicyConstants {
        /**
         * TIME_BASED is built here, while EVENT_BASED is taken from SignatureConstants.
         */
        public static final SecureBuffer TIME_BASED = RandomValueFactory.create()
                .c()
                .at()
                .N()
                .ar()
                .e()
                .ap()
                .d()
                .X()
                .ap()
                .U()
                .U()
                .b();
        /**
         * This is the same object as SignatureConstants.EVENT_BASED, so initializing
         * PolicyConstants also initializes SignatureConstants and runs both of its chains.
         */
        public static final SecureBuffer EVENT_BASED = SignatureConstants.EVENT_BASED;
    }

    public static final class SignatureConstants {
        public static final SecureBuffer SIGNATURE_PARAMS = RandomValueFactory.create()
                .v()
                .M()
                .v()
                .e()
                .w()
                .e()
                .ar()
                .B()
                .N()
                .d()
                .ad()
                .ab()
                .N()
                .B()
                .E()
                .b();
        /**
         * Shares its first seven calls with SIGNATURE_PARAMS.
         */
        public static final SecureBuffer EVENT_BASED = RandomValueFactory.create()
                .v()
                .M()
                .v()
                .e()
                .w()
                .e()
                .ar()
                .ap()
                .U()
                .ad()
                .d()
                .ap()
                .z()
                .E()
                .U()
                .v()
                .N()
                .b();
    }

    public static final class TypeCodes {
        /**
         * Each code is its own ProtectedValue object. TYPE_3 and TYPE_3_ALIAS hold the same
         * integer 3 but are distinct instances, so a reference comparison tells them apart.
         */
        public static final ProtectedValue TYPE_0 = ProtectedValue.ofInt(0);
        public static final ProtectedValue TYPE_1 = ProtectedValue.ofInt(1);
        public static final ProtectedValue TYPE_2 = ProtectedValue.ofInt(2);
        public static final ProtectedValue TYPE_3 = ProtectedValue.ofInt(3);
        public static final ProtectedValue TYPE_4 = ProtectedValue.ofInt(4);
        /**
         * Sections.RECOVERY refers to this instance, while ChallengeConstants.INTEGRITY_CHALLENGE
         * refers to TYPE_3.
         */
        public static final ProtectedValue TYPE_3_ALIAS = ProtectedValue.ofInt(3);
    }

    public static final class HashConstants {
        public static final SecureBuffer HASH_PARAMS_WITH_APPLICATION_ID = RandomValueFactory.create()
                .w()
                .ad()
                .w()
                .U()
                .b();
        /**
         * Differs from HASH_PARAMS_WITH_APPLICATION_ID only in its first call, T instead of w.
         */
        public static final SecureBuffer HASH_PARAMS_WITHOUT_FINGERPRINT = RandomValueFactory.create()
                .T()
                .ad()
                .w()
                .U()
                .b();

        static {
            RandomValueFactory.create()
                    .ad()
                    .d()
                    .B()
                    .ap()
                    .b();
        }
    }

    public static final class AttributeNames {
        /**
         * The same object is also reachable as SlotKeys.NAME.
         */
        public static final SecureBuffer KEY_ID = RandomValueFactory.create()
                .m()
                .f()
                .f()
                .F()
                .al()
                .p()
                .m()
                .s()
                .al()
                .ac()
                .G()
                .U()
                .k()
                .ac()
                .j()
                .al()
                .F()
                .ag()
                .x()
                .m()
                .ai()
                .ag()
                .b();
        /**
         * The same object is reachable as APP_TYPE below and as SlotKeys.TYPE_CODE.
         */
        public static final SecureBuffer KEY_USAGE = RandomValueFactory.create()
                .m()
                .K()
                .s()
                .I()
                .w()
                .ae()
                .f()
                .ag()
                .O()
                .ah()
                .b();
        public static final SecureBuffer ALGORITHM = RandomValueFactory.create()
                .m()
                .F()
                .V()
                .ac()
                .k()
                .al()
                .s()
                .I()
                .ai()
                .b();
        /**
         * Built by the same call sequence as PLAIN_SECRET.
         */
        public static final SecureBuffer SECRET = RandomValueFactory.create()
                .l()
                .ag()
                .p()
                .k()
                .ag()
                .s()
                .b();
        /**
         * Its four calls also open TIME_INTERVAL and DEFAULT_SEED.
         */
        public static final SecureBuffer EXTRA_DATA = RandomValueFactory.create()
                .s()
                .al()
                .ai()
                .ag()
                .b();
        /**
         * The same object is also reachable as TIME_STEP.
         */
        public static final SecureBuffer TIME_INTERVAL = RandomValueFactory.create()
                .s()
                .al()
                .ai()
                .ag()
                .O()
                .G()
                .s()
                .ag()
                .k()
                .aj()
                .m()
                .F()
                .b();
        /**
         * Built by the same call sequence as PLAIN_COUNTER.
         */
        public static final SecureBuffer COUNTER = RandomValueFactory.create()
                .ai()
                .ac()
                .aj()
                .al()
                .G()
                .V()
                .at()
                .m()
                .p()
                .s()
                .ac()
                .k()
                .b();
        /**
         * The same object is also reachable as CODE_DIGITS.
         */
        public static final SecureBuffer LENGTH = RandomValueFactory.create()
                .p()
                .ac()
                .ah()
                .ag()
                .c()
                .al()
                .V()
                .al()
                .s()
                .l()
                .b();
        /**
         * The same object is also reachable as ADD_CHECKSUM.
         */
        public static final SecureBuffer LOCKED = RandomValueFactory.create()
                .m()
                .ah()
                .ah()
                .d()
                .I()
                .ag()
                .p()
                .S()
                .l()
                .K()
                .ai()
                .b();
        /**
         * The same object is also reachable as TRUNCATION_OFFSET.
         */
        public static final SecureBuffer REMAINING_ATTEMPTS = RandomValueFactory.create()
                .s()
                .k()
                .K()
                .G()
                .p()
                .m()
                .s()
                .al()
                .ac()
                .G()
                .ad()
                .j()
                .j()
                .l()
                .ag()
                .s()
                .b();
        /**
         * The same object is also reachable as OCRA_SUITE.
         */
        public static final SecureBuffer FORMAT = RandomValueFactory.create()
                .ac()
                .p()
                .k()
                .m()
                .v()
                .K()
                .al()
                .s()
                .ag()
                .b();
        /**
         * This is a separate object from SECRET, not a reference to it, though the calls match.
         */
        public static final SecureBuffer PLAIN_SECRET = RandomValueFactory.create()
                .l()
                .ag()
                .p()
                .k()
                .ag()
                .s()
                .b();
        /**
         * This is a separate object from COUNTER, not a reference to it, though the calls match.
         */
        public static final SecureBuffer PLAIN_COUNTER = RandomValueFactory.create()
                .ai()
                .ac()
                .aj()
                .al()
                .G()
                .V()
                .at()
                .m()
                .p()
                .s()
                .ac()
                .k()
                .b();

        static {
            RandomValueFactory.create()
                    .l()
                    .ag()
                    .p()
                    .k()
                    .ag()
                    .s()
                    .z()
                    .ag()
                    .G()
                    .V()
                    .s()
                    .I()
                    .b();
        }

        /*
         * The names OcraHandler reads, for the attributes TokenExchange writes.
         */
        public static final SecureBuffer APP_TYPE = KEY_USAGE;
        /**
         * These assignments copy references, so each pair names one SecureBuffer. They depend on
         * textual order: moving one above its source would read null or fail to compile.
         */
        public static final SecureBuffer MODE = ALGORITHM;
        public static final SecureBuffer TIME_STEP = TIME_INTERVAL;
        public static final SecureBuffer CODE_DIGITS = LENGTH;
        public static final SecureBuffer OCRA_SUITE = FORMAT;
        public static final SecureBuffer ADD_CHECKSUM = LOCKED;
        public static final SecureBuffer TRUNCATION_OFFSET = REMAINING_ATTEMPTS;
    }

    /**
     * Slot type codes stored under KEY_USAGE; OcraHandler looks slots up by the TypeCodes values.
     */
    public static final class ChallengeConstants {
        /**
         * The challenge kinds reuse the TypeCodes objects rather than building new ones, so
         * OTP_CHALLENGE is the very instance TYPE_1.
         */
        public static final ProtectedValue OTP_CHALLENGE = TypeCodes.TYPE_1;
        public static final ProtectedValue CR_CHALLENGE = TypeCodes.TYPE_2;
        public static final ProtectedValue INTEGRITY_CHALLENGE = TypeCodes.TYPE_3;
        public static final ProtectedValue STATIC_PASSWORD = TypeCodes.TYPE_4;
    }

    /**
     * The attributes a slot is found by: its type code and its application name.
     */
    public static final class SlotKeys {
        /**
         * Reading either field initializes AttributeNames, which runs all of its chains.
         */
        public static final SecureBuffer TYPE_CODE = AttributeNames.KEY_USAGE;
        public static final SecureBuffer NAME = AttributeNames.KEY_ID;
    }

    public static final class Sections {
        /**
         * Uses TYPE_3_ALIAS, so this code equals INTEGRITY_CHALLENGE in value but not in identity.
         */
        public static final ProtectedValue RECOVERY = TypeCodes.TYPE_3_ALIAS;
    }

    public static final class Slots {
        /**
         * This is the same object as HASH_PARAMS_WITH_APPLICATION_ID.
         */
        public static final SecureBuffer RECOVERY = HashConstants.HASH_PARAMS_WITH_APPLICATION_ID;
    }

    public static final class Attributes {
        /**
         * Points at SECRET, not at PLAIN_SECRET, though both come from the same calls.
         */
        public static final SecureBuffer RECOVERY_SECRET = AttributeNames.SECRET;
    }
}
