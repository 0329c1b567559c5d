/*
 * Holds OTP settings: a serial number, a time step, three algorithm names, the seed as a string
 * and random data, with plain getters and setters. The string getters return an empty string
 * instead of null, except getRandomData, and hasSeed treats a null or empty seed as absent.
 */
package com.quavevia.module.otp;

public class OtpInfo {
    private String otpSerialNumber;
    private Integer otpTimeGap;
    private String otpSignAlgo;
    private String otpCsvAlgo;
    private String otpCrAlgo;
    private String cipherOtpSeed;
    private String randomData;

    public OtpInfo() {
    }

    public OtpInfo(String serialNumber, Integer timeGap, String signAlgo, String csvAlgo, String crAlgo, String cipherOtpSeed, String randomData, boolean encryption) {
        this.otpSerialNumber = serialNumber;
        this.otpTimeGap = timeGap;
        this.otpSignAlgo = signAlgo;
        this.otpCsvAlgo = csvAlgo;
        this.otpCrAlgo = crAlgo;
        this.cipherOtpSeed = cipherOtpSeed;
        this.randomData = randomData;
    }

    public String getCipherOtpSeed() {
        return (cipherOtpSeed == null) ? new String("") : cipherOtpSeed;
    }

    public String getOtpCrAlgo() {
        return (otpCrAlgo == null) ? new String("") : otpCrAlgo;
    }

    public String getOtpCsvAlgo() {
        return (otpCsvAlgo == null) ? new String("") : otpCsvAlgo;
    }

    public String getOtpSerialNumber() {
        return (otpSerialNumber == null) ? new String("") : otpSerialNumber;
    }

    public String getOtpSignAlgo() {
        return (otpSignAlgo == null) ? new String("") : otpSignAlgo;
    }

    /**
     * May return null when no time step was set, and unboxing it to int then throws
     * NullPointerException.
     */
    public Integer getOtpTimeGap() {
        return otpTimeGap;
    }

    /**
     * Unlike the other string getters, this can return null.
     */
    public String getRandomData() { return randomData; }

    /**
     * True only for a non-null, non-empty seed, the same cases in which getCipherOtpSeed returns
     * something other than an empty string.
     */
    public boolean hasSeed() {
        if (cipherOtpSeed == null || cipherOtpSeed.equals(""))
            return false;

        return true;
    }

    public void setCipherOtpSeed(String cipherOtpSeed) {
        this.cipherOtpSeed = cipherOtpSeed;
    }

    public void setOtpCrAlgo(String otpCrAlgo) {
        this.otpCrAlgo = otpCrAlgo;
    }

    public void setOtpCsvAlgo(String otpCsvAlgo) {
        this.otpCsvAlgo = otpCsvAlgo;
    }

    public void setOtpSerialNumber(String otpSerialNumber) {
        this.otpSerialNumber = otpSerialNumber;
    }

    public void setOtpSignAlgo(String otpSignAlgo) {
        this.otpSignAlgo = otpSignAlgo;
    }

    public void setOtpTimeGap(Integer otpTimeGap) {
        this.otpTimeGap = otpTimeGap;
    }

    public void setRandomData(String randomData) {
        this.randomData = randomData;
    }
}
