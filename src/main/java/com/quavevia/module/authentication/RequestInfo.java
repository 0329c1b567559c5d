/*
 * Mutable holder of one request's fields, filled through setters and read back through getters,
 * with no checks and no derived values. Every field starts null, including the boxed type, so an
 * unset type stays null rather than becoming zero.
 */
package com.quavevia.module.authentication;

/**
 * A push or QR approval request and its details from the server.
 */
public class RequestInfo {
    private String requestId;
    private String accountId;
    /**
     * Boxed, so a caller unboxing it to int gets a NullPointerException while it is unset.
     */
    private Integer type;
    private String clientId;
    /**
     * Time and date are separate strings kept as given; nothing here parses or checks their
     * format.
     */
    private String requestTime;
    private String requestDate;
    private AuthenticationMethod authenticationMethod;
    private String username;
    private String companyName;
    private String appName;
    private String ip;
    private String location;
    /**
     * Stored and returned as set, with no generation or checking in this class.
     */
    private String randomString;
    private String details;
    /**
     * Challenge text for a QR request; it stays null unless setQrchallenge is called.
     */
    private String qrchallenge;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Write-only: there is no getter for the client id, and none for username or company name
     * below, so these values cannot be read back through this class.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRandomString() {
        return randomString;
    }

    public void setRandomString(String randomString) {
        this.randomString = randomString;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getQrchallenge() {
        return qrchallenge;
    }

    public void setQrchallenge(String qrchallenge) {
        this.qrchallenge = qrchallenge;
    }
}
