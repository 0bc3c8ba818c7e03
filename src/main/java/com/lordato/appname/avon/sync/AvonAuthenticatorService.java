package com.lordato.appname.avon.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 *
 * A bound Service that instantiates the authenticator
 * when started.
 */
public class AvonAuthenticatorService extends Service {
    // Instance field that stores the authenticator object
    private AvonAuthenticator mAuthenticator;
    /**
     * The authenticator is created once per service instance, and onCreate runs before any bind.
     */
    @Override
    public void onCreate() {
        // Create a new authenticator object
        mAuthenticator = new AvonAuthenticator(this);
    }
    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The system binds here to reach the account authenticator through its binder.
        return mAuthenticator.getIBinder();
    }
}
