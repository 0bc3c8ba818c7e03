/*
 * Lets the current user pick product notification preferences from a list loaded for that user,
 * and posts the user's profile to the server when Save is pressed. The save runs as an AsyncTask
 * held in a static field of SettingsFragment, so a second Save is ignored while one is running,
 * and a recreated view can use that field and the completion flag to decide whether to show
 * progress. On success, the returned user is written back to the user row, the user's product rows
 * are replaced and the app-wide current user is updated. Any failure ends in a toast.
 */
package com.lordato.appname.avon;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lordato.appname.avon.adapter.ProductAdapter;
import com.lordato.appname.avon.data.AppContract;
import com.lordato.appname.avon.model.User;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Loader id for the product list; it is used only by initLoader in this fragment.
     */
    public static final int PRODUCT_LOADER = 1;

    private static final String[] USER_PRODUCT_COLUMNS = {
            "product._id",
            "product.productName",
            "product_id"
    };

    // View Objects. Static, so a save that outlives this view restores the view that replaced it.
    private static View mProgressView;
    private static View mFormView;

    private ListView productListView;
    /**
     * Created with CursorAdapter flags 0 and no cursor, so the list stays empty until
     * onLoadFinished.
     */
    protected ProductAdapter prdAdapter;

    private Button saveProductsPrefBtn;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The third argument is passed as CursorAdapter flags; with 0, the adapter leaves requeries
        // to the loader.
        prdAdapter = new ProductAdapter(getActivity(), null, 0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(PRODUCT_LOADER, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Records the visible tab in a static field, which onPostExecute checks before it touches
        // the views.
        SettingsFragment.currentTab = "Notifications";
        View rootView = inflater.inflate(R.layout.settings_notification_fragment, container, false);

        // The static views are reassigned on every inflate, so a save still running updates the
        // newest view, not one that is gone.
        mProgressView = rootView.findViewById(R.id.save_notifications_progress);
        mFormView = rootView.findViewById(R.id.notifications_page_form);

        productListView = (ListView) rootView.findViewById(R.id.notification_listview);
        productListView.setAdapter(prdAdapter);

        saveProductsPrefBtn = (Button) rootView.findViewById(R.id.save_notifications_btn);
        saveProductsPrefBtn.setOnClickListener(new View.OnClickListener()
        {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v)
            {
                // The user is read when Save is clicked, and the task sends that object.
                User userData = LordaToApp.getCurrentUser();

                // While a save is in flight the field is non-null and the click does nothing;
                // onPostExecute clears it.
                if(SettingsFragment.userSaveNotificationTask == null) {
                    SettingsFragment.userSaveNotificationTask = new AsyncTask<User, Void, User>() {

                        @Override
                        protected void onPreExecute() {
                            // Setting the completion flag to false lets a view recreated during
                            // the save show progress too, through the check after the listener.
                            mProgressView.setVisibility(View.VISIBLE);
                            mFormView.setVisibility(View.GONE);
                            SettingsFragment.IsUserSaveNotificationTaskCompleted = false;
                        }

                        @Override
                        protected User doInBackground(User... params) {

                            User user = params[0];

                            HttpURLConnection urlConnection = null;

                            try {
                                // Construct the URL for the user update request
                                final String AUTH_BASE_URL = LordaToApp.getAppContext().getString(R.string.server_url) + "/api/user";

                                Uri builtUri = Uri.parse(AUTH_BASE_URL).buildUpon()
                                        .build();
                                URL url = new URL(builtUri.toString());
                                urlConnection = (HttpURLConnection) url.openConnection();

                                // Configure the request
                                urlConnection.setConnectTimeout(10000);
                                urlConnection.setReadTimeout(10000);
                                urlConnection.setRequestMethod("POST");
                                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                                urlConnection.setDoInput(true);
                                urlConnection.setDoOutput(true);
                                urlConnection.setUseCaches (false);
                                // The stored token is sent as a Bearer token; a 401 reply below is
                                // treated as an expired session and also yields null.
                                urlConnection.setRequestProperty ( "Authorization", "Bearer " + user.getToken());

                                // Profiles is a JSON array of the user's profile ids; profiles 3
                                // and 7, for example, give "Profiles":[3,7].
                                JSONObject jsonUser = new JSONObject();

                                JSONArray profileJsonArray = new JSONArray();
                                for(Integer profileId : user.getProfiles()) {
                                    profileJsonArray.put(profileId);
                                }

                                jsonUser.put("Id", user.getUserId());
                                jsonUser.put("Email", user.getEmail());
                                jsonUser.put("FirstName", user.getFirstName());
                                jsonUser.put("LastName", user.getLastName());
                                jsonUser.put("Phone", user.getPhone());
                                jsonUser.put("ZipCode", user.getZipCode());
                                jsonUser.put("Address", user.getAddress());
                                jsonUser.put("VibrateOnNewMessage", user.isVibrateOnNewMsg());
                                jsonUser.put("AutoDeleteMessage", user.isAutoDeleteMsg());
                                jsonUser.put("RepresentativeName", user.getRepresentativeName());
                                jsonUser.put("RepresentativeNumber", user.getRepresentativePhone());
                                jsonUser.put("Profiles", profileJsonArray);

                                String jsonString = jsonUser.toString();

                                // Add parameters to the body of the request
                                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                                // The body is encoded as UTF-8 to match the charset declared in
                                // the Content-Type header.
                                wr.write(jsonString.getBytes("UTF-8"));

                                // Connect and read the result input stream
                                urlConnection.connect();

                                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    // Session expired
                                    return null;
                                }

                                // Any status other than 401 or 200 becomes an exception, so it
                                // fails the same way as a network error.
                                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                    throw new Exception("Bad Response" + urlConnection.getResponseCode() + " : " + urlConnection.getResponseMessage());
                                }

                                InputStream inputStream = urlConnection.getInputStream();
                                if (inputStream == null) {
                                    // Nothing to do.
                                    return null;
                                }

                                // Parse the JSON response.
                                ObjectMapper objectMapperResponse = new ObjectMapper();
                                JsonNode node = objectMapperResponse.readTree(inputStream);

                                // findPath searches the whole reply tree for the first field named
                                // result, and only the text "success" counts as saved.
                                JsonNode result = node.findPath("result");
                                boolean isUserSave = result.getTextValue().equals("success");

                                if (isUserSave) {
                                    return user;
                                } else {
                                    // user not saved
                                    return null;
                                }
                            } catch (Exception e) {
                                // Network, status and JSON failures all end here and return null,
                                // which onPostExecute reports with a toast.
                                e.printStackTrace();
                                return null;
                            } finally {
                                // Runs on every path, including the early returns, so the
                                // connection is released.
                                if (urlConnection != null) {
                                    urlConnection.disconnect();
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(final User result) {
                            // Cleared first so a new Save can start, and the flag set so recreated
                            // views no longer show progress.
                            SettingsFragment.userSaveNotificationTask = null;
                            SettingsFragment.IsUserSaveNotificationTaskCompleted = true;

                            // The views are the latest Notifications view's, touched only while that
                            // tab is current. The tab is compared by reference, which works for the
                            // same string literal.
                            if (mProgressView != null && mFormView != null && SettingsFragment.currentTab == "Notifications") {
                                mProgressView.setVisibility(View.GONE);
                                mFormView.setVisibility(View.VISIBLE);
                            }

                            // On success the result is the same User object that was sent, so the
                            // local row gets exactly the values the server accepted.
                            if (result != null) {

                                // Save the updated user details
                                ContentValues userValues = new ContentValues();

                                userValues.put("email", result.getEmail());
                                userValues.put("phone", result.getPhone());
                                userValues.put("address", result.getAddress());
                                userValues.put("zipcode", result.getZipCode());
                                userValues.put("autoDeleteMessage", result.isAutoDeleteMsg());
                                userValues.put("vibrateOnNewMessage", result.isVibrateOnNewMsg());
                                userValues.put("avonContactName", result.getRepresentativeName());
                                userValues.put("avonContactPhone", result.getRepresentativePhone());

                                // Only the row with isCurrentUser = 1 is updated.
                                LordaToApp.getAppContext().getContentResolver().update(
                                        AppContract.UserEntry.CONTENT_URI,
                                        userValues,
                                        "isCurrentUser = ? ",
                                        new String[]{"1"}
                                );

                                // Save the Product Preferences
                                LordaToApp.getAppContext().getContentResolver().delete(
                                        AppContract.UserProductEntry.CONTENT_URI,
                                        "user_id = ? ",
                                        new String[]{result.getId() + ""}
                                );

                                // Preferences are replaced as a whole: the user's old rows are
                                // deleted just above, then one row is added for each non-null
                                // profile id, and none are added when getId() is 0.
                                for (Integer productId : result.getProfiles()) {
                                    if (productId != null && result.getId() != 0) {
                                        // Save this product preference in the database
                                        ContentValues userProductValues = new ContentValues();
                                        userProductValues.put("product_id", productId);
                                        userProductValues.put("user_id", result.getId());

                                        LordaToApp.getAppContext().getContentResolver().insert(
                                                AppContract.UserProductEntry.CONTENT_URI,
                                                userProductValues
                                        );
                                    }
                                }

                                // The app-wide current user is replaced only after the database
                                // writes.
                                LordaToApp.setCurrentUser(result);
                            } else {
                                // The application context is used, so the toast still shows if
                                // this fragment is no longer attached.
                                Toast.makeText(LordaToApp.getAppContext(), "Falied to Update Data", Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    // From Honeycomb on, the task runs on the thread pool instead of the default
                    // serial executor, so it does not queue behind other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        SettingsFragment.userSaveNotificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userData);
                    else
                        SettingsFragment.userSaveNotificationTask.execute(userData);
                }
            }
        });

        // A view recreated while a save is still running starts with the progress view shown and
        // the form hidden.
        if (SettingsFragment.userSaveNotificationTask != null
                && !SettingsFragment.userSaveNotificationTask.isCancelled()
                && !SettingsFragment.IsUserSaveNotificationTaskCompleted) {
            mProgressView.setVisibility(View.VISIBLE);
            mFormView.setVisibility(View.GONE);
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows from the current cursor without querying again.
        prdAdapter.notifyDataSetChanged();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The same current-user lookup as the message list; with no matching row, user_id stays 0.
        long user_id = 0;

        Cursor cursor = getActivity().getContentResolver().query(AppContract.UserEntry.CONTENT_URI, null, "isCurrentUser = ? ", new String[]{"1"}, null);
        // there should be 1 (an only 1) user record where currentUser = 1, this is the current user.
        if (cursor.moveToFirst()) {
            user_id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        // The user id is carried in the URI, so the loader passes no selection or arguments.
        Uri productsForUser = AppContract.ProductsForUserEntry.buildUriForUser(user_id);
        Log.d("User Products", "Uri: " + productsForUser);
        return new CursorLoader(getActivity(), productsForUser, USER_PRODUCT_COLUMNS, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so swapCursor leaves closing the old one to it.
        prdAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        prdAdapter.swapCursor(null);
    }
}
