/*
 * Shows the signed-in user's stored profile, lets them edit contact details and settings, change
 * their password, or log out. onCreateView fills the form from the content provider row flagged
 * isCurrentUser = 1. Saving copies the form onto the in-memory current user and POSTs it to the
 * server in a background task; on success the provider rows and the in-memory user are updated. A
 * password change is confirmed in a dialog and then POSTed separately. Static fields here and in
 * SettingsFragment share the pending-password flag, the running save task and the two views it
 * toggles, so a save that outlives one view can update the next.
 */
package com.lordato.appname.avon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Preferences to change user password and change other preferences
 */
public class PreferencesFragment extends Fragment {


    /**
     * True while the password field holds text that is neither the stored password nor blank.
     * While it is set, the save and logout buttons do nothing but move focus. Being static, it
     * outlives this fragment instance. It is cleared when the text returns to the stored password
     * or goes blank, and after a successful password change.
     */
    private static boolean isPasswordChangeActive = false;
    // UI references.
    private EditText addressEditText;
    private EditText zipEditText;
    private EditText phoneEditText;
    private EditText emailEditText;
    private CheckBox autoDeleteChkBox;
    private CheckBox vibrateOnMsgChkBox;
    private EditText passwordEditText;
    /**
     * Declared as a TextView, so the username is shown but not edited, and it is never sent back
     * to the server.
     */
    private TextView userNameEditText;
    private Button savePreferenceBtn;
    private Button changePassBtn;
    // Static, so a save that outlives this view restores the view that replaced it.
    private static View mProgressView;
    /**
     * Both views are reassigned on every onCreateView. A running task therefore always toggles the
     * most recently created pair: progress VISIBLE and form GONE while a request runs, then the
     * reverse.
     */
    private static View mFormView;

    /**
     * The password read from the current user row. The password field is reset to it whenever a
     * change is abandoned, and it is replaced after the server accepts a new password.
     */
    private String originalPassword;

    public PreferencesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Recorded so that task callbacks can tell whether the Preferences tab is still the one on
        // screen before they touch mProgressView and mFormView.
        SettingsFragment.currentTab = "Preferences";
        View rootView = inflater.inflate(R.layout.settings_preference_fragment, container, false);

        //View Dynamics
        mProgressView = rootView.findViewById(R.id.save_preferences_progress);
        mFormView = rootView.findViewById(R.id.preference_page_form);


        // Set up the preference form.
        emailEditText = (EditText) rootView.findViewById(R.id.email_txt);
        userNameEditText = (TextView) rootView.findViewById(R.id.userName_txt);
        passwordEditText = (EditText) rootView.findViewById(R.id.password_txt);
        changePassBtn = (Button) rootView.findViewById(R.id.change_pass_btn);
        savePreferenceBtn = (Button) rootView.findViewById(R.id.save_preferences_btn);
        // The password field starts locked, so it can only be edited after the change button makes
        // it focusable. Losing focus without a pending change locks it again.
        passwordEditText.setFocusable(false);

        // Clearing the text fires the text watcher with an empty string, so isPasswordChangeActive
        // is false until the user types something new.
        changePassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show Keyboard
                passwordEditText.setFocusableInTouchMode(true);
                passwordEditText.setText("");
                passwordEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_FORCED);
            }
        });

        // Shows the password as plain text while a finger is down and masks it again on release.
        // Returning false lets the EditText still handle the touch normally, for focus and cursor
        // placement.
        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case MotionEvent.ACTION_UP:
                        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    default:
                }
                return false;
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example with a stored password "abc": typing "abcd" sets the flag; deleting back
                // to "abc" clears it; "   " clears it because it trims to empty.
                if (s.toString().equals(originalPassword) || s.toString().trim().equals("")) {
                    isPasswordChangeActive = false;
                } else {
                    isPasswordChangeActive = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Only focus loss matters here. With a pending change it opens the confirmation dialog.
        // Otherwise it puts back the stored password and locks the field. Gaining focus does
        // nothing.
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && isPasswordChangeActive) {
                    displayPasswordConfirmationBox(false);
                } else if (!hasFocus && !isPasswordChangeActive) {
                    passwordEditText.setText(originalPassword);
                    passwordEditText.setFocusable(false);
                }
            }
        });

        phoneEditText = (EditText) rootView.findViewById(R.id.phone_txt);
        addressEditText = (EditText) rootView.findViewById(R.id.address_txt);
        zipEditText = (EditText) rootView.findViewById(R.id.zip_txt);
        autoDeleteChkBox = (CheckBox) rootView.findViewById(R.id.auto_delete_checkbox);
        vibrateOnMsgChkBox = (CheckBox) rootView.findViewById(R.id.vibrate_setting_checkbox);

        //Populate fields from the current user
        Cursor cursor = getActivity().getContentResolver().query(AppContract.UserEntry.CONTENT_URI, null, "isCurrentUser = ? ", new String[]{"1"}, null);
        // Only the first matching row is used. If no row matches, the fields keep their layout
        // defaults and originalPassword stays null.
        if (cursor.moveToFirst()) {
            // originalPassword must be set before the password text is set a few lines below. That
            // setText fires the text watcher, which then sees equal strings and leaves
            // isPasswordChangeActive false.
            originalPassword = cursor.getString(cursor.getColumnIndex("password"));
            emailEditText.setText(cursor.getString(cursor.getColumnIndex("email")));
            userNameEditText.setText(cursor.getString(cursor.getColumnIndex("username")));
            passwordEditText.setText(cursor.getString(cursor.getColumnIndex("password")));
            phoneEditText.setText(cursor.getString(cursor.getColumnIndex("phone")));
            addressEditText.setText(cursor.getString(cursor.getColumnIndex("address")));
            zipEditText.setText(cursor.getString(cursor.getColumnIndex("zipcode")));
            // The provider stores these flags as integers, and only 1 counts as checked.
            autoDeleteChkBox.setChecked(cursor.getInt(cursor.getColumnIndex("autoDeleteMessage")) == 1);
            vibrateOnMsgChkBox.setChecked(cursor.getInt(cursor.getColumnIndex("vibrateOnNewMessage")) == 1);
        }
        cursor.close();

        Button logoutBtn = (Button) rootView.findViewById(R.id.log_out_btn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Moving focus to the email field takes it from the password field if it had it,
                // so the password focus listener opens the confirmation dialog instead of logging
                // out.
                if (isPasswordChangeActive) {
                    //Keep On Focus if Password change is active
                    emailEditText.requestFocus();
                } else {

                    //Remove current user
                    Cursor cursor = getActivity().getContentResolver().query(AppContract.UserEntry.CONTENT_URI, null, "isCurrentUser = ? ", new String[]{"1"}, null);
                    // Logging out only clears the isCurrentUser flag on that row by its _id; the
                    // user's stored data stays in the provider. The login screen then replaces
                    // whatever is in content_frame, under the tag "4".
                    if (cursor.moveToFirst()) {
                        int userId = cursor.getInt(cursor.getColumnIndex("_id"));
                        ContentValues currentUser = new ContentValues();
                        currentUser.put("isCurrentUser", 0);
                        getActivity().getContentResolver().update(AppContract.UserEntry.CONTENT_URI, currentUser, "_id = ?", new String[]{Long.toString(userId)});

                        //Display LogIn Page
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        Fragment frag = new LoginFragment();
                        ft.replace(R.id.content_frame, frag, "4");
                        ft.commit();
                    }
                    cursor.close();

                    // Runs whether or not a current-user row was found, so the in-memory user is
                    // dropped in every logout that gets past the pending-password check.
                    LordaToApp.removeCurrentUser();
                }

            }
        });

        savePreferenceBtn.setOnClickListener(new View.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View v) {

                // Same focus move as the logout button, so a pending password change has to be
                // confirmed or cancelled before preferences can be saved.
                if (isPasswordChangeActive) {
                    //Keep On Focus if Password change is active
                    emailEditText.requestFocus();
                } else {

                    // The form values are written onto the shared in-memory user object before the
                    // task check below. A click while a save is already running still changes that
                    // object, but it starts no new request. Name, representative and profiles are
                    // sent as they already are on that object.
                    User userData = LordaToApp.getCurrentUser();
                    userData.setEmail(emailEditText.getText().toString());
                    userData.setPhone(phoneEditText.getText().toString());
                    userData.setAddress(addressEditText.getText().toString());
                    userData.setZipCode(zipEditText.getText().toString());
                    userData.setAutoDeleteMsg(autoDeleteChkBox.isChecked());
                    userData.setVibrateOnNewMsg(vibrateOnMsgChkBox.isChecked());

                    // SettingsFragment holds at most one save task; the slot is cleared in
                    // onPostExecute. Until then, further clicks do not start another upload.
                    if (SettingsFragment.userSavePreferenceTask == null) {
                        // Init TaskObject
                        SettingsFragment.userSavePreferenceTask = new AsyncTask<User, Void, User>() {
                            @Override
                            protected void onPreExecute() {
                                mProgressView.setVisibility(View.VISIBLE);
                                mFormView.setVisibility(View.GONE);
                                // Cleared here and set again in onPostExecute, so that a view
                                // recreated mid-save (see the end of onCreateView) knows to show
                                // the progress view.
                                SettingsFragment.IsUserSavePreferenceTaskCompleted = false;
                            }

                            @Override
                            protected User doInBackground(User... params) {

                                // The single argument is the userData object passed to execute or
                                // executeOnExecutor below.
                                User user = params[0];

                                // Declared outside the try so that the connection
                                // can be closed in the finally block.
                                HttpURLConnection urlConnection = null;
                                InputStream inputstream = null;
                                // Whether the server reported success.
                                boolean success = false;

                                try {
                                    // The endpoint is the server_url string resource with
                                    // "/api/user" appended.
                                    final String AUTH_BASE_URL = LordaToApp.getAppContext().getString(R.string.server_url) + "/api/user";

                                    Uri myBuildUri = Uri.parse(AUTH_BASE_URL).buildUpon().build();

                                    // Create the request and open the connection
                                    URL url = new URL(myBuildUri.toString());
                                    urlConnection = (HttpURLConnection) url.openConnection();
                                    // A connect or read taking over 10 seconds throws. The catch
                                    // below turns that into a null result and the failure toast.
                                    urlConnection.setConnectTimeout(10000);
                                    urlConnection.setReadTimeout(10000);

                                    urlConnection.setRequestMethod("POST");
                                    urlConnection.setRequestProperty("Content-Type","application/json; charset=utf-8");
                                    urlConnection.setDoInput(true);
                                    urlConnection.setDoOutput(true);
                                    urlConnection.setUseCaches(false);
                                    // The user's stored token authorises the request as a bearer
                                    // token.
                                    urlConnection.setRequestProperty("Authorization", "Bearer " + user.getToken());
                                    JSONObject jsonUser = new JSONObject();

                                    JSONArray profileJsonArray = new JSONArray();
                                    // Profiles are sent as a JSON array of their integer ids, in
                                    // the order the user object returns them.
                                    for (Integer profile : user.getProfiles()) {
                                        profileJsonArray.put(profile);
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

                                    //Wrtie JSON string
                                    DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream());
                                    wr.write(jsonString.getBytes("UTF-8"));
                                    urlConnection.connect();

                                    // Check the response code
                                    int responseCode = urlConnection.getResponseCode();

                                    // A 401 and any non-200 code both end in null, the first
                                    // directly and the second through the thrown exception and the
                                    // catch. Only a 200 whose JSON body has a "result" of
                                    // "success" counts as saved.
                                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        return null;
                                    } else if (responseCode == HttpURLConnection.HTTP_OK) {
                                        inputstream = urlConnection.getInputStream();

                                        if (inputstream == null) {
                                            return null;
                                        }

                                        ObjectMapper objectMapperResponse = new ObjectMapper();
                                        JsonNode response = objectMapperResponse.readTree(inputstream);
                                        inputstream.close();

                                        JsonNode result = response.findPath("result");
                                        // If "result" is missing or not a text node, getTextValue
                                        // yields null and equals throws. The catch then turns that
                                        // into a null result.
                                        success = result.getTextValue().equals("success");

                                    } else {
                                        throw new Exception("Bad Response" + responseCode + " : " + urlConnection.getResponseMessage());
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any failure, including network errors, bad JSON or bad
                                    // responses, becomes null, and onPostExecute shows the failure
                                    // toast for it.
                                    return null;
                                } finally {
                                    if (urlConnection != null) {
                                        // Runs on every path out of the try, including the early
                                        // null returns, so the connection is released either way.
                                        urlConnection.disconnect();
                                    }
                                }

                                // On success the same user object that was sent comes back, so
                                // onPostExecute stores exactly what the server accepted.
                                return success ? user : null;
                            }

                            @Override
                            protected void onPostExecute(User result) {
                                // Freeing the slot lets the next save click start a new task, and
                                // the completed flag stops a newly created view from showing the
                                // progress view.
                                SettingsFragment.userSavePreferenceTask = null;
                                SettingsFragment.IsUserSavePreferenceTaskCompleted = true;
                                // The latest Preferences view is restored only while that tab is
                                // still the current one. A task that finishes after the tab
                                // changed leaves the views alone.
                                if (mProgressView != null && mFormView != null && SettingsFragment.currentTab == "Preferences") {
                                    mProgressView.setVisibility(View.GONE);
                                    mFormView.setVisibility(View.VISIBLE);
                                }

                                // Local storage is only touched after the server reports success.
                                // The representative fields go into the avonContactName and
                                // avonContactPhone columns of the current user row.
                                if (result != null) {

                                    //TODO Move Update to async Task
                                    //Update Contact Information
                                    ContentValues userContacts = new ContentValues();
                                    userContacts.put("email", result.getEmail());
                                    userContacts.put("phone", result.getPhone());
                                    userContacts.put("address", result.getAddress());
                                    userContacts.put("zipcode", result.getZipCode());
                                    userContacts.put("autoDeleteMessage", result.isAutoDeleteMsg());
                                    userContacts.put("vibrateOnNewMessage", result.isVibrateOnNewMsg());
                                    userContacts.put("avonContactName", result.getRepresentativeName());
                                    userContacts.put("avonContactPhone", result.getRepresentativePhone());
                                    LordaToApp.getAppContext().getContentResolver().update(AppContract.UserEntry.CONTENT_URI, userContacts, "isCurrentUser = ? ", new String[]{"1"});

                                    //TODO Show toast of successful upload

                                    //Delete All Current Profiles for that user
                                    LordaToApp.getAppContext().getContentResolver().delete(AppContract.UserProductEntry.CONTENT_URI, "user_id = ? ", new String[]{result.getId() + ""});

                                    for (Integer productId : result.getProfiles()) {
                                        ContentValues userProfile = new ContentValues();
                                        userProfile.put("product_id", productId);
                                        userProfile.put("user_id", result.getId());
                                        LordaToApp.getAppContext().getContentResolver().insert(AppContract.UserProductEntry.CONTENT_URI, userProfile);
                                    }

                                    // The shared in-memory user is stored again, so later reads
                                    // get the saved values.
                                    LordaToApp.setCurrentUser(result);

                                } else {
                                    //TODO Move Text to Strings
                                    Toast.makeText(LordaToApp.getAppContext(), "Falied to Update Data", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        };

                        // Start AsyncTask
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            SettingsFragment.userSavePreferenceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userData);
                        } else {
                            SettingsFragment.userSavePreferenceTask.execute(userData);
                        }


                    }


                }

            }
        });

        // Show progress if a save is still running
        if (SettingsFragment.userSavePreferenceTask != null && !SettingsFragment.userSavePreferenceTask.isCancelled() && !SettingsFragment.IsUserSavePreferenceTaskCompleted) {
            mProgressView.setVisibility(View.VISIBLE);
            mFormView.setVisibility(View.GONE);
        }

        return rootView;
    }


    //todo pass message to display not just mismachtes passwords
    @SuppressLint("InflateParams")
    protected void displayPasswordConfirmationBox(boolean withError) {


        // Each call inflates a new dialog. On a mismatch the positive button calls this again with
        // withError true, so the user gets a fresh dialog showing the mismatch error.
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.confirm_password, null);
        final EditText confirmPassview = (EditText) promptsView.findViewById(R.id.confirm_password_edit_txt);
        if(withError){confirmPassview.setError("Passwords Don't Match");}
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity()).setTitle("Confirm Password Change").setIcon(R.drawable.ic_launcher);

        // Cancelling puts back the stored password. The text watcher then clears
        // isPasswordChangeActive, and the field is locked again.
        alertDialogBuilder.setView(promptsView).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        passwordEditText.setText(originalPassword);
                        passwordEditText.setFocusable(false);
                        dialog.cancel();
                    }
                })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onClick(DialogInterface dialog, int which) {

                                // The old password sent to the server comes from the in-memory
                                // current user, not from originalPassword. The token also comes
                                // from that user.
                                User userData = LordaToApp.getCurrentUser();

                                // The password field and the confirmation field must match
                                // exactly, with no trimming, before anything is sent.
                                if (passwordEditText.getText().toString().equals(confirmPassview.getText().toString())) {

                                    // Unlike the preferences save, this task is not kept in
                                    // SettingsFragment and sets no completion flag. A view
                                    // recreated while it runs therefore does not show the progress
                                    // view.
                                    AsyncTask<String, Void, String[]> userSavePassword = new AsyncTask<String, Void, String[]>() {
                                        @Override
                                        protected void onPreExecute() {
                                            mProgressView.setVisibility(View.VISIBLE);
                                            mFormView.setVisibility(View.GONE);
                                        }

                                        @Override
                                        protected String[] doInBackground(final String... params) {

                                            // The parameter order is fixed by the array built at
                                            // execution: old password, new password, token.
                                            String prevPassword = params[0];
                                            String newPassword = params[1];
                                            String token = params[2];

                                            // Declared outside the try so that the connection
                                            // can be closed in the finally block.
                                            HttpURLConnection urlConnection = null;
                                            InputStream inputstream = null;
                                            // Whether the server reported success.
                                            boolean success = false;

                                            try {
                                                // Password changes go to "/api/user/manage" under
                                                // the same server_url resource, with the same
                                                // timeouts and bearer token as the preferences save.
                                                final String AUTH_BASE_URL = LordaToApp.getAppContext().getString(R.string.server_url) + "/api/user/manage";

                                                Uri myBuildUri = Uri.parse(AUTH_BASE_URL).buildUpon().build();

                                                URL url = new URL(myBuildUri.toString());
                                                urlConnection = (HttpURLConnection) url.openConnection();
                                                urlConnection.setConnectTimeout(10000);
                                                urlConnection.setReadTimeout(10000);

                                                urlConnection.setRequestMethod("POST");
                                                urlConnection.setRequestProperty("Content-Type","application/json; charset=utf-8");
                                                urlConnection.setDoInput(true);
                                                urlConnection.setDoOutput(true);
                                                urlConnection.setUseCaches(false);
                                                urlConnection.setRequestProperty("Authorization", "Bearer " + token);

                                                JSONObject jsonUser = new JSONObject();
                                                jsonUser.put("OldPassword", prevPassword);
                                                jsonUser.put("NewPassword", newPassword);

                                                String jsonString = jsonUser.toString();

                                                //Wrtie JSON string
                                                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                                                wr.write(jsonString.getBytes("UTF-8"));
                                                urlConnection.connect();

                                                // Check the response code
                                                int responseCode = urlConnection.getResponseCode();

                                                // Success follows the same rules as the preferences
                                                // save: only a 200 whose JSON "result" is "success"
                                                // counts, and every other outcome, including a
                                                // missing field, becomes null.
                                                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                    return null;
                                                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                                                    inputstream = urlConnection.getInputStream();

                                                    if (inputstream == null) {
                                                        return null;
                                                    }

                                                    ObjectMapper objectMapperResponse = new ObjectMapper();
                                                    JsonNode response = objectMapperResponse.readTree(inputstream);

                                                    JsonNode result = response.findPath("result");
                                                    success = result.getTextValue().equals("success");

                                                } else {
                                                    throw new Exception("Bad Response" + responseCode + " : " + urlConnection.getResponseMessage());
                                                }


                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return null;
                                            } finally {
                                                if (urlConnection != null) {
                                                    urlConnection.disconnect();
                                                }
                                            }

                                            // Returning the parameter array on success hands the
                                            // new password, index 1, to onPostExecute.
                                            return success ? params : null;
                                        }

                                        @Override
                                        protected void onPostExecute(String[] result) {

                                            // When the fragment is detached a failure is dropped, but a
                                            // change the server accepted is still stored.
                                            if (getActivity() == null && result == null) {
                                                return;
                                            }

                                            // As in the preferences save, the views are only
                                            // restored while the Preferences tab is current.
                                            if (mProgressView != null && mFormView != null && SettingsFragment.currentTab == "Preferences") {
                                                mProgressView.setVisibility(View.GONE);
                                                mFormView.setVisibility(View.VISIBLE);
                                            }

                                            if (result != null) {
                                                //TODO Move Update to async Task
                                                //Update Password
                                                ContentValues newPassword = new ContentValues();
                                                // The new password is written to the current user
                                                // row, the in-memory user and originalPassword, so
                                                // all three agree and the field text now equals the
                                                // stored value.
                                                newPassword.put("password", result[1]);
                                                LordaToApp.getAppContext().getContentResolver().update(AppContract.UserEntry.CONTENT_URI, newPassword, "isCurrentUser = ? ", new String[]{"1"});
                                                //TODO Show toast of successful upload

                                                User listUserData = LordaToApp.getCurrentUser();
                                                listUserData.setPassword(result[1]);
                                                LordaToApp.setCurrentUser(listUserData);
                                                // The new password is now the stored one, so the
                                                // change is no longer pending.
                                                originalPassword = result[1];
                                                isPasswordChangeActive = false;

                                            } else {
                                                //TODO Move Text to Strings
                                                Toast.makeText(getActivity(), "Falied to Update Password", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                        }
                                    };


                                    // Start AsyncTask
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        // The confirmation field's text is sent as the new
                                        // password; it equals the password field here because of
                                        // the check above.
                                        userSavePassword.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{userData.getPassword(), confirmPassview.getText().toString(), userData.getToken()});
                                    } else {
                                        userSavePassword.execute(new String[]{userData.getPassword(), confirmPassview.getText().toString(), userData.getToken()});
                                    }


                                    // The dialog is closed right after the request starts. The
                                    // result is reported later only through the progress view, the
                                    // stored values or the failure toast.
                                    dialog.cancel();

                                } else {
                                    //Mismatch pass Message
                                    displayPasswordConfirmationBox(true);
                                }
                            }
                        }).setCancelable(false).create().show();
    }

}
