package com.quavevia.module.common;

/**
 * Error codes shared with server responses. Codes that getErrorString does not map produce the
 * generic message with the number in it.
 */
public class ErrorDetails
{
    
	/** invalid parameter error */
    public static final int ERR_INVALID_PARAMETER            = 1000;
    
    /** invalid signature error */
    public static final int ERR_INVALID_SIGNATURE            = 1001;
    
    /** Error when encryption*/
    public static final int ERR_ENCRYPTION            = 1002;
    
    /** Error when encryption*/
    public static final int ERR_INVALID_ENCRYPTION            = 1002;
    
    /** Request timeout*/
    public static final int ERR_REQUEST_TIMEOUT            = 1003;
    
    /** Error Session Timeout*/
    public static final int ERR_SESSION_TIMEOUT            = 1004;
    
    /** Error invalid Session */
    public static final int ERR_INVALID_SESSION            = 1005;
    
    /** Error load configuration*/
    public static final int ERR_LOAD_CONFIGURATION			= 20000;
    
    /** Error update configuration*/
    public static final int ERR_UPDATE_CONFIGURATION		= 20001;
    
    /** user not found */
    public static final int ERR_USER_NOT_FOUND            = 3000;
    
    /** user not active */
    public static final int ERR_USER_NOT_ACTIVE           = 3001;
    
    /** user not provisioned with device */
    public static final int ERR_USER_NOT_PROVISION_WITH_DEVICE            = 3002;
    
    /** device not active */
    public static final int ERR_DEVICE_NOT_ACTIVE       = 2001;
    
    /** device not registed  */
    public static final int ERR_DEVICE_NOT_REGISTER       = 2000;
    
    /** Error : device provisioning failed*/
    public static final int ERR_DEVICE_PROVOSIONING_FAILED            = 3003;
    
    /** device activation failed*/
    public static final int ERR_DEVICE_ACTIVATE_FAILED            = 3004;
    
    
    /** device is active on another company*/
    public static final int ERR_DEVICE_BOUND_COMPANY = 3005;
    
    
    
    /** OTP Token Not Available*/
    public static final int ERR_OTP_TOKEN_NOT_AVAILABLE = 6000;
    
    /** token registration failed */
    public static final int ERR_TOKEN_REGISTER_FAILED = 6002;
    
    /** token is not register by the user*/
    public static final int ERR_TOKEN_NOT_REGISTER_USER = 6003;
    
    
    /** Error companty not active*/
    public static final int ERR_COMPANY_NOT_ACTIVE = 4001;
    
    /** Error application not active*/
    public static final int ERR_APP_NOT_ACTIVE = 4002;
    
    /** Err login request not found*/
    public static final int ERR_LOGIN_REQUEST_NOT_FOUND = 7000;
    
    /** Err login request expired*/
    public static final int ERR_LOGIN_REQUEST_EXPIRED = 7001;
    
    
    /** Err login request invalid*/
    public static final int ERR_LOGIN_REQUEST_INVALID = 7002;
    
    /** error reject request*/
    public static final int ERR_REQUEST_REJECTED_FAILED = 7003;
    
    /** security violation */
    public static final int ERR_SECURITY_VIOLATION = 7004;
    
    /** error response from webservice is null */
    public static final int ERR_RESPONSE_WEBSERVICE_NULL = 7005;
    
    
    /** Error invalid key*/
    public static final int ERR_KEY_NOT_FOUND = 8000;
    
    /** Error invalid key status is not active*/
    public static final int ERR_KEY_NOT_ACTIVE = 8001;
    
    /** Error invalid qr code*/
    public static final int ERR_INVALID_QR = 20010;
    
    /** Error parse qr */
    public static final int ERR_PARSE_QR_CODE = 20011;
    
    /**Error unable register device*/
    public static final int ERR_UNABLE_REGISTER_DEVICE = 20014;
    
    /**Error unable generate account key*/
    public static final int ERR_GEN_ACCOUNT_KEY = 20015;
    
    /**Error unable bind account*/
    public static final int ERR_UNABLE_BIND_ACCOUNT = 20016;
    
    /**Error unable activate device account*/
    public static final int ERR_ACTIVATE_DEVICE_ACCOUNT = 20017;
    
    /**Error unable get account info*/
    public static final int ERR_UNABLE_GET_ACCOUNT_INFO = 20018;
    
    /**Error unable get server time*/
    public static final int ERR_UNABLE_GET_SERVER_TIME = 20019;
    
    /**Error unable get OTP info*/
    public static final int ERR_UNABLE_GET_OTP_INFO = 20020;
    
    /**Error activate OTP*/
    public static final int ERR_ACTIVATE_OTP_TOKEN = 20021;
    
    /**Error get login request detail */
    public static final int ERR_GET_LOGIN_REQUEST_DETAIL = 20022;
    
    /**Error : invalid authentication type */
    public static final int ERR_INVALID_AUTH_TYPE = 20023;
    
    /**Error : error rejecting request */
    public static final int ERR_REJECT_REQUEST = 20024;
    
    /** Error : error approve request*/
    public static final int ERR_APPROVE_REQUEST = 20025;
    
    /** Error unable connect to server*/
    public static final int ERR_UNABLE_CONNECT_TO_SERVER = 20026;
    
    /** Error unable get time*/
    public static final int ERR_GET_TIME = 20027;
    
    /** Error auth not ready*/
    public static final int ERR_AUTH_NOT_READY = 20028;
    
    
    
    /**Web service url is empty*/
    public static final int ERR_WS_URL_EMPTY = 20029;
    
    /**softcert url is empty */
    public static final int ERR_SOFTCERT_URL_EMPTY = 20030;
    
    /** Err update ws url */
    public static final int ERR_UPDATE_SERVER_URL = 20031;
    
    
    /** Err when create signature*/
    public static final int ERR_CREATE_SIGNATURE = 20032;

    /** Err when verify reponse*/
    public static final int ERR_VERIFY_RESPONSE = 20033;
    
    /** Err unable bind update*/
    public static final int ERR_UNABLE_BIND_UPDATE = 20044;
    
    /** Err invalid SMS code */
    public static final int ERR_INVALID_SMS = 20040;
    
    /** Err unable get QR from webservice */
    public static final int ERR_UNABLE_GET_QR = 20041;
    
    /** Err invalid activation code */
    public static final int ERR_INVALID_ACTIVATION_CODE = 20042;
    
    /** Err encrypt request*/
    public static final int ERR_ENCRYPT_REQUEST = 20043;
    
    /** Err sync otp token*/
    public static final int ERR_SYNC_OTP_TOKEN = 20044;
    
    /**
     * Maps a code to a user message. For example, 20019 has no case, so the result is "Unknown
     * error occurred (20019). Please contact your administrator".
     */
    public static String getErrorString(int errCode){
		
		String err = "Unknown error occurred ("+errCode+"). Please contact your administrator";
		
		switch(errCode){
			
			//Invalid parameter error
			case ERR_INVALID_PARAMETER :		err = "Invalid Parameter";
							break;
			//Invalid signature error
			case ERR_INVALID_SIGNATURE :		err = "Invalid Signature";
							break;
							
			//Invalid error when encryption
			case ERR_INVALID_ENCRYPTION :		err = "Invalid Encryption";
							break;
			
			//Session Timeout
			case ERR_SESSION_TIMEOUT :		err = "Your session has expired";
							break;
			
			//Invalid Session
			case ERR_INVALID_SESSION :		err = "Invalid Session";
							break;
			
			/** Error load or update configuration*/
			case ERR_LOAD_CONFIGURATION :
			case ERR_UPDATE_CONFIGURATION :	err = "Update configuration file failed";
							break;
			
			
			/** invalid user account */
			case ERR_USER_NOT_FOUND :		err =  "Invalid user account";
							break;
			    
			/**  user account is not active */
			case ERR_USER_NOT_ACTIVE :		err =  "Your account is not active";
							break;
			    
			/** user not provisioned with device */
			case ERR_USER_NOT_PROVISION_WITH_DEVICE :		err =  "Invalid device";
							break;
			
			/** device not active */
			case ERR_DEVICE_NOT_ACTIVE :		err =  "Your device is not active";
							break;
			    
			/** device not registed  */
			case ERR_DEVICE_NOT_REGISTER :		err =  "Your device is not register to this account";
							break;
			    
			/** OTP Token Not Available*/
			case ERR_OTP_TOKEN_NOT_AVAILABLE :		err =  "OTP token not available. Please contact your administrator";
							break;
			    
			/**error invalid qrcode */
			case ERR_INVALID_QR :	err = "Error QR code Invalid"; 
							break;
			
			/** auth not ready */
			case ERR_AUTH_NOT_READY :	err = "Invalid request";
							break;
			
			/** login request invalid */
			case ERR_LOGIN_REQUEST_INVALID : 	err = "Invalid login request";
							break;
			    
			/** login request expired */
			case ERR_LOGIN_REQUEST_EXPIRED :		err = "Login request has been expired";
							break;
			    
			/** login request not found */
			case ERR_LOGIN_REQUEST_NOT_FOUND :		err = "Invalid request code";
							break;
			   
			/** error reject*/
			case ERR_REQUEST_REJECTED_FAILED :		err =  "Error reject request failed"; 
							break;
			    
			/** security violation */
			case ERR_SECURITY_VIOLATION :		err =  "Login Failed / Not approved";
							break;
			
			/** response from webservice is null */
			case ERR_RESPONSE_WEBSERVICE_NULL :		err =  "Webservice return value is invalid";
							break;
			
			/** get login request detail failed */
			case ERR_GET_LOGIN_REQUEST_DETAIL :	err =  "Get request information failed. Please try again";
							break;
			    
			case ERR_REJECT_REQUEST :	err =  "Reject request failed";
							break;

			case ERR_APPROVE_REQUEST : 	err =  "Approve request failed";
							break;
			    
			/**err connection*/
			case ERR_UNABLE_CONNECT_TO_SERVER :	err =  "Can't establish connection to server";
							break;
							
			/** Invalid auth type */
			case ERR_INVALID_AUTH_TYPE : 	err = "Invalid authentication type";
							break;
			
			/** Invalid sms code */
			case ERR_INVALID_SMS :	err = "Invalid SMS code";
							break;
			
			case ERR_UNABLE_GET_QR : 	err = "Unable get online provisioning data";
							break;
			
			case ERR_INVALID_ACTIVATION_CODE : 	err = "Invalid activation code , please check again";
							break;

		case ERR_CREATE_SIGNATURE :	err = "Error create signature";
							break;
		
		case ERR_VERIFY_RESPONSE :	err = "Error verify response";
				break;
		}
		
		return err;
		
	}
}
