/*
 * Tracks the time window of a one-time code for an account in one of three modes. Mode 1 takes its
 * window from the challenge-response algorithm string, mode 2 from the signing algorithm string,
 * and mode 3 from the account's time gap in seconds. refresh aligns windowStart to the start of
 * the current window and records the mode as state; windowMillis and remainingMillis read that
 * state, and reset sets it back to idle (0). Window lengths and digit counts are parsed from
 * colon-separated algorithm strings, and the other fields are flags and values held for callers.
 */
package com.calsanix.quavevia.otp.model;

import android.os.CountDownTimer;
import android.os.Handler;

import com.quavevia.module.account.Account;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OtpGenerator {

    private Account account;
    private List items;
    /**
     * 0 when idle, otherwise the mode (1 to 3) last passed to refresh; windowMillis chooses its
     * source from it.
     */
    private int state;
    /**
     * Start of the current window in epoch milliseconds, set by refresh.
     */
    private long windowStart;
    private Handler handler;
    private Boolean ready;
    private Boolean synced;
    private Boolean expired;
    private String challenge;
    private String response;

    /**
     * Reads the suffix after "-T" in the third colon field: one or two digits, then a unit H, M or
     * S in either case. For "a:b:c-T30S" the suffix is "30S", giving 30 × 1000 = 30000 ms; "-T1H"
     * gives 3600000 ms. Returns 0 for any input it can't parse.
     */
    public long parseDurationMillis(String otpAlgoInfo) {
        // Returns 0 whatever the string is if the account has no OTP info or its cipher seed is
        // empty.
        boolean hasConfig = account.getOtpInfo() != null && !account.getOtpInfo().getCipherOtpSeed().isEmpty();
        if (!hasConfig) {
            return 0;
        }

        if (otpAlgoInfo == null)
        {
            return 0;
        }

        if (otpAlgoInfo.length() <= 0)
        {
            return 0;
        }

        // Limit -1 keeps trailing empty fields, so "a:b:" still splits into three parts.
        String[] otpMode = otpAlgoInfo.split(":", -1);
        if (otpMode.length < 3)
        {
            return 0;
        }

        int algoIndex = otpMode[2].indexOf("-T");
        if (algoIndex + 2 > otpMode[2].length())
        {
            return 0;
        }

        String timeStr = otpMode[2].substring(algoIndex + 2, otpMode[2].length());
        // A one-character suffix has no digits, so parseInt fails below and the method returns 0.
        if (timeStr.length() <= 0 || timeStr.length() > 3)
        {
            return 0;
        }

        int dataLength = timeStr.length() - 1;
        String timeValueStr = timeStr.substring(0, dataLength);
        String timeUnitStr = timeStr.substring(dataLength, dataLength + 1);
        int timeValue = 0;
        try {
            timeValue = Integer.parseInt(timeValueStr);
        } catch (Exception ex) {
            return 0;
        }

        long milliseconds = timeValue;
        if (timeUnitStr.compareTo("H") == 0 || timeUnitStr.compareTo("h") == 0)
        {
            milliseconds = milliseconds * 60 * 60;
        }
        else if (timeUnitStr.compareTo("M") == 0 || timeUnitStr.compareTo("m") == 0)
        {
            milliseconds = milliseconds * 60;
        }
        else if (timeUnitStr.compareTo("S") == 0 || timeUnitStr.compareTo("s") == 0)
        {
            milliseconds = milliseconds;
        }
        else
        {
            return 0;
        }

        return milliseconds * 1000;
    }

    /**
     * Parses the two characters right after "QN" in the third colon field as a digit count, so
     * "QN06" gives 6; returns 0 if there are fewer than three fields or those characters are not a
     * number.
     */
    private int parseQnLength(String otpAlgoInfoReference) {
        String[] otpModeReference = otpAlgoInfoReference.split(":", -1);
        if (otpModeReference.length < 3)
        {
            return 0;
        }

        int algoIndex = otpModeReference[2].indexOf("QN");
        int qnLength = 0;
        try {
            qnLength = Integer.parseInt(otpModeReference[2].substring(algoIndex + 2, algoIndex + 4));
        }
        catch (NumberFormatException e) { }

        return qnLength;
    }

    public OtpGenerator(Account account) {
        // new Handler() binds to the calling thread's Looper, so the generator must be created on
        // a thread that has one, such as the main thread.
        handler = new Handler();
        ready = false;
        synced = false;
        expired = false;
        this.account = account;
        this.items = new ArrayList();
    }

    public Account getAccount() {
        return account;
    }

    public int getSignDigits() {
        return parseQnLength(account.getOtpInfo().getOtpSignAlgo());
    }

    public int getCrDigits() {
        return parseQnLength(account.getOtpInfo().getOtpCrAlgo());
    }

    public void reset() {
        state = 0;
        expired = false;
    }

    /**
     * Modes 1 and 2 round the current time down to a multiple of the parsed window: at 1000045000
     * ms with a 30000 ms window, windowStart is 33334 × 30000 = 1000020000. Both need a nonzero
     * window, because BigInteger division by zero throws ArithmeticException. Mode 3 does the same
     * in seconds with the time gap and then scales back to milliseconds. Any other mode leaves
     * windowStart unchanged but still becomes the state.
     */
    public void refresh(int mode) {
        long windowDuration = 0;
        BigInteger modTime;
        BigInteger modWindow;
        long epochMilliseconds = new Date().getTime();
        switch (mode) {
            case 1:
                windowDuration = parseDurationMillis(account.getOtpInfo().getOtpCrAlgo());
                modTime = new BigInteger("0" + epochMilliseconds);
                modWindow = new BigInteger("" + windowDuration);
                windowStart = modTime.divide(modWindow).longValue() * windowDuration;
                break;
            case 2:
                windowDuration = parseDurationMillis(account.getOtpInfo().getOtpSignAlgo());
                modTime = new BigInteger("0" + epochMilliseconds);
                modWindow = new BigInteger("" + windowDuration);
                windowStart = modTime.divide(modWindow).longValue() * windowDuration;
                break;
            case 3:
                long millis = new Date().getTime();
                windowStart = Long.valueOf((millis / 1000 - 0) / account.getOtpInfo().getOtpTimeGap()) * account.getOtpInfo().getOtpTimeGap() * 1000;
                break;
        }
        state = mode;
    }

    public boolean isActive() {
        return state != 0;
    }

    public int getState() {
        return state;
    }

    /**
     * Returns 0 when idle or once the current time reaches windowStart plus the window; otherwise
     * returns the current time modulo the window, so 1000045000 ms with a 30000 ms window gives
     * 15000.
     */
    public long remainingMillis() {
        long windowDuration = windowMillis();

        if (windowDuration <= 0) {
            return 0;
        }

        long milliseconds = new Date().getTime();
        if (milliseconds >= windowStart + windowDuration) {
            return 0;
        }
        BigInteger  dividend = new BigInteger("0" + milliseconds);
        BigInteger  divisor = new BigInteger("" + windowDuration);
        BigInteger  remainder = dividend.mod(divisor);

        return remainder.longValue();
    }

    /**
     * The window of the code shown: the challenge-response or signing suite's duration, or the
     * time gap; 0 when idle.
     */
    public long windowMillis() {
        long windowDuration = 0;
        if (state == 1) {
            windowDuration = parseDurationMillis(account.getOtpInfo().getOtpCrAlgo());
        }
        else if (state == 2) {
            windowDuration = parseDurationMillis(account.getOtpInfo().getOtpSignAlgo());
        }
        else if (state == 3) {
            // The time gap is in seconds, hence × 1000, matching the seconds-based alignment
            // refresh uses for mode 3.
            windowDuration = (account.getOtpInfo().getOtpTimeGap()) * 1000;
        }
        return windowDuration;
    }

    public void setTimer(CountDownTimer timer) {

    }

    public Handler getHandler() {
        return handler;
    }

    public void setReady(Boolean ready) {
        this.ready = ready;
    }

    public Boolean getReady() {
        return ready;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setExpired(Boolean expired) {
        this.expired = expired;
    }

    public Boolean getExpired() {
        return expired;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public List getItems() {
        return items;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getResponse() {
        return response;
    }

}
