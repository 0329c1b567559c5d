/*
 * Thin wrapper over a PKCS#11 module reached through the IAIK wrapper and backed by the native
 * library bundled with the app. The static block loads that library once and records the result in
 * libraryLoaded. initialize then sets up the audio token, connects the shared static module and
 * calls C_Initialize, setting initialized. Every other method checks those three conditions first,
 * and when one fails it logs, returns a failure value or does nothing, instead of throwing.
 * findTokenObjects gathers the token's objects and pairs certificates with private keys by CKA_ID,
 * and finalizeModule tears the module down.
 */
package com.calsanix.quavevia.approval.session;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import cfca.mobile.keydevice.AudioToken;

import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.util.ErrorUtil;

import drarivia.key.audio.sdk.AudioKeyExcep;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class Pkcs11Driver
{

    /**
     * Set once by the static block; false makes every driver call return early.
     */
    static public boolean libraryLoaded;

    static {
        try {
            System.loadLibrary("AudioPass2003");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            libraryLoaded = false;
        }
    }

   /**
    * login accepts only this value (1) or adminUserType as the user type.
    */
   public static int userType = 1;
    public static int adminUserType;
    /**
     * Left at 0, so sign treats algoCode 0 as SHA-1 with RSA; 1 and 2 select the other two
     * mechanisms.
     */
    public static int algoCodeSha1Rsa;
    public static int algoCodeMd2Rsa = 1;
    public static int algoCodeMd5Rsa = 2;
    /**
     * Static, so all driver instances share the connected module; initialize connects it only
     * while it is null, and finalizeModule clears it.
     */
    public static PKCS11 module;
    /**
     * Kept per instance, unlike module, so a new driver reads false until its own initialize gets
     * past connecting.
     */
    public boolean initialized = false;

   public Pkcs11Driver() {
   }

    public ArrayList findTokenObjects(long sessionHandle) {
        ArrayList objects = new ArrayList();
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];

        if (libraryLoaded == false || initialized == false || module == null) {
            Logger.log(Logger.ERROR, Pkcs11Driver.class, "Failed load library file");
            return objects;
        }

        // Matches every object stored on the token itself (CKA_TOKEN true), not objects that exist
        // only in the session.
        template[0] = new CK_ATTRIBUTE();
        template[0].type = PKCS11Constants.CKA_TOKEN;
        template[0].pValue = true;

        try {
            module.C_FindObjectsInit(sessionHandle, template);
        } catch (PKCS11Exception ex) {
            Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(ex));
            return objects;
        }

        // Fetches one handle per call until the module returns none, then reads each object's
        // class and ID.
        while (true) {
            long[] objectHandles;
            try {
                objectHandles = module.C_FindObjects(sessionHandle, 1);
            } catch (PKCS11Exception ex) {
                Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(ex));
                try {
                    // Ends the search before returning, so the session is not left in the middle
                    // of a find operation.
                    module.C_FindObjectsFinal(sessionHandle);
                } catch (PKCS11Exception finalEx) {
                }
                return objects;
            }

            // A null or empty result means the search is finished.
            if (objectHandles == null)
            {
                break;
            }
            if (objectHandles.length != 1)
            {
                break;
            }

            // Null values ask C_GetAttributeValue to fill in the object's class and ID.
            template = new CK_ATTRIBUTE[2];
            template[0] = new CK_ATTRIBUTE();
            template[0].type = PKCS11Constants.CKA_CLASS;
            template[0].pValue = null;

            template[1] = new CK_ATTRIBUTE();
            template[1].type = PKCS11Constants.CKA_ID;
            template[1].pValue = null;

            TokenObject retVal = null;

            try {
                module.C_GetAttributeValue(sessionHandle, objectHandles[0], template);
            } catch (PKCS11Exception ex) {
                Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(ex));
                // An object whose attributes can't be read is skipped, and the search goes on.
                continue;
            }

            if ((template[0].pValue == null) || (template[1].pValue == null)) {
                continue;
            }

            long tokenClass = ((Long)template[0].pValue).longValue();
            byte[] id = (byte[])template[1].pValue;

            if (libraryLoaded == false || initialized == false || module == null) {
                Logger.log(Logger.ERROR, Pkcs11Driver.class, "Failed load library file");
            } else {
                // Objects that share a CKA_ID merge into one entry: a certificate and a private
                // key both with ID {0x01} give a single TokenObject that holds both.
                for (int i = 0; i < objects.size(); i++) {
                    TokenObject obj = (TokenObject)objects.get(i);
                    if (Arrays.equals(obj.getId(), id)) {
                        retVal = obj;
                        break;
                    }
                }
            }

            // Created for an object of any class, so an object that is neither a certificate nor a
            // private key still leaves an entry holding just its ID.
            if (retVal == null) {
                retVal = new TokenObject();
                retVal.setId((byte[])template[1].pValue);
                objects.add(retVal);
            }

            // A certificate's CKA_VALUE bytes are parsed as X.509; a missing, empty or unparsable
            // value leaves the entry without a certificate.
            if (tokenClass == PKCS11Constants.CKO_CERTIFICATE)
            {
                template = new CK_ATTRIBUTE[1];
                template[0] = new CK_ATTRIBUTE();
                template[0].type = PKCS11Constants.CKA_VALUE;
                template[0].pValue = null;

                try {
                    module.C_GetAttributeValue(sessionHandle, objectHandles[0], template);

                    if (template[0].pValue != null) {
                        if (((byte[])template[0].pValue).length > 0) {
                            retVal.setCertificate(X509Certificate.getInstance((byte[])template[0].pValue));
                        }
                    }
                } catch (PKCS11Exception ex) {
                } catch (CertificateException ex) {
                }
            }
            else if (tokenClass == PKCS11Constants.CKO_PRIVATE_KEY)
            {
                // The private key's object handle is stored, which makes TokenObject.isOpen true
                // for this entry.
                retVal.setHandle(objectHandles[0]);
            }
        }

        // Closes the search on normal exit; an error here is ignored because the objects are
        // already gathered.
        try {
            module.C_FindObjectsFinal(sessionHandle);
        } catch (PKCS11Exception ex) {
        }
        return objects;
    }

  /**
   * Releases the module in this order: C_Finalize, the wrapper's finalize, clearing the shared
   * module and this driver's flag, then finishing the audio token. Does nothing if the driver is
   * not ready; an error is logged and skips the steps after it.
   */
  public void finalizeModule()
  {
       try {
           if (libraryLoaded == false || initialized == false || module == null) {
               return;
           }
           module.C_Finalize(null);
           module.finalize();
           // Cleared so that the next initialize connects again instead of reusing a finalized
           // module.
           module = null;
           initialized = false;
           AudioToken.getInstance().ModuelFinish();
       } catch (PKCS11Exception e) {
           Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(e));
       } catch (Throwable e) {
           Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(e));
       }
  }

  /**
   * Closes the given session; a PKCS#11 error is dropped without logging.
   */
  public void closeSession(long sessionHandle)
  {
    try {
      if (libraryLoaded == false || initialized == false || module == null) {
          Logger.log(Logger.ERROR, Pkcs11Driver.class, "Failed load library file");
      } else {
          module.C_CloseSession(sessionHandle);
      }
    } catch (PKCS11Exception pKCS11Exception) {}
  }

  /**
   * Returns true only after C_Login succeeds; a null password or an unknown user type is rejected
   * before the module is called.
   */
  public boolean login(long sessionHandle, int userType, String password) {

    try {
        if (libraryLoaded == false || initialized == false || module == null) {
            Logger.log(Logger.ERROR, Pkcs11Driver.class, "Failed load library file");
            return false;
        }
        if (password == null || !(userType == Pkcs11Driver.userType || userType == adminUserType)) {
            Logger.log(Logger.ERROR, Pkcs11Driver.class, "Invalid parameter");
            return false;
        }
        module.C_Login(sessionHandle, userType, password.toCharArray());
      }
    catch (PKCS11Exception pKCS11Exception) {
        Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(pKCS11Exception));
      return false;
    }
    return true;
  }

 /**
  * Returns false for a null context, a missing native library, or a failure connecting the module
  * or setting up the audio token; otherwise connects the shared module if needed and runs
  * C_Initialize.
  */
 public boolean initialize(Context context)
    {
      if (context == null)
      {
        return false;
      }
      try
      {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (libraryLoaded == false) {
               return false;
            }
        AudioToken.initAudioToken(context);
        if (module == null)
          module = PKCS11Connector.connectToPKCS11Module(applicationInfo.dataDir + "/lib/libAudioPass2003.so");
        initialized = true;
      }
      catch (UnsatisfiedLinkError ex)
      {
        Logger.log(Logger.ERROR, Pkcs11Driver.class, "Library not found");
        return false;
      }
      catch (IOException iOException)
      {
        Logger.log(Logger.ERROR, Pkcs11Driver.class, "Unable connect to pkcs11 module");
        return false;
      }
      catch (AudioKeyExcep audioKeyExcep)
      {
        Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(audioKeyExcep));
        return false;
      }
      try
      {
        module.C_Initialize(null);
      }
      catch (PKCS11Exception pKCS11Exception)
      {
        // An already-initialized module counts as success, so a second initialize on the shared
        // module, for example from a new driver, still returns true.
        if (pKCS11Exception.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
            return true;
        } else {
            Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(pKCS11Exception));
            return false;
        }
      }
      return true;
    }

  /**
   * Maps algoCode to a mechanism without parameters, then signs data in one C_SignInit and C_Sign
   * pass, with id given as the key; returns the signature, or null if the driver is not ready or
   * the module reports an error.
   */
  public byte[] sign(long sessionHandle, long id, int algoCode, byte[] data)
  {
    CK_MECHANISM mechanism = new CK_MECHANISM();
    mechanism.pParameter = null;
    if (libraryLoaded == false || initialized == false || module == null) {
        Logger.log(Logger.ERROR, Pkcs11Driver.class, "Failed load library file");
        return null;
    } else {
        if (algoCode == algoCodeSha1Rsa) {
            mechanism.mechanism = PKCS11Constants.CKM_SHA1_RSA_PKCS;
        }  else if (algoCode == algoCodeMd2Rsa) {
            mechanism.mechanism = 4L;
        }  else if (algoCode == algoCodeMd5Rsa) {
            mechanism.mechanism = 5L;
        }

        try {
            module.C_SignInit(sessionHandle, mechanism, id);
            return  module.C_Sign(sessionHandle, data);
        } catch (PKCS11Exception e) {
            Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(e));
            return null;
        }
    }
  }

    /**
     * Returns the module's slot IDs, only slots holding a token when tokenPresent is true; null if
     * the driver is not ready or the call fails.
     */
    public long[] getSlotList(boolean tokenPresent)
    {
      if (libraryLoaded == false || initialized == false || module == null) {
          Logger.log(Logger.ERROR, Pkcs11Driver.class, "Failed load library file");
          return null;
      }  else {
          try {
              return module.C_GetSlotList(tokenPresent);
          } catch (PKCS11Exception e) {
              Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(e));
          }
      }
      return null;
    }

    /**
     * Returns the new session handle, or 0 if the driver is not ready or the call fails, which
     * DeviceManager.connect treats as failure.
     */
    public long openSession(long slotId)
    {
      try {
          if (libraryLoaded == false || initialized == false || module == null) {
              Logger.log(Logger.ERROR, Pkcs11Driver.class, "Failed load library file");
              return 0;
          } else {
              // CKF_SERIAL_SESSION | CKF_RW_SESSION
              return module.C_OpenSession(slotId, 6L, null, null);
          }
      } catch (PKCS11Exception pKCS11Exception) {
          Logger.log(Logger.ERROR, Pkcs11Driver.class, ErrorUtil.stackTraceToString(pKCS11Exception));
      }
      return 0;
    }
  
}
