package com.quavevia.module.device;

import com.quavevia.module.common.AuthenticationType;

/**
 * Class for user authenticate via PIN
 */
public class PinAuthentication extends DeviceAuthentication {
    public PinAuthentication() {
        super(AuthenticationType.PIN);
    }

    /**
     * Removes the PIN: the key info and the KEK held in memory are cleared.
     * @return True
     */
    @Override
    public Boolean revoke() {
        keyInfo = "";
        encKek = "";
        return Boolean.TRUE;
    }
}
