/*
 * Answers AccountManager for the app's account type. Token requests read the current user at each
 * call, and the other operations either refuse or report nothing. Editing properties and updating
 * credentials throw UnsupportedOperationException, adding an account or confirming credentials
 * returns null, and feature checks always answer false.
 */
package com.lordato.appname.avon.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.lordato.appname.avon.LordaToApp;
import com.lordato.appname.avon.model.User;

/**
 * Authenticator for the app's own sync account. The account is added by the app itself
 * (AvonSyncAdapter.getSyncAccount) and carries no credentials: the backend token is kept with the
 * current user, so an auth token request answers with that token.
 */
public class AvonAuthenticator extends AbstractAccountAuthenticator {

    public AvonAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // The app adds its account explicitly; there is no sign-in screen to hand back.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        // Read at each call, so after signing out or in, the next request sees the new user or
        // gets the error.
        User user = LordaToApp.getCurrentUser();
        Bundle result = new Bundle();
        // Without a token the request fails with a bad-authentication code instead of returning an
        // empty token.
        if (user == null || user.getToken() == null) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "No signed-in user");
            return result;
        }
        // authTokenType and options are not used, so every token type gets the same backend token.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, user.getToken());
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        // Reports false for any feature list, even an empty one.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
