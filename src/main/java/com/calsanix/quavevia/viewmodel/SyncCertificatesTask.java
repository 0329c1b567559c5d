/*
 * Loads token objects from the DeviceManager singleton in the background. When at least one exists
 * and a certificate is present, it publishes the list to the view model's accountListLiveData. The
 * steps run in a fixed order, connect, then login with the PIN, then load, and the first nonzero
 * code ends the chain and becomes the result.
 */
package com.calsanix.quavevia.viewmodel;

import android.os.AsyncTask;

import com.calsanix.quavevia.binding.ResultCallback;
import com.calsanix.quavevia.approval.session.DeviceManager;

import java.util.ArrayList;

class SyncCertificatesTask extends AsyncTask<Void, Void, Integer> {

    final AuthenticationViewModel viewModel;
    final ResultCallback callback;
    final String pin;

    SyncCertificatesTask(AuthenticationViewModel viewModel, ResultCallback callback, String pin) {
        super();
        this.viewModel = viewModel;
        this.callback = callback;
        this.pin = pin;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // For example, connect returning 3 skips login and loading, and 3 reaches onError.
        int result = DeviceManager.getInstance().connect(viewModel.application);

        if(result == 0) {
            result = DeviceManager.getInstance().login(this.pin);

            if(result == 0) {
                // A failed load, an empty list and a missing certificate all end in 21005.
                if(DeviceManager.getInstance().loadTokenObjects() == false) {
                    return 21005;
                } else {
                    ArrayList tokenObjects = DeviceManager.getInstance().getTokenObjects();

                    if (tokenObjects.size() > 0) {
                        if (DeviceManager.getInstance().hasCertificate() == true) {
                            // Published only on full success, and posted because this runs off the
                            // main thread.
                            viewModel.accountListLiveData.postValue(tokenObjects);
                            result = 0;
                        } else {
                            result = 21005;
                        }
                    } else {
                        result = 21005;
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Success goes to onSuccess, any other code to onError.
        if(result == 0)
            callback.onSuccess();
        else
            callback.onError(result);
    }
}
