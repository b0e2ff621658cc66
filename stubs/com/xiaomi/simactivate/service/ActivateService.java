/*
 * Stand-in for the SIM activation app's service (action android.intent.action.XIAOMI_ACTIVATE_PHONE,
 * package com.xiaomi.simactivate.service): it answers getActivateInfo with the bundle it holds for
 * that SIM slot (an empty bundle when it holds none), or with the error code set for the slot.
 * The test or the start registers its binder with the host.
 */
package com.xiaomi.simactivate.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.xiaomi.accountsdk.activate.IActivateCallback;
import com.xiaomi.accountsdk.activate.IActivateService;

public class ActivateService extends Service {
    private final SparseArray<Bundle> simInfo = new SparseArray<>();
    private final SparseIntArray simErrors = new SparseIntArray();

    private final IActivateService.Stub binder = new IActivateService.Stub() {
        @Override
        public void getActivateInfo(int simIndex, IActivateCallback callback) throws RemoteException {
            int errCode = simErrors.get(simIndex);
            if (errCode != 0) {
                callback.onError(errCode, "activate info error " + errCode);
            } else {
                callback.onResult(simInfo.get(simIndex, new Bundle()));
            }
        }
    };

    public void setSimInfo(int simIndex, Bundle info) {
        simInfo.put(simIndex, info);
    }

    /** 0 clears the error. */
    public void setError(int simIndex, int errCode) {
        simErrors.put(simIndex, errCode);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
