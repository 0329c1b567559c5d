/*
 * Stand-in for the vendor's back-end: a small HTTP server on 127.0.0.1 that answers the SDK's
 * /m/... calls, computed from each request with the project's own CryptoUtil, and keeps devices,
 * accounts, issued OTP seeds and pending requests in memory. Its admin side enrols users and
 * raises approval requests, pushed to the app through the Firebase messaging stand-in.
 * It runs inside the app's JVM (the tests and the start), where the Android classes are.
 */
package standin.server;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.PinAuthentication;
import com.quavevia.module.otp.OtpInfo;
import com.quavevia.module.otp.OtpOperation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class StandInServer {
    /** Default port; the app's default_web_service_url points here. */
    public static final int DEFAULT_PORT = 18443;
    public static final String CR_SUITE = "OCRA-1:HOTP-SHA1-6:QN06-T1M";
    private static final String SIGN_SUITE = "OCRA-1:HOTP-SHA1-6:QN64-T1M";
    private static final String CSV_SUITE = "OCRA-1:HOTP-SHA1-6:QN06";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final PrivateKey signKey;
    private final PrivateKey encKey;
    private final PinAuthentication seedVault = new PinAuthentication();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> enrolments = new ConcurrentHashMap<>();
    private final Map<String, PublicKey[]> devices = new ConcurrentHashMap<>();
    private final Map<String, Request> requests = new ConcurrentHashMap<>();
    private Application pushTarget;

    /** One enrolled user and, once bound, its account keys and OTP token. */
    public static final class Account {
        public final String userName;
        public final String enrolCode;
        public final String accountId;
        byte[] sessionKey;
        PublicKey encKey;
        PublicKey signKey;
        OtpInfo otp;
        java.security.cert.X509Certificate audioToken;

        Account(String userName, String enrolCode, String accountId) {
            this.userName = userName;
            this.enrolCode = enrolCode;
            this.accountId = accountId;
        }
    }

    private static final class Request {
        final String accountId;
        final int type;
        final String challenge = digits(6);
        final long time = System.currentTimeMillis();

        Request(String accountId, int type) {
            this.accountId = accountId;
            this.type = type;
        }
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code) {
            super("refused " + code);
            this.code = code;
        }
    }

    private interface Endpoint {
        String answer(Map<String, String> form) throws Exception;
    }

    public static StandInServer start(int port) throws Exception {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws Exception {
        signKey = CryptoUtil.generatePrivateKey("EC", CryptoUtil.base64Decode(key("server-sign-private.pk8.b64")));
        encKey = CryptoUtil.generatePrivateKey("EC", CryptoUtil.base64Decode(key("server-enc-private.pk8.b64")));
        seedVault.setPin(digits(8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/m/server/serverTimeWithKey", form -> signed("1|" + System.currentTimeMillis()));
        route("/m/device/onlineprovision", this::onlineProvision);
        route("/m/account/bindDeviceAccountCrOtp", this::bind);
        route("/m/account/bindDeviceAccountCrOtpSuccess", this::bindSuccess);
        route("/m/token/activateOfflineCrOtp", this::activateOtp);
        route("/m/token/syncOfflineCrOtp", this::syncOtp);
        route("/m/auth/getRequest", this::getRequest);
        route("/m/auth/rejectRequest", this::rejectRequest);
        route("/m/auth/crpush/approveRequest", this::approveCr);
        route("/m/auth/qrcode/approveRequest", this::approveQr);
        route("/m/auth/audiopass/approveRequest", this::approveAudioPass);
        http.createContext("/", this::approvalPage);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /* ***** Admin side ***** */

    /**
     * Enrols a user; the returned enrol code is what the user types as the activation code.
     */
    public String enrol(String userName) {
        return register(userName, 8).enrolCode;
    }

    private Account register(String userName, int codeDigits) {
        Account account = new Account(userName, digits(codeDigits), "ACC" + digits(10));
        enrolments.put(userName, account);
        accounts.put(account.accountId, account);
        return account;
    }

    /**
     * Enrols a user for the QR path: the text of the enrolment QR code and the 6-digit
     * confirmation code sent to the user apart from it.
     */
    public String[] enrolByQr(String userName) throws Exception {
        Account account = register(userName, 6);
        return new String[]{"Quavevia|" + provisioning(account), account.enrolCode};
    }

    public Account getAccount(String accountId) {
        return accounts.get(accountId);
    }

    /** Where raised requests are pushed, as Firebase would to the app. */
    public void pushTo(Application application) {
        this.pushTarget = application;
    }

    /**
     * Raises an approval request of the given type (5 = challenge-response) for a bound account,
     * keeps it for getRequest and pushes it to the app.
     */
    public String raiseRequest(String accountId, int type) throws Exception {
        String requestId = "REQ" + digits(12);
        requests.put(requestId, new Request(accountId, type));
        if (pushTarget != null) {
            Map<String, String> data = new HashMap<>();
            data.put("message", "Hello " + accounts.get(accountId).userName + ", please approve the login");
            data.put("accountid", accountId);
            data.put("type", "1");
            data.put("sessioncode", requestId);
            FirebaseMessagingService.deliver(pushTarget, "stand-in server", data);
        }
        return requestId;
    }

    /**
     * Makes the QR code a login page shows for QR approval by a bound account, and keeps its
     * request.
     */
    public String makeQrApproval(String accountId) throws Exception {
        Account account = bound(accountId);
        String requestId = "QR" + digits(12);
        Request request = new Request(accountId, 1);
        requests.put(requestId, request);
        String content = request.challenge + "|-|" + requestId + "|" + CryptoUtil.base64Encode("Login to Portal".getBytes());
        String integrity = Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", (accountId + "<QR_INTEGRITY_SALT>").getBytes(), content.getBytes()));
        String sealed = CryptoUtil.base64Encode(CryptoUtil.ecdhCbcCrypto(1, encKey, account.encKey, (content + "|" + integrity).getBytes(), 2));
        return signed(accountId + "|" + sealed);
    }

    /** Registers the certificate of the audio token a bound account signs with. */
    public void registerAudioToken(String accountId, java.security.cert.X509Certificate certificate) throws Exception {
        bound(accountId).audioToken = certificate;
    }

    /* ***** Endpoints ***** */

    private String onlineProvision(Map<String, String> form) throws Exception {
        String[] f = split(new String(CryptoUtil.base64Decode(form.get("request")), StandardCharsets.UTF_8));
        Account account = enrolments.get(f[0]);
        if (account == null || !f[1].equals(CryptoUtil.base64Encode(CryptoUtil.hash(2, account.enrolCode.getBytes(StandardCharsets.UTF_8))))
                || !f[3].equalsIgnoreCase(hmac(account.enrolCode, f[0] + "|" + f[1] + "|" + f[2])))
            return "3000|unknown user|||";
        return "1|ok|" + account.accountId + "|" + provisioning(account) + "|end";
    }

    /**
     * The session the client derives from the code: B64(salt8 || AES_S("1|accountId|signature")),
     * with the session key made from the code and the salt.
     */
    private String provisioning(Account account) throws Exception {
        byte[] salt = digits(8).getBytes(StandardCharsets.US_ASCII);
        account.sessionKey = CryptoUtil.genSessionKey(CryptoUtil.base64Encode(salt), account.enrolCode);
        String inner = "1|" + account.accountId;
        inner += "|" + CryptoUtil.base64Encode(CryptoUtil.signEcdsa(signKey, inner.getBytes()));
        byte[] sealed = CryptoUtil.aesCbcCrypto(1, 2, account.sessionKey, inner.getBytes());
        byte[] blob = new byte[salt.length + sealed.length];
        System.arraycopy(salt, 0, blob, 0, salt.length);
        System.arraycopy(sealed, 0, blob, salt.length, sealed.length);
        return CryptoUtil.base64Encode(blob);
    }

    private String bind(Map<String, String> form) throws Exception {
        String[] f = split(new String(CryptoUtil.base64Decode(form.get("request"))));
        Account account = accounts.get(f[0]);
        if (account == null || account.sessionKey == null)
            return envelope(1005, null, null);
        String[] p = split(new String(CryptoUtil.aesCbcCrypto(2, 2, account.sessionKey, CryptoUtil.base64Decode(f[1]))));
        PublicKey deviceSign = publicKey(p[2]);
        if (!CryptoUtil.verifyEcdsa(deviceSign, (f[0] + "|" + f[1]).getBytes(), CryptoUtil.base64Decode(f[2])))
            return envelope(1001, null, null);
        devices.put(p[5], new PublicKey[]{publicKey(p[1]), deviceSign});
        account.encKey = publicKey(p[3]);
        account.signKey = publicKey(p[4]);
        byte[] seed = new byte[20];
        RANDOM.nextBytes(seed);
        account.otp = new OtpInfo(digits(10), 30, SIGN_SUITE, CSV_SUITE, CR_SUITE,
                CryptoUtil.base64Encode(CryptoUtil.aesCbcCrypto(1, 2, seedVault.getKek(), seed)), digits(6), false);
        String data = account.userName + "|" + account.userName + "||Calsanix|ID|||1|" + account.otp.getOtpSerialNumber() + "|30|"
                + SIGN_SUITE + "|" + CSV_SUITE + "|" + CR_SUITE + "|" + Utils.byte2Hex(seed) + "|" + account.otp.getRandomData();
        return envelope(1, data + "|" + hmac(p[5], data), account.encKey);
    }

    private String bindSuccess(Map<String, String> form) throws Exception {
        Account account = bound(form.get("accountId"));
        String[] f = openSigned(account, form.get("request"), 1);
        String[] p = split(new String(CryptoUtil.aesCbcCrypto(2, 2, account.sessionKey, CryptoUtil.base64Decode(f[0]))));
        if (!p[4].equals(account.otp.getRandomData()) || !p[5].equals(crOtp(account, p[4])))
            throw new Refusal(20021);
        return envelope(1, "ok|" + hmac(p[1], "ok"), account.encKey);
    }

    private String activateOtp(Map<String, String> form) throws Exception {
        Account account = bound(form.get("accountId"));
        String[] f = openSigned(account, form.get("request"), 6);
        if (!f[3].equals(account.otp.getOtpSerialNumber()) || !f[5].equals(crOtp(account, f[4])))
            throw new Refusal(20021);
        return envelope(1, "ok|" + hmac(f[1], "ok"), account.encKey);
    }

    private String syncOtp(Map<String, String> form) throws Exception {
        Account account = bound(form.get("accountId"));
        String[] f = openSigned(account, form.get("request"), 6);
        if (!f[3].equals(account.otp.getOtpSerialNumber()) || !f[5].equals(new OtpOperation().generateTOtp(account.otp, seedVault)))
            throw new Refusal(20044);
        return envelope(1, "ok|" + hmac(f[1], "ok"), account.encKey);
    }

    private String getRequest(Map<String, String> form) throws Exception {
        Account account = bound(form.get("accountId"));
        String[] f = openSigned(account, form.get("request"), 3);
        Request request = pending(account, f[2]);
        String data = f[2] + "|" + account.userName + "|Calsanix|Portal|127.0.0.1|-,-|" + request.time + "|" + request.type
                + "|" + request.challenge + (request.type == 5 ? "|" + CryptoUtil.base64Encode("Login to Portal".getBytes()) : "");
        return envelope(1, data + "|" + hmac(f[1], data), account.encKey);
    }

    private String rejectRequest(Map<String, String> form) throws Exception {
        String deviceId = form.get("hid");
        PublicKey[] device = devices.get(deviceId);
        if (device == null)
            throw new Refusal(2000);
        String[] f = split(new String(CryptoUtil.ecdhCbcCrypto(2, encKey, device[0], CryptoUtil.base64Decode(form.get("request")), 2)));
        if (!CryptoUtil.verifyEcdsa(device[1], join(f, 5).getBytes(), CryptoUtil.base64Decode(f[5])))
            throw new Refusal(1001);
        Request request = requests.get(f[2]);
        if (request == null || !request.accountId.equals(f[1]))
            return envelope(7000, "no|" + hmac(deviceId, "no"), device[0]);
        requests.remove(f[2]);
        return envelope(1, "ok|" + hmac(deviceId, "ok"), device[0]);
    }

    private String approveCr(Map<String, String> form) throws Exception {
        Account account = bound(form.get("accountId"));
        String[] f = openSigned(account, form.get("request"), 8);
        Request request = pending(account, f[2]);
        if (!f[4].equals(request.challenge) || !f[3].equals(crOtp(account, f[4])))
            throw new Refusal(20025);
        return done(account, f);
    }

    private String approveQr(Map<String, String> form) throws Exception {
        Account account = bound(form.get("accountId"));
        String[] f = openSigned(account, form.get("request"), 9);
        Request request = pending(account, f[2]);
        if (!f[4].equals(request.challenge) || !f[3].equals(new OtpOperation().generateSignOtp(f[4], account.otp, seedVault)))
            throw new Refusal(20025);
        return done(account, f);
    }

    private String approveAudioPass(Map<String, String> form) throws Exception {
        Account account = bound(form.get("accountId"));
        String[] f = openSigned(account, form.get("request"), 8);
        Request request = pending(account, f[2]);
        if (account.audioToken == null || !f[3].equalsIgnoreCase(Utils.byte2Hex(CryptoUtil.hash(1, account.audioToken.getEncoded()))))
            throw new Refusal(21006);
        java.security.Signature signature = java.security.Signature.getInstance("SHA1withRSA");
        signature.initVerify(account.audioToken.getPublicKey());
        signature.update(request.challenge.getBytes());
        if (!signature.verify(CryptoUtil.base64Decode(f[4])))
            throw new Refusal(20025);
        return done(account, f);
    }

    /**
     * The soft-certificate approval page the app opens, /user/session.device/key: a session sealed
     * to the server by one of the user's accounts and signed by it, whose first field is the
     * account's pending soft-certificate request, ends that request.
     */
    private void approvalPage(HttpExchange exchange) throws java.io.IOException {
        String page = "Not approved";
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String session = path[2].substring(0, path[2].lastIndexOf('.'));
            for (Account account : accounts.values()) {
                if (!account.userName.equals(path[1]) || account.encKey == null)
                    continue;
                String[] f;
                try {
                    f = split(new String(CryptoUtil.ecdhCbcCrypto(2, encKey, account.encKey, Utils.hex2Bytes(session), 2)));
                } catch (Exception sealedByAnother) {
                    continue;
                }
                if (!CryptoUtil.verifyEcdsa(account.signKey, join(f, 5).getBytes(), CryptoUtil.base64Decode(f[5])))
                    continue;
                Request request = requests.get(f[0]);
                if (request != null && request.accountId.equals(account.accountId) && request.type == 6) {
                    requests.remove(f[0]);
                    page = "Approved";
                }
            }
        } catch (Exception malformed) {
            // A malformed page address approves nothing.
        }
        send(exchange, page);
    }

    /* ***** Helpers ***** */

    private Account bound(String accountId) throws Refusal {
        Account account = accountId == null ? null : accounts.get(accountId);
        if (account == null || account.encKey == null)
            throw new Refusal(8000);
        return account;
    }

    /** Ends an account's request f[2] and answers its client f[1]. */
    private String done(Account account, String[] f) throws Exception {
        requests.remove(f[2]);
        return envelope(1, "ok|" + hmac(f[1], "ok"), account.encKey);
    }

    /** The account's pending request with that id. */
    private Request pending(Account account, String requestId) throws Refusal {
        Request request = requests.get(requestId);
        if (request == null || !request.accountId.equals(account.accountId))
            throw new Refusal(7000);
        return request;
    }

    /** Opens an account request: ECDH-decrypted, its first {@code signed} fields signed by the account. */
    private String[] openSigned(Account account, String request, int signed) throws Exception {
        String[] f = split(new String(CryptoUtil.ecdhCbcCrypto(2, encKey, account.encKey, CryptoUtil.base64Decode(request), 2)));
        if (!CryptoUtil.verifyEcdsa(account.signKey, join(f, signed).getBytes(), CryptoUtil.base64Decode(f[signed])))
            throw new Refusal(1001);
        return f;
    }

    private String crOtp(Account account, String challenge) throws Exception {
        return new OtpOperation().generateCrOtp(challenge, account.otp, seedVault);
    }

    private String envelope(int code, String plain, PublicKey clientKey) throws Exception {
        String payload = plain == null ? "" : CryptoUtil.base64Encode(CryptoUtil.ecdhCbcCrypto(1, encKey, clientKey, plain.getBytes(), 2));
        return signed(code + "|" + (code == 1 ? "ok" : "error") + "|" + payload);
    }

    private String signed(String body) throws Exception {
        return body + "|" + CryptoUtil.base64Encode(CryptoUtil.signEcdsa(signKey, body.getBytes()));
    }

    private void route(String path, Endpoint endpoint) {
        http.createContext(path, exchange -> {
            String reply;
            try {
                reply = endpoint.answer(form(exchange));
            } catch (Refusal refusal) {
                reply = signedQuietly(refusal.code + "|error|");
            } catch (Exception e) {
                reply = signedQuietly("1000|error|");
            }
            send(exchange, reply);
        });
    }

    private static void send(HttpExchange exchange, String reply) throws java.io.IOException {
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String signedQuietly(String body) {
        try {
            return signed(body);
        } catch (Exception e) {
            return body + "|";
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws Exception {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0)
                form.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        return form;
    }

    private static String[] split(String text) {
        return text.split(Pattern.quote("|"), -1);
    }

    private static String join(String[] fields, int count) {
        return String.join("|", java.util.Arrays.copyOf(fields, count));
    }

    private static PublicKey publicKey(String base64) throws Exception {
        return CryptoUtil.generatePublicKey("EC", CryptoUtil.base64Decode(base64));
    }

    private static String hmac(String key, String data) throws Exception {
        return Utils.byte2Hex(CryptoUtil.hmac("HmacSHA256", key.getBytes(StandardCharsets.UTF_8), data.getBytes(StandardCharsets.UTF_8)));
    }

    static String digits(int count) {
        StringBuilder digits = new StringBuilder();
        digits.append(1 + RANDOM.nextInt(9));
        while (digits.length() < count)
            digits.append(RANDOM.nextInt(10));
        return digits.toString();
    }

    private static String key(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs", "keys", name)), StandardCharsets.US_ASCII).trim();
    }
}
