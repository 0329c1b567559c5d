/*
 * Holds one push approval request: the message text, a name, a request id, an account id, a
 * numeric type, a notification id and a creation time in milliseconds. PendingRequestStore writes
 * every field except the message to its file and rebuilds requests from those lines; the push
 * service fills them in through the setters after parsing a data message.
 */
package com.calsanix.quavevia.push;

public class PendingRequest {
    private String accountId;
    private String message;
    private int notificationId;
    private String requestId;
    private long timestamp;
    private String name;
    /**
     * Boxed, so it can be null; the store then writes it as the text null, which the store's
     * loader rejects, so that line is dropped.
     */
    private Integer type;

    public PendingRequest(String name, String requestId, int notificationId, long timestamp) {
        this.name = name;
        this.requestId = requestId;
        this.notificationId = notificationId;
        this.timestamp = timestamp;
    }

    public PendingRequest() {
    }

    public String getAccountId() {
        return this.accountId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getNotificationId() {
        return this.notificationId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * An unset id reads as an empty string, so callers can call equals on it and append it to the
     * file without a null check.
     */
    public String getRequestId() {
        if (this.requestId == null)
            return "";
        return this.requestId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public Integer getType() {
        return this.type;
    }

    /**
     * Like getRequestId, an unset name reads as an empty string rather than null.
     */
    public String getName() {
        if (this.name == null)
            return "";
        return this.name;
    }
}
