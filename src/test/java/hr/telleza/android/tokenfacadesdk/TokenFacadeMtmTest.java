package hr.telleza.android.tokenfacadesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import hr.telleza.android.biometricssdk.BiometricAuthenticator;
import hr.telleza.android.smapsdk.services.mtm.client.android.data.ValidateOtpResponse;

import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.croz.myWay.R;
import stubs.MtmServer;

/** The MTM calls a job reaches, through MtmClient and HttpClientConfig to the stand-in service at the settings' URL. */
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
}
