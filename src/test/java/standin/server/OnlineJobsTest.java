/*
 * Runs the app's online flows against an in-process StandInServer: binding, OTP activation and
 * sync, fetching, approving and rejecting raised requests, push delivery into pending requests, QR
 * approval, and approval signed by an in-memory PKCS#11 token. Before each test the app state is
 * reset, a new server is started with port 0, the shared Configuration is pointed at the port it
 * reports, and the PIN is set. The server is stopped afterwards. The tests check both successes
 * and the error codes of refused or repeated actions.
 */
package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calsanix.quavevia.binding.AccountManager;
import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.push.PendingRequestStore;
import com.quavevia.module.account.Account;
import com.quavevia.module.account.AccountInfo;
import com.quavevia.module.authentication.AudioPassAuthentication;
import com.quavevia.module.authentication.AuthenticationService;
import com.quavevia.module.authentication.CrAuthentication;
import com.quavevia.module.authentication.QrAuthentication;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.account.AccountService;
import com.quavevia.module.account.SessionInfo;
import com.quavevia.module.common.BindInfo;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceInfo;
import com.quavevia.module.device.PinAuthentication;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.otp.OtpInfo;
import com.quavevia.module.otp.OtpService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    private StandInServer server;
    private final PinAuthentication auth = new PinAuthentication();

    @Before
    public void startServer() throws Exception {
        com.calsanix.quavevia.AppState.reset();
        server = StandInServer.start(0);
        Configuration.getInstance().setWebServiceUrl("http://127.0.0.1:" + server.getPort());
        auth.setPin("123456");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the bind sequence in order: the enrolment code opens a provisioning session, the
     * session is bound with a push token and device id DEV1, and the binding is then confirmed.
     * Every call enrols alice again.
     */
    private BindInfo bindAlice() throws Exception {
        String code = server.enrol("alice");
        AccountService service = new AccountService();
        SessionInfo session = service.onlineProvisioning("alice", code);
        BindInfo bind = service.bindComplete(session, "push-token", "alice", "phone", "model", "DEV1", new DeviceInfo(), auth);
        assertTrue(service.updateBindCompleteStatus(session, "DEV1", bind.getAccount().getAccountInfo(), bind.getAccount().getOtpInfo(), auth));
        return bind;
    }

    @Test
    public void enrolledUserProvisionsAndBinds() throws Exception {
        BindInfo bind = bindAlice();
        assertEquals("alice", bind.getAccount().getAccountInfo().getUsername());
        // The server's own record, looked up by the account id the app received, must carry the
        // same username.
        assertEquals(server.getAccount(bind.getAccount().getAccountInfo().getId()).userName, "alice");

        server.enrol("bob");
        // Bob is enrolled, so the refusal with error code 3000 comes from the wrong activation
        // code, not from an unknown user.
        QuaveviaException wrongCode = assertThrows(QuaveviaException.class, () -> new AccountService().onlineProvisioning("bob", "11111111"));
        assertEquals(3000, wrongCode.getErrorCode());
    }

    @Test
    public void otpIsActivatedAndSyncedOnlyWithTheIssuedSeed() throws Exception {
        BindInfo bind = bindAlice();
        AccountInfo account = bind.getAccount().getAccountInfo();
        OtpInfo otp = bind.getAccount().getOtpInfo();
        assertTrue(new OtpService().activateOtp("DEV1", account, otp, auth));
        assertTrue(new OtpService().syncOtp("DEV1", bind.getAccount(), auth));

        // The cipher seed comes from a second binding of alice, while the serial, time gap,
        // algorithms and random data stay those of the first, so activation must fail with error
        // code 20021.
        OtpInfo wrongSeed = new OtpInfo(otp.getOtpSerialNumber(), otp.getOtpTimeGap(), otp.getOtpSignAlgo(), otp.getOtpCsvAlgo(),
                otp.getOtpCrAlgo(), bindAlice().getAccount().getOtpInfo().getCipherOtpSeed(), otp.getRandomData(), false);
        QuaveviaException refused = assertThrows(QuaveviaException.class, () -> new OtpService().activateOtp("DEV1", account, wrongSeed, auth));
        assertEquals(20021, refused.getErrorCode());
    }

    @Test
    public void raisedRequestIsFetchedApprovedOrRejectedOnce() throws Exception {
        BindInfo bind = bindAlice();
        Account account = bind.getAccount();
        AccountInfo info = account.getAccountInfo();
        AuthenticationService service = new AuthenticationService();

        String approved = server.raiseRequest(info.getId(), 5);
        RequestInfo request = service.getRequestInfo("DEV1", approved, info, auth);
        assertEquals("Login to Portal", request.getDetails());
        // Approval takes the random string from the fetched request, so the request is fetched
        // first.
        assertTrue(new CrAuthentication().approve("DEV1", "model", account, approved, "-", "-", auth, request.getRandomString()));
        // An approved request can't be fetched again; this and a repeated rejection both give
        // error code 7000.
        QuaveviaException gone = assertThrows(QuaveviaException.class, () -> service.getRequestInfo("DEV1", approved, info, auth));
        assertEquals(7000, gone.getErrorCode());

        String rejected = server.raiseRequest(info.getId(), 5);
        assertTrue(service.rejectRequest("DEV1", info, bind.getDeviceInfo(), rejected, "-", "-", auth));
        QuaveviaException unknown = assertThrows(QuaveviaException.class,
                () -> service.rejectRequest("DEV1", info, bind.getDeviceInfo(), rejected, "-", "-", auth));
        assertEquals(7000, unknown.getErrorCode());
    }

    @Test
    public void raisedRequestIsPushedToTheAppsPendingRequests() throws Exception {
        Account account = bindAlice().getAccount();
        // The bound account is added to the app's AccountManager before pushes are wired and the
        // request is raised; the empty callback ignores both outcomes.
        AccountManager.getInstance(RuntimeEnvironment.getApplication()).addAccount(account, auth, new ResultCallback() {
            public void onSuccess() {
            }

            public void onError(Integer errorCode) {
            }
        });
        server.pushTo(RuntimeEnvironment.getApplication());

        String requestId = server.raiseRequest(account.getAccountInfo().getId(), 5);

        PendingRequestStore store = PendingRequestStore.getInstance(RuntimeEnvironment.getApplication());
        // The pending count is already 1 before the main looper runs. The list is read from a
        // LiveData value only after idleMainLooper has let queued main-thread tasks run.
        assertEquals(1, store.getPendingCount());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(requestId, ((java.util.List<com.calsanix.quavevia.push.PendingRequest>) store.getPendingRequestsData().getValue()).get(0).getRequestId());
    }

    @Test
    public void qrApprovalCodeIsReadAndApprovedOnce() throws Exception {
        Account account = bindAlice().getAccount();
        String qr = server.makeQrApproval(account.getAccountInfo().getId());

        RequestInfo request = new QrAuthentication().getQrRequestInfo(qr, account.getAccountInfo(), auth);
        assertEquals("Login to Portal", request.getDetails());
        assertTrue(new QrAuthentication().approve("DEV1", "model", "-", "-", qr, account, auth));
        // A second approval of the same QR code fails with error code 7000, the code also given
        // for requests already answered online.
        QuaveviaException used = assertThrows(QuaveviaException.class,
                () -> new QrAuthentication().approve("DEV1", "model", "-", "-", qr, account, auth));
        assertEquals(7000, used.getErrorCode());
    }

    @Test
    public void audioTokenApprovalIsCheckedAgainstItsCertificate() throws Exception {
        Account account = bindAlice().getAccount();
        AccountInfo info = account.getAccountInfo();
        // The token's certificate is registered with the server for this account, so an approval
        // signature is checked against its key.
        java.security.cert.X509Certificate certificate = iaik.pkcs.pkcs11.wrapper.InMemoryToken.getInstance().getCertificate();
        server.registerAudioToken(info.getId(), certificate);
        String requestId = server.raiseRequest(info.getId(), 7);
        RequestInfo request = new AuthenticationService().getRequestInfo("DEV1", requestId, info, auth);

        // The token steps run in order: connect, log in with the user PIN, load objects, sign, and
        // log out. The handle of the first loaded object is used as the signing key.
        com.calsanix.quavevia.approval.session.DeviceManager token = com.calsanix.quavevia.approval.session.DeviceManager.getInstance();
        token.connect(RuntimeEnvironment.getApplication());
        token.login(iaik.pkcs.pkcs11.wrapper.InMemoryToken.USER_PIN);
        token.loadTokenObjects();
        long key = ((com.calsanix.quavevia.approval.session.TokenObject) token.getTokenObjects().get(0)).getHandle();
        // One signature covers a fixed string and one covers the request's random string; only the
        // latter must be accepted.
        byte[] wrong = token.sign(key, 0, "000000".getBytes());
        byte[] right = token.sign(key, 0, request.getRandomString().getBytes());
        token.logout();

        // The refusal with error code 20025 leaves the request open, since the right signature is
        // still accepted afterwards.
        QuaveviaException refused = assertThrows(QuaveviaException.class, () -> new AudioPassAuthentication()
                .approve("DEV1", "model", info, requestId, "-", "-", auth, wrong, certificate.getEncoded()));
        assertEquals(20025, refused.getErrorCode());
        assertTrue(new AudioPassAuthentication().approve("DEV1", "model", info, requestId, "-", "-", auth, right, certificate.getEncoded()));
    }
}
