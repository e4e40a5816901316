package hr.telleza.android.tokenfacadesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import hr.telleza.android.tokenbasesdk.dataModel.CharArrayExt;
import hr.telleza.android.tokenbasesdk.exceptions.TokenException;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MtmServer;

/** The MTM calls a job reaches, through MtmClient and HttpClientConfig to the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class TokenFacadeMtmTest {
    private static final int ORGANIZATION = 7;
    private static final String SERIAL = "TK0000042";
    /** RFC 4226 appendix D: secret and the HOTP value of counter 0. */
    private static final byte[] SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private static final String OTP_0 = "755224";

    private MtmServer server;

    @Before
    public void setUp() throws Exception {
        TokenFacade.initialize(RuntimeEnvironment.getApplication());
        server = new MtmServer();
        server.addToken(SERIAL, ORGANIZATION, SECRET, 0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static ServerInfo serverInfo(String mtmUrl) {
        return ServerInfo.create(CharArrayExt.valueOf(mtmUrl), CharArrayExt.valueOf(mtmUrl), ORGANIZATION, 1,
                CharArrayExt.valueOf(""), CharArrayExt.valueOf(""));
    }

    private static int migrateFails(ServerInfo serverInfo) {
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
        ServerInfo serverInfo = serverInfo(server.url());
        String migrationData = TokenFacade.migrateMobileToken(serverInfo, SERIAL, OTP_0);
        assertEquals(SERIAL, server.migratedSerial(migrationData));
        // The OTP is used up: the service's error code reaches the caller unchanged.
        assertEquals(MtmServer.WRONG_OTP, migrateFails(serverInfo));
    }

    @Test
    public void migrateMobileTokenWithoutServerIsCommunicationError() {
        String url = server.url();
        server.close();
        assertEquals(-140, migrateFails(serverInfo(url)));
    }
}
