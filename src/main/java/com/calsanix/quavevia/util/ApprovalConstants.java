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
    /**
     * Steps of the bind tasks, recorded so a failure tells where it stopped.
     */
    public static Integer STEP_ONLINE_PROVISIONING = 1;
    public static Integer STEP_GET_SESSION = 2;
    public static Integer STEP_DEFAULT_REGISTRATION = 3;
    public static Integer STEP_BIND_COMPLETE = 4;
    public static Integer STEP_UPDATE_BIND_COMPLETE = 5;
    public static Integer STEP_UPDATE_BIND_STATUS = 6;
    public static Integer ERR_GENERIC = 1002;
    /**
     * An offline account whose name is taken; an int, so the Integer code it is compared with
     * is unboxed.
     */
    public static int ERR_DUPLICATE_NAME = 21013;
    public static Integer DUPLICATE_OFFLINE_ACCOUNT = ERR_DUPLICATE_NAME;
    /**
     * Delay in milliseconds before an add-account screen closes after its success dialog.
     */
    public static Integer FINISH_DELAY_MS = 2000;
    /** How long an add screen waits for the push token when none is stored yet. */
    public static final int TOKEN_WAIT_SECONDS = 30;
    /**
     * Result of the authentication screen when it fails: Activity.RESULT_CANCELED.
     */
    public static Integer resultCode = 0;
    public static String EXTRA_TOKEN = "TOKEN";
}
