package hr.telleza.android.tokenfacadesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.integrity.JsonPullReader;
import hr.telleza.android.integrity.JsonStreamWriter;
import hr.telleza.android.integrity.JsonStringBuffer;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ValidateOtpResponse;
import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.croz.myWay.R;
import stubs.MtmServer;

/** The MTM calls a job reaches, through MtmClient and HttpStreamConnection to the stand-in service at the settings' URL. */
@RunWith(RobolectricTestRunner.class)
public class TokenFacadeMtmTest {
    private static final String SERIAL = "TK0000042";
    /** RFC 4226 appendix D: secret and the HOTP value of counter 0. */
    private static final byte[] SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final String OTP_0 = "755224";

    private MtmServer server;
    private ServerInfo serverInfo;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TokenFacade.initialize(context);
        String url = context.getString(R.string.mtoken_mtm_url);
        int organization = context.getResources().getInteger(R.integer.mtoken_organization_id);
        serverInfo = ServerInfo.create(CharArrayExt.valueOf(url), CharArrayExt.valueOf(url), organization, 1,
                CharArrayExt.valueOf(""), CharArrayExt.valueOf(""));
        server = new MtmServer(url);
        server.addToken(SERIAL, organization, SECRET, 0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private int migrateFails() {
        try {
            TokenFacade.migrateMobileToken(serverInfo, SERIAL, OTP_0);
            fail("migrateMobileToken succeeded");
        } catch (TokenException e) {
            return e.getCode();
        }
        return 0;
    }

    @Test
    public void migrateMobileTokenGetsCredentialsForTheTokenThenServiceErrorOnReplay() throws Exception {
        String migrationData = TokenFacade.migrateMobileToken(serverInfo, SERIAL, OTP_0);
        assertEquals(SERIAL, server.migratedSerial(migrationData));
        // The OTP is used up: the service's error code reaches the caller unchanged.
        assertEquals(MtmServer.WRONG_OTP, migrateFails());
    }

    @Test
    public void migrateMobileTokenWithoutServerIsCommunicationError() {
        server.close();
        assertEquals(-140, migrateFails());
    }

    /** An answer, and an array value, written to a Parcel and read back. */
    @Test
    public void answersAndArrayValuesComeBackFromAParcel() {
        ValidateOtpResponse answer = new ValidateOtpResponse();
        answer.setValid(true);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(answer, 0);
        BiometricAuthenticator.writeParcelValue(parcel, new byte[] {1, -2});
        parcel.setDataPosition(0);
        assertEquals(true, parcel.<ValidateOtpResponse>readParcelable(getClass().getClassLoader()).getValid());
        assertArrayEquals(new byte[] {1, -2}, (byte[]) BiometricAuthenticator.readParcelValue(parcel));
        parcel.recycle();
    }

    /** A long string comes back as "\0stringcache_" and the path of the cache file that holds it. */
    private static String cached(String marker) throws Exception {
        return new String(Files.readAllBytes(Paths.get(marker.substring(13))), StandardCharsets.UTF_8);
    }

    @Test
    public void jsonTextKeepsEscapedCharactersAlsoInLongStrings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String json = "{\"errorMessage\": \"Gre\\u0161ka\",\"details\": \"" + "x".repeat(2100) + "\\u010d\"}";
        JsonPullReader reader = new JsonPullReader(context, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        reader.beginObject();
        reader.readMatchingKey("errorMessage");
        assertEquals("Gre\u0161ka", reader.readValue(String.class));
        reader.readMatchingKey("details");
        assertEquals("x".repeat(2100) + "\u010d", cached(reader.readValue(String.class)));

        JsonStringBuffer buffer = new JsonStringBuffer(context, 2048).append("y".repeat(2048));
        buffer.toString();
        assertEquals("y".repeat(2049), cached(buffer.append('y').toString()));
    }

    @Test
    public void jsonWriterEscapesControlCharactersAndSeparatesNestedLists() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonStreamWriter writer = new JsonStreamWriter(RuntimeEnvironment.getApplication(), out);
        writer.beginObject();
        writer.writeKey("details");
        writer.writeValue("line 1\nline 2");
        writer.writeKey("lists");
        writer.writeValue(new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("a")), new ArrayList<>(Arrays.asList("b")))));
        writer.endObject();
        assertEquals("{\"details\": \"line 1\\u000aline 2\",\"lists\": [[\"a\"],[\"b\"]]}", out.toString("UTF-8"));
    }
}
