/*
 * Fetches the current user's messages from the server and merges them into the local message
 * table, refreshing the stored auth token when the server rejects it. onPerformSync reads the
 * token, id, credentials and two preference flags from the user row marked isCurrentUser. It then
 * sends an authenticated GET and updates or inserts each message keyed by server id and user.
 * Expired messages are deleted when auto-delete is on, and the phone vibrates for new inserts when
 * vibration is on. The static helpers create the sync account on first use, and that creation
 * schedules periodic and automatic syncing and requests an immediate sync.
 */
package com.lordato.appname.avon.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.lordato.appname.avon.LordaToApp;
import com.lordato.appname.avon.R;
import com.lordato.appname.avon.data.AppContract;
import com.lordato.appname.avon.model.Message;
import com.lordato.appname.avon.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class  AvonSyncAdapter extends AbstractThreadedSyncAdapter {

    private final String LOG_TAG = AvonSyncAdapter.class.getSimpleName();

    public AvonSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * AvonSyncService uses this form with both flags set to true.
     */
    public AvonSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // A server_url of X gives the endpoint X/api/message.
        String MSG_BASE_URL = getContext().getString(R.string.server_url) + "/api/message";
        HttpURLConnection urlConnection = null;

        String AUTH_TOKEN = null;
        // 0 means no current user was found, and the early return below relies on it.
        int userId = 0;
        String username = null;
        String password = null;
        boolean isVibrateOn = false;
        boolean isAutoDeleteOn = false;
        boolean isNewMessageFetched = false;
        // Only the first row with isCurrentUser = 1 is used.
        Cursor cursor = getContext().getContentResolver().query(AppContract.UserEntry.CONTENT_URI,
                null,
                "isCurrentUser = ? ",
                new String[]{"1"},
                null);
        if (cursor.moveToFirst()) {
            AUTH_TOKEN = cursor.getString(cursor.getColumnIndex("authtoken"));
            userId = cursor.getInt(cursor.getColumnIndex("_id"));
            username = cursor.getString(cursor.getColumnIndex("username"));
            password = cursor.getString(cursor.getColumnIndex("password"));

            // Both preferences are stored as integers, where 1 means on and any other value means
            // off.
            isVibrateOn = cursor.getInt(cursor.getColumnIndex("vibrateOnNewMessage")) == 1;
            isAutoDeleteOn = cursor.getInt(cursor.getColumnIndex("autoDeleteMessage")) == 1;
        }
        // Closed before any network work; the finally block checks isClosed, so it does not close
        // it a second time.
        cursor.close();

        // With no token or user there is nothing to send, so the sync ends silently and records no
        // stats.
        if (AUTH_TOKEN == null || userId == 0) return;

        try {
            // buildUpon().build() adds no parameters; the URL is only parsed and rebuilt.
            Uri builtUri = Uri.parse(MSG_BASE_URL).buildUpon()
                    .build();

            URL url = new URL(builtUri.toString());
            // Create the request to the server, and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Authorization", "Bearer " + AUTH_TOKEN);
            urlConnection.connect();

            // A 401 triggers a fresh login with the stored username and password, which saves a
            // new token. This run then stops without fetching, deleting or vibrating, so messages
            // arrive on the next sync.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                //need to refresh the token
                AuthenticateUser(username, password, userId);
                return;
            }

            // Any status other than 200 or 401 skips parsing but still reaches auto-delete below.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Parse the JSON response
                InputStream inputStream = urlConnection.getInputStream();
                ObjectMapper mapper = new ObjectMapper();
                JsonNode rootNode = mapper.readTree(inputStream);
                // Expects a JSON array at the root, with each element mapped to a Message; a
                // non-array body throws and is counted in the catch.
                ArrayList<Message> messages = mapper.readValue(rootNode, new TypeReference<ArrayList<Message>>() {
                });
                for (Message msg : messages) {
                    ContentValues msgValues = new ContentValues();
                    msgValues.put("text", msg.getText());
                    msgValues.put("title", msg.getTitle());
                    // Multiplying by 1000 turns seconds into milliseconds, so 60 becomes 60000.
                    // This keeps the stored dates comparable with System.currentTimeMillis in
                    // auto-delete.
                    msgValues.put("expirydate", msg.getExpiryDate() * 1000);
                    msgValues.put("creationdate", msg.getCreationDate() * 1000);

                    // Matches on server id and owner together, so the same server id under another
                    // user is a separate row.
                    Cursor cur = getContext().getContentResolver().query(AppContract.MessageEntry.CONTENT_URI,
                            null,
                            "serverMsgId = ? AND user_id = ?",
                            new String[]{msg.getMessageId() + "", userId + ""},
                            null);

                    // An existing row has only text, title and dates rewritten; isRead, user_id
                    // and serverMsgId keep their stored values, so a read message stays read.
                    if (cur.moveToFirst()) {
                        //msg exist. need to update it
                        getContext().getContentResolver().update(AppContract.MessageEntry.CONTENT_URI,
                                msgValues,
                                "_id = ? ",
                                new String[]{cur.getString(cur.getColumnIndex("_id"))});
                    } else {
                        //insert the new msg
                        isNewMessageFetched = true;
                        // Only new rows get owner, server id and an unread flag, and only this
                        // branch sets isNewMessageFetched.
                        msgValues.put("user_id", userId);
                        msgValues.put("serverMsgId", msg.getMessageId());
                        msgValues.put("isRead", 0);
                        getContext().getContentResolver().insert(AppContract.MessageEntry.CONTENT_URI, msgValues);
                    }
                    cur.close();
                }
                Log.d(LOG_TAG, "finished syncing msgs");
            }

            // Removes this user's messages whose stored expiry in milliseconds is earlier than
            // now.
            if (isAutoDeleteOn) {
                getContext().getContentResolver().delete(AppContract.MessageEntry.CONTENT_URI,
                        "user_id = ? AND expirydate < ?",
                        new String[]{userId + "", System.currentTimeMillis() + ""});
            }

            // Vibrates once for 500 ms per sync, however many messages were inserted.
            if (isNewMessageFetched && isVibrateOn) {
                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including parse and provider errors, is reported to the sync framework
            // as an I/O error.
            syncResult.stats.numIoExceptions++;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Helper method to have the sync adapter sync immediately
     *
     * @param context The context used to access the account service
     */
    public static void syncImmediately(Context context) {
        Bundle bundle = new Bundle();
        // The expedited and manual extras ask the framework to run this sync at once, even when
        // automatic sync is off.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(getSyncAccount(context),
                context.getString(R.string.content_authority), bundle);
    }

    /**
     * Helper method to get the fake account to be used with SyncAdapter, or make a new one
     * if the fake account doesn't exist yet.    If we make a new account, we call the
     * onAccountCreated method so we can initialize things.
     *
     * @param context The context used to access the account service
     * @return a fake account, or null if it could not be added.
     */
    public static Account getSyncAccount(Context context) {
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // Create the account type and default account
        Account newAccount = new Account(
                context.getString(R.string.app_name), context.getString(R.string.sync_account_type));

        // If the password doesn't exist, the account doesn't exist
        if (null == accountManager.getPassword(newAccount)) {

                /*
                 * Add the account and account type, no password or user data
                 * If successful, return the Account object, otherwise return null.
                 */
            if (!accountManager.addAccountExplicitly(newAccount, "", null)) {
                // Callers receive null in this case, including syncImmediately, which passes it on
                // to requestSync.
                return null;
            }


            // Set up periodic and automatic syncing for the new account
            onAccountCreated(newAccount, context);
        }
        // The empty password stored on creation makes later calls see the account as existing, so
        // setup runs only once.
        return newAccount;
    }

    public static void configurePeriodicSync(Context context, int syncInterval, int flexTime) {
        Account account = getSyncAccount(context);
        String authority = context.getString(R.string.content_authority);
        // syncInterval is in seconds and the extras are empty.
        ContentResolver.addPeriodicSync(account, authority, new Bundle(), syncInterval);
    }

    private static void onAccountCreated(Account newAccount, Context context) {
        // 1800 seconds gives a 30-minute period.
        AvonSyncAdapter.configurePeriodicSync(context, 1800, 600);
        ContentResolver.setSyncAutomatically(newAccount, context.getString(R.string.content_authority), true);
        // getSyncAccount runs again inside this call, but the account already has its empty
        // password, so it is not created twice.
        syncImmediately(context);
    }

    /**
     * Only the first call on a device without the account sets up syncing; later calls just look
     * it up.
     */
    public static void initializeSyncAdapter(Context context) {
        getSyncAccount(context);
    }

    /**
     * Logs in by POST with the username and password as query parameters. On a 200 with a
     * non-empty user object, it stores the returned token. Every failure is only printed, so the
     * caller cannot tell whether the token changed.
     */
    public void AuthenticateUser(String userName, String password, int userid) {
        HttpURLConnection urlConnection = null;
        String AUTH_BASE_URL = getContext().getString(R.string.server_url) + "/api/authenticate";
        final String USER_PARAM = "username";
        final String PASSWORD_PARAM = "password";
        try {
            // Construct the URL for the authentication query
            Uri builtUri = Uri.parse(AUTH_BASE_URL).buildUpon()
                    .appendQueryParameter(USER_PARAM, userName)
                    .appendQueryParameter(PASSWORD_PARAM, password)
                    .build();

            URL url = new URL(builtUri.toString());

            // Create the request to the server, and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 5 seconds.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Parse the JSON response
                InputStream inputStream = urlConnection.getInputStream();

                if (inputStream == null) {
                    // Nothing to do.
                    return;
                }
                ObjectMapper mapper = new ObjectMapper();
                JsonNode rootNode = mapper.readTree(inputStream);
                // findPath returns the first field named user anywhere in the tree. A missing
                // field yields a node of size 0, which takes the No User branch.
                JsonNode userNode = rootNode.findPath("user");
                JsonNode tokenNode = rootNode.findPath("token");
                JsonNode callCenterNode = rootNode.findPath("callCenterNumber");


                if (userNode.size() != 0) {
                    User user = mapper.readValue(userNode, new TypeReference<User>() {
                    });
                    user.setUserName(userName);
                    user.setPassword(password);
                    user.setToken(tokenNode.getTextValue());
                    user.setCallCenterNumber(callCenterNode.getTextValue());
                    // A missing or non-text token gives null from getTextValue, and saveToken then
                    // ignores it.
                    saveToken(tokenNode.getTextValue(), userid);
                }
                else
                    throw new JsonParseException("No User",null);
            }
            else
                throw new IOException("Error while processing response");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Writes the token to the user row with this id and copies it to the in-memory current user. A
     * null token or an id of 0 changes nothing.
     */
    private void saveToken(String token, int userid) {
        if (token == null || userid == 0) return;
        ContentValues userValues = new ContentValues();
        userValues.put("authtoken", token);
        getContext().getContentResolver().update(AppContract.UserEntry.CONTENT_URI,
                userValues,
                "_id = ? ",
                new String[]{userid + ""});
        LordaToApp.getCurrentUser().setToken(token);
    }
}
