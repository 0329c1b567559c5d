package com.calsanix.quavevia.util;

/**
 * Shared numeric and string constants. The fields are public, static and not final, so any caller
 * can reassign them at runtime.
 */
public class ApprovalConstants {
    public static Integer zeroValue = 0;
    public static Integer initialFlag = 1;
    public static Integer oneValue = 1;
    public static Integer twoValue = 2;
    public static Integer secondTwoValue = 2;
    public static Integer threeValue = 3;
    /**
     * Both delay values are in milliseconds: 1000 is one second and 2000 is two seconds.
     */
    public static Integer vibrationDelayMs = 1000;
    public static Integer longDelayMs = 2000;
    public static String configFileName = "Quavevia.cfg";
    public static String loadingDialogTag = "LOADING_DIALOG";
    public static String provisioningSuccessTag = "PROVISIONING_SUCCESS";
    public static String provisioningFailedTag = "PROVISIONING_FAILED";
    public static String requestDialogTag = "REQUEST_DIALOG";
    public static String rejectSuccessTag = "REJECT_SUCCESS";
    public static String rejectFailedTag = "REJECT_FAILED";
    public static String approveSuccessTag = "APPROVE_SUCCESS";
    public static String approveFailedTag = "APPROVE_FAILED";
    public static String accountIdExtraKey = "ACCOUNT_ID";
    public static Integer defaultRequestCode = 2;
    public static Integer maxRetryCount = 7;
}
