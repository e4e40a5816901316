/*
 * Wraps the platform fingerprint manager and an Android Keystore AES key to run a blocking
 * fingerprint check, and also carries static helpers for parcel encoding, XML pull parsing, RSA
 * cipher setup and byte and char array handling. The constructor generates a key bound to user
 * authentication and initialises a CBC cipher with it. canAuthenticate checks that the device is
 * ready. startAuthentication wraps that cipher in a CryptoObject and hands it to a new
 * FingerprintSession, which waits for FingerprintAuthCallback to report a code. writeParcelValue
 * and readParcelValue share one tagged format: an int header holding an 8-bit type tag and a
 * 24-bit size, followed by the payload.
 */
package hr.telleza.android.biometricssdk;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;

import hr.telleza.android.tokenbasesdk.dataModel.SecureBuffer;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;
import hr.telleza.android.integrity.Trace;
import hr.telleza.android.integrity.TokenConstants;
import hr.telleza.android.integrity.IAuthenticator;
import hr.telleza.android.integrity.FixedLengthRandomizer;
import hr.telleza.android.integrity.Randomizer;
import hr.telleza.android.integrity.DefaultRandomizer;
import hr.telleza.android.integrity.ElementParser;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementation of IAuthenticator interface for biometric authentication
 */
public class BiometricAuthenticator implements IAuthenticator {

    /**
     * Replaced on each startAuthentication call, so it only reflects the most recent scan.
     */
    private FingerprintSession session;
    private FingerprintManager fingerprintManager;

    private KeyGenerator keyGenerator;
    private KeyStore keyStore;
    /**
     * Initialised for encryption by the constructor and reused as the crypto object of every scan
     * started on this instance.
     */
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private SecretKey secretKey;

    /**
     * Generates the fingerprint-protected AES key and initialises the cipher with it.
     *
     * @throws TokenException - if the key or the cipher cannot be initialised
     */
    public BiometricAuthenticator() throws TokenException {
        try {
            keyStore = KeyStore.getInstance(TokenConstants.KEYSTORE_PROVIDER.toString());
            keyGenerator = KeyGenerator.getInstance("AES", TokenConstants.KEYSTORE_PROVIDER.toString());
            keyStore.load(null);
            // The key is bound to user authentication, so the cipher it initialises can only
            // complete an operation after a fingerprint scan unlocks it through the CryptoObject;
            // its purposes, block mode and padding match the AES/CBC/PKCS7 transformation
            // requested below.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(TokenConstants.SIGN_KEY.toString(), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            KeyGenParameterSpec keyGenParameterSpec = builder.build();
            keyGenerator.init(keyGenParameterSpec);
            // Generation stores the key in the Android Keystore under the SIGN_KEY alias, and
            // every construction generates again under that same alias.
            keyGenerator.generateKey();
        } catch (Exception e) {
            // Any failure, from a missing provider to a rejected spec, is recorded and surfaces
            // only as error code -123, so the cause is not passed on to the caller.
            Trace.record();
            Trace.flush();
            throw new TokenException(-123);
        }
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            keyStore.load(null);

            // The key is looked up by the alias it was generated under; Keystore entries take no
            // password, hence null.
            secretKey =
                    (SecretKey) keyStore
                            .getKey(TokenConstants.SIGN_KEY.toString(), null);

            // In encrypt mode the cipher picks its own random IV.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        } catch (Exception e) {
            Trace.record();
            Trace.flush();
            throw new TokenException(-123);
        }

    }

    /**
     * The checks run in a fixed order and the first failing one throws its own code, so this
     * method returns true or throws, never false; the API-level check comes first because
     * FingerprintManager exists only from Android M.
     */
    @Override
    public final boolean canAuthenticate(Context context) throws TokenException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw new TokenException(-105);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            throw new TokenException(-101);
        }


        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing fingerprint service and absent hardware both map to -102.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected())
            throw new TokenException(-102);

        // Checked before enrolment, so a device with no secure lock screen reports -118 even when
        // fingerprints are enrolled.
        if (!keyguardManager.isKeyguardSecure())
            throw new TokenException(-118);

        if (!fingerprintManager.hasEnrolledFingerprints())
            throw new TokenException(-103);


        return true;

    }


    /**
     * Blocks the calling thread until the scan ends and returns the code the callback stored: 0 on
     * success, negative otherwise. No handler is passed to authenticate, so callbacks arrive on
     * the main looper; calling this on the main thread would block the very callbacks it waits
     * for.
     */
    @Override
    public final int startAuthentication(Context context, CancellationSignal cancellationSignal, boolean retryOnFailure) {
        session = new FingerprintSession();
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // Every scan on this instance wraps the same cipher, the one the constructor initialised.
        cryptoObject = new FingerprintManager.CryptoObject(cipher);
        return session.runAuthentication(fingerprintManager, cryptoObject, cancellationSignal, retryOnFailure);

    }

    /**
     * Packs the type tag into the top 8 bits and the low 24 bits of size below it; e.g. tag 2 with
     * size 5 gives 0x02000005, while a negative size such as byte -1 keeps only its low 24 bits,
     * 0xffffff.
     */
    private static int encodeHeader(byte typeTag, int size) {
        return (typeTag << 24) | (0x00ffffff & size);
    }

    /**
     * Returns a FixedLengthRandomizer of the given length when both cipher and length are
     * non-null, otherwise a DefaultRandomizer; cipher is only null-checked. If SHA1PRNG is
     * unavailable, the trace is printed and error code 21 is thrown from below the catch.
     */
    public static Randomizer createRandomizer(Cipher cipher, Integer length) throws TokenException {
        try {
            if (isNotNull(cipher) && isNotNull(length)) {
                return new FixedLengthRandomizer(SecureRandom.getInstance("SHA1PRNG"), length.intValue());
            }
            return new DefaultRandomizer(SecureRandom.getInstance("SHA1PRNG"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        throw new TokenException(21);
    }

    /**
     * Reverses writeParcelValue: it reads the header, takes its 24-bit size and dispatches on the
     * top 8 bits, recursing for array elements. Tag 0, a written null, and any unknown tag fall
     * through to null. For tags 7 to 10 the value itself travels in the size field.
     */
    public static Object readParcelValue(Parcel parcel) {
        int n = parcel.readInt();
        int size = 0xffffff & n;
        // sizes too large for the header are written as a separate int
        if (size == 0xf00000) {
            size = parcel.readInt();
        }
        // The shift is arithmetic, so only tags below 128 come out positive; the writer uses 0 to
        // 13.
        switch (n >> 24) {
            case 1:
                String componentTypeName = parcel.readString();
                Class<?> componentType = null;
                try {
                    // The stored name is the array's own class name, such as [Ljava.lang.String;,
                    // so getComponentType below yields the element type.
                    componentType = Class.forName(componentTypeName);
                } catch (ClassNotFoundException et) {
                    // Ignore
                }
                Object array = Array.newInstance(componentType.getComponentType(), size);
                for (int i = 0; i < size; i++) {
                    // Elements are read back in write order, each with its own header.
                    Array.set(array, i, readParcelValue(parcel));
                }
                return array;
            case 2:
                // readByteArray needs the array length to equal the written length, which the
                // header's size supplies.
                byte[] buffer = new byte[size];
                parcel.readByteArray(buffer);
                try {
                    return new String(buffer, "UTF-8");
                } catch (UnsupportedEncodingException et) {
                    return new String(buffer);
                }
            case 3:
                return parcel.readInt();
            case 4:
                return parcel.readLong();
            case 5:
                return parcel.readDouble();
            case 6:
                return parcel.readFloat();
            case 7:
                // Booleans are written as size 1 or 0.
                return size == 1;
            case 8:
                // Casting back restores negative values: byte -1 was stored as 0xffffff, and
                // (byte) 0xffffff is -1; shorts work the same way.
                return (byte) size;
            case 9:
                return (char) size;
            case 10:
                return (short) size;
            case 11:
                String dateStr = parcel.readString();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                try {
                    // A string that does not parse drops out of the switch, and null is returned.
                    return sdf.parse(dateStr);
                } catch (ParseException et) {
                    // Ignore
                }
                break;
            case 12:
                String parcelableName = parcel.readString();
                Class<?> parcelableClass = null;
                try {
                    parcelableClass = Class.forName(parcelableName);
                } catch (ClassNotFoundException et) {
                    // Ignore
                }
                // The class is resolved only to find a class loader for readParcelable.
                return parcel.readParcelable(parcelableClass.getClassLoader());
            case 13:
                return parcel.readSerializable();
        }
        return null;
    }

    /**
     * Delegates to ElementParser and returns the built DOM Element, or null after printing the
     * trace when parsing fails with an XML or I/O error.
     */
    public static Object parseElement(XmlPullParser parser) {
        Element element = null;
        ElementParser elementParser = new ElementParser();
        try {
            element = elementParser.parse(parser);
        } catch (XmlPullParserException et) {
            et.printStackTrace();
        } catch (IOException et) {
            et.printStackTrace();
        }
        return element;
    }

    /**
     * Returns the text at the parser's current TEXT event. Otherwise, when positioned on an event
     * named tagName, it advances exactly one event and returns its text if that event is TEXT. The
     * parser stays one event further on even when null is returned; e.g. for an empty <name/> the
     * next event is END_TAG.
     */
    public static String readTextValue(String tagName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() == XmlPullParser.TEXT) {
            return parser.getText();
        }
        if ((tagName != null) && (tagName.equals(parser.getName()))) {
            if (parser.next() == XmlPullParser.TEXT) {
                return parser.getText();
            }
        }
        return null;
    }

    /**
     * Builds an RSA public-key cipher in encrypt mode from the modulus and exponent, whose string
     * forms are parsed as hexadecimal; e.g. "10001" gives exponent 65537. The listed JCA failures
     * print a trace and yield null, but a non-hex string throws NumberFormatException from
     * BigInteger.
     */
    public static Cipher createRsaCipher(SecureBuffer modulus, SecureBuffer exponent) {
        try {
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(modulus.toString(), 16), new BigInteger(exponent.toString(), 16));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            Cipher rsaCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return rsaCipher;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes one value in the tagged format that readParcelValue reads, recursing into array
     * elements. Type checks run in order, so Date and Parcelable are tried before the broader
     * Serializable case. Array.get boxes primitive arrays element by element, e.g. an int[] of 3
     * becomes a tag-1 header followed by three tag-3 entries.
     */
    public static void writeParcelValue(Parcel parcel, Object value) {
        if (value == null) {
            parcel.writeInt(encodeHeader((byte) 0, 0));
        } else {
            Class<?> clazz = value.getClass();
            if (clazz.isArray()) {
                int length = Array.getLength(value);
                // Any length of 0xf00000 or more is written as the escape value 0xf00000 followed
                // by the real length as a separate int; e.g. 0xf00001 elements give header
                // 0x01f00000 and then 0xf00001.
                if (length >= 0xf00000) {
                    parcel.writeInt(encodeHeader((byte) 1, 0xf00000));
                    parcel.writeInt(length);
                } else {
                    parcel.writeInt(encodeHeader((byte) 1, length));
                }
                // The array's class name is written so the reader can recreate an array of the
                // same element type.
                parcel.writeString(value.getClass().getName());
                for (int i = 0; i < length; i++) {
                    writeParcelValue(parcel, Array.get(value, i));
                }
            } else if (value instanceof String) {
                byte[] bytes = null;
                try {
                    // Strings travel as UTF-8 bytes, so the header size is the byte count, not the
                    // character count: "é" has length 1 but size 2.
                    bytes = ((String) value).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    bytes = ((String) value).getBytes();
                }
                if (bytes.length >= 0xf00000) {
                    parcel.writeInt(encodeHeader((byte) 2, 0xf00000));
                    parcel.writeInt(bytes.length);
                } else {
                    parcel.writeInt(encodeHeader((byte) 2, bytes.length));
                }
                parcel.writeByteArray(bytes);
            } else if (value instanceof Integer) {
                // Fixed-width numbers record their width in the header, which the reader ignores.
                parcel.writeInt(encodeHeader((byte) 3, 4));
                parcel.writeInt(((Integer) value).intValue());
            } else if (value instanceof Long) {
                parcel.writeInt(encodeHeader((byte) 4, 8));
                parcel.writeLong(((Long) value).longValue());
            } else if (value instanceof Double) {
                parcel.writeInt(encodeHeader((byte) 5, 8));
                parcel.writeDouble(((Double) value).doubleValue());
            } else if (value instanceof Float) {
                parcel.writeInt(encodeHeader((byte) 6, 4));
                parcel.writeFloat(((Float) value).floatValue());
            } else if (value instanceof Boolean) {
                // Small values are carried entirely in the header's size field, with no payload
                // after it.
                parcel.writeInt(encodeHeader((byte) 7, ((Boolean) value).booleanValue() ? 1 : 0));
            } else if (value instanceof Byte) {
                parcel.writeInt(encodeHeader((byte) 8, ((Byte) value).byteValue()));
            } else if (value instanceof Character) {
                parcel.writeInt(encodeHeader((byte) 9, ((Character) value).charValue()));
            } else if (value instanceof Short) {
                parcel.writeInt(encodeHeader((byte) 10, ((Short) value).shortValue()));
            } else if (value instanceof Date) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddd");
                // The header size of 8 is fixed; the reader uses only the string that follows.
                parcel.writeInt(encodeHeader((byte) 11, 8));
                parcel.writeString(sdf.format((Date) value));
            } else if (value instanceof Parcelable) {
                // The class name goes first so the reader can find a class loader before
                // readParcelable.
                parcel.writeInt(encodeHeader((byte) 12, 0));
                parcel.writeString(value.getClass().getName());
                parcel.writeParcelable((Parcelable) value, 0);
            } else if (value instanceof Serializable) {
                parcel.writeInt(encodeHeader((byte) 13, 0));
                parcel.writeSerializable((Serializable) value);
            }
        }

    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    /**
     * False for both null and empty collections.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return (collection != null) && (!collection.isEmpty());
    }

    /**
     * Big-endian, with byte 0 the most significant; e.g. 0x0102 gives {0,0,0,0,0,0,1,2}, since i=6
     * shifts by 8 to take 0x01 and i=7 shifts by 0 to take 0x02.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = ((byte) (0xFF & value >> 8 * (7 - i)));
        }
        return bytes;
    }

    /**
     * Zeroes the array in place and returns the same instance; null throws NullPointerException.
     */
    public static byte[] clearBytes(byte[] bytes) {
        Objects.requireNonNull(bytes, "array == null");
        Arrays.fill(bytes, (byte) 0);
        return bytes;
    }

    /**
     * Left-pads with zeros to 16 bytes in a new array; e.g. 3 bytes land at indexes 13 to 15.
     * Arrays of 16 or more bytes are returned as the same instance, neither copied nor truncated.
     */
    public static byte[] padBytesTo16(byte[] bytes, int length) {
        Objects.requireNonNull(bytes, "in == null");
        if (bytes.length < 16) {
            byte[] padded = new byte[16];
            System.arraycopy(bytes, 0, padded, 16 - bytes.length, bytes.length);
            return padded;
        }
        return bytes;
    }

    public static char[] clearChars(char[] chars) {
        Objects.requireNonNull(chars, "array == null");
        Arrays.fill(chars, (char) 0);
        return chars;
    }

    /**
     * Left-pads to exactly 9 characters with padChar, e.g. {'1','2','3'} with '0' becomes
     * 000000123. A 9-character array is returned as the same instance, and longer arrays throw
     * IllegalArgumentException.
     */
    public static char[] padCharsToNine(char[] chars, char padChar, int length) {
        Objects.requireNonNull(chars, "array == null");
        if (chars.length > 9) {
            throw new IllegalArgumentException("Specified length value is smaller than current array size. Array size is " + chars.length + ", and required length is 9");
        }
        if (chars.length != 9) {
            char[] padded = new char[9];
            for (int i = 0; i < 9 - chars.length; i++) {
                padded[i] = padChar;
            }
            System.arraycopy(chars, 0, padded, 9 - chars.length, chars.length);
            return padded;
        }
        return chars;
    }

    /**
     * Reads up to 8 bytes big-endian as the low-order bytes of a long, the inverse of longToBytes;
     * e.g. {1,2} gives 0x0102 = 258, and an empty array gives 0. Longer arrays throw.
     */
    public static long bytesToLong(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes == null");
        if (bytes.length > 8) {
            throw new IllegalArgumentException("Byte array must have 8 items, but was " + bytes.length);
        }
        long l = 0L;
        int i = bytes.length < 8 ? bytes.length : 8;
        for (int j = 0; j < i; j++) {
            l |= ((long) (bytes[j] & 0xFF)) << 8 * (i - 1 - j);
        }
        return l;
    }

    /**
     * Follows the same positioning rules as readTextValue, but parses the text with the pattern
     * yyyy-MM-dd'T'HH:mm:ss.SSSXXX, so milliseconds and an offset such as +01:00 or Z are
     * required. Text that fails to parse, or a factory that cannot be created, prints a trace and
     * yields null.
     */
    public static XMLGregorianCalendar readDateValue(String tagName, XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        GregorianCalendar calendar = new GregorianCalendar();
        DatatypeFactory datatypeFactory;
        if (eventType == XmlPullParser.TEXT) {
            try {
                calendar.setTime(dateFormat.parse(parser.getText()));
                datatypeFactory = DatatypeFactory.newInstance();
                return datatypeFactory.newXMLGregorianCalendar(calendar);
            } catch (DatatypeConfigurationException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if ((tagName != null) && (tagName.equals(parser.getName()))) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        calendar.setTime(dateFormat.parse(parser.getText()));
                        datatypeFactory = DatatypeFactory.newInstance();
                        return datatypeFactory.newXMLGregorianCalendar(calendar);
                    }
                }
            } catch (DatatypeConfigurationException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Decodes UTF-8 into a new char array, then zeroes the decoder's buffer and the input array.
     * ByteBuffer.wrap shares the caller's array, so the caller's bytes are wiped too. As with
     * Charset.decode, malformed input is replaced, not rejected.
     */
    public static char[] decodeUtf8(byte[] bytes) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        CharBuffer charBuffer = Charset.forName("UTF-8").decode(byteBuffer);
        // Only the decoded range between position and limit is copied, since the backing array can
        // be larger than the text.
        char[] chars = Arrays.copyOfRange(charBuffer.array(), charBuffer.position(), charBuffer.limit());
        Arrays.fill(charBuffer.array(), (char) 0);
        Arrays.fill(byteBuffer.array(), (byte) 0);
        return chars;
    }
}
