/*
 * Shows and edits the current user's representative contact name and phone on a settings tab, then
 * saves them to the server and to the local database. onCreateView reads the row flagged
 * isCurrentUser = 1 through the content resolver to fill the fields. The save button copies the
 * edited text into the cached user from LordaToApp and posts the whole user profile as JSON from a
 * background task. On a successful reply, onPostExecute writes the profile back to the user table,
 * rebuilds the user's product rows and replaces the cached user. SettingsFragment's static task
 * field and completion flag hold the save state, so a click while a save is still running does
 * nothing.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class ContactFragment extends Fragment {
	
	private Button saveContactsBtn;
	
	/**
	 * The progress spinner and the form are shown alternately: the spinner while a save runs, the
	 * form otherwise.
	 */
	private View mProgressView;
	private View mFormView;
	/**
	 * Read-only label for the call center number; it is filled from the database but is not part
	 * of the saved payload.
	 */
	private TextView avonCallCenterTextView;
	private EditText representativePhoneEditText;
	private  EditText representativeNameEditText;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		// Recorded so that the save task's onPostExecute only restores the form while this tab is
		// the current one.
		SettingsFragment.currentTab = "Contact";
		View rootView = inflater.inflate(R.layout.settings_contact_fragment, container, false);

		mProgressView = rootView.findViewById(R.id.save_representative_progress);
		mFormView =  rootView.findViewById(R.id.save_representative_form);
		 representativeNameEditText = (EditText)rootView.findViewById(R.id.contact_name_txt);
		 representativePhoneEditText = (EditText)rootView.findViewById(R.id.avon_contact_phone_txt);
		 avonCallCenterTextView = (TextView)rootView.findViewById(R.id.call_center_number_lbl);
		
		// Selects the user row whose isCurrentUser column is 1; if no such row exists, the fields
		// keep their layout defaults.
		Cursor cursor	= this.getActivity().getContentResolver().query(AppContract.UserEntry.CONTENT_URI, null, "isCurrentUser = ? ", new String[] {"1"}, null);
		if(cursor.moveToFirst()){
			
			String avonContactName = cursor.getString(cursor.getColumnIndex("avonContactName"));
			String avonContactPhone = cursor.getString(cursor.getColumnIndex("avonContactPhone"));
			representativeNameEditText.setText(avonContactName);
			representativePhoneEditText.setText(avonContactPhone);
			 avonCallCenterTextView.setText(cursor.getString(cursor.getColumnIndex("callCenterNumber")));
				
		}
		 
		 cursor.close();
		
		saveContactsBtn = (Button)rootView.findViewById(R.id.save_contacts_pref_btn);
		saveContactsBtn.setOnClickListener(new View.OnClickListener() {
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				
				// A non-null static task means a save is still running, so the click is ignored;
				// onPostExecute sets it back to null.
				if(SettingsFragment.userSaveContactTask==null){
					
					// The cached user object is edited in place, so getCurrentUser callers see the
					// new name and phone even before the server answers.
					User userData = LordaToApp.getCurrentUser();
					userData.setRepresentativeName(representativeNameEditText.getText().toString());
					userData.setRepresentativePhone(representativePhoneEditText.getText().toString());
					
					 SettingsFragment.userSaveContactTask =  new AsyncTask<User, Void, User>(){

						@Override
						protected void onPreExecute() {
							mProgressView.setVisibility(View.VISIBLE);
							mFormView.setVisibility(View.GONE);
							// Cleared here and set again in onPostExecute, so other code can tell
							// that a save is in progress.
							SettingsFragment.IsUserSaveContactTaskCompleted = false;
						}
						
							@Override
							protected User doInBackground(User... params) {
								
								
								// The endpoint is the configured server URL plus /api/user; the
								// request is a POST with a JSON body.
								String AUTH_BASE_URL = LordaToApp.getAppContext().getString(R.string.server_url) + "/api/user";

								HttpURLConnection urlConnection = null;
								try {
									Uri builtUri = Uri.parse(AUTH_BASE_URL).buildUpon().build();
									URL url = new URL(builtUri.toString());
									urlConnection = (HttpURLConnection) url.openConnection();
									// Connect and read each time out after 10000 ms; a timeout
									// throws, is caught below and yields null.
									urlConnection.setConnectTimeout(10000 );
									urlConnection.setReadTimeout( 10000 );
									urlConnection.setRequestMethod("POST");
									urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); 
									
						
									urlConnection.setDoInput(true);
									urlConnection.setDoOutput(true);
									urlConnection.setUseCaches(false);
									
									
									// Only the first parameter is used; both execute branches pass
									// the single edited user.
									User user = params[0];
									// Headers must be set before getOutputStream, because that
									// call opens the connection and sends them.
									urlConnection.setRequestProperty("Authorization", "Bearer "+user.getToken());
									JSONObject jsonUser = new JSONObject();
									JSONArray profileJsonArray =  new JSONArray();
									
									// Product ids become a JSON array; for example, profiles 3 and
									// 7 are sent as "Profiles":[3,7].
									for(Integer productId : user.getProfiles()){
										profileJsonArray.put(productId);
									}
									
									// The whole profile is sent, not just the two contact fields,
									// so the server receives the cached value of every field
									// listed here.
									jsonUser.put("Id", user.getUserId());
									jsonUser.put("Email", user.getEmail());
									jsonUser.put("FirstName", user.getFirstName());
									jsonUser.put("LastName", user.getLastName());
									jsonUser.put("Phone", user.getPhone());
									jsonUser.put("ZipCode", user.getZipCode());
									jsonUser.put("Address", user.getAddress());
									jsonUser.put("VibrateOnNewMessage", user.isVibrateOnNewMsg());
									jsonUser.put("AutoDeleteMessage", user.isAutoDeleteMsg());
									jsonUser.put("RepresentativeName",user.getRepresentativeName());
									jsonUser.put("RepresentativeNumber",user.getRepresentativePhone());
									jsonUser.put("Profiles",  profileJsonArray);

									
									String jsonString =  jsonUser.toString();
									DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream ());   
									wr.write(jsonString.getBytes("UTF-8"));
									urlConnection.connect();
									
									// A 401, and a 200 whose result is not "success", both return
									// null. Any other status throws into the catch, which also
									// ends in null, so the caller sees null for every failure.
									if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
										return null;
									}
									else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
										InputStream inputStream = urlConnection.getInputStream();
										if (inputStream == null) {
											return null;
										}
										
										ObjectMapper objectMapperResponse = new ObjectMapper();
										JsonNode jsonResponse = objectMapperResponse.readTree(inputStream);
										// findPath searches the whole reply tree for the first
										// field named result.
										JsonNode	resultNode = jsonResponse.findPath("result");
										
										if(resultNode.getTextValue().equals("success")){
											return user;
										}
										else{
											
											return null;
										}	
									}
									else {
										throw new Exception("Bad Response" + urlConnection.getResponseCode()+" : " +urlConnection.getResponseMessage()); 
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
								finally {
									if (urlConnection != null) {
										// The disconnect runs on every path, including the returns
										// inside the try.
										urlConnection.disconnect();
									}
								}

								return null;
							}
							
							@Override
							protected void onPostExecute(final User result) {
								 // The static task is cleared first, so the next click can start a
								 // new save even if the views are gone.
								 SettingsFragment.userSaveContactTask = null;
								 SettingsFragment.IsUserSaveContactTaskCompleted=true;
								
								
								// The form is restored only when the fragment is attached and the
								// Contact tab was the last one created, so a reply that arrives
								// after the user has left does not touch stale views.
								if( getActivity()!= null && mProgressView!= null && mFormView !=null && SettingsFragment.currentTab == "Contact")
								{
									mProgressView.setVisibility(View.GONE);
									mFormView.setVisibility(View.VISIBLE);
								}
								
								
							

								
								if(result!=null){
									
									// The keys are local column names. The reply content is only
									// checked for success, so the values stored here are the ones
									// that were sent.
									ContentValues userValues = new ContentValues();
									userValues.put("email",result.getEmail());
									userValues.put("phone",result.getPhone());
									userValues.put("address", result.getAddress());
									userValues.put("zipcode", result.getZipCode());
									userValues.put("autoDeleteMessage", result.isAutoDeleteMsg());
									userValues.put("vibrateOnNewMessage", result.isVibrateOnNewMsg());
									userValues.put("avonContactName", result.getRepresentativeName());
									userValues.put("avonContactPhone",result.getRepresentativePhone());
									
									LordaToApp.getAppContext().getContentResolver().update(AppContract.UserEntry.CONTENT_URI, userValues, "isCurrentUser = ? ", new String[] {"1"});
									
									
									// Existing product rows for the local user id are deleted
									// before inserting, so the table ends with one row per id in
									// the profile list; for example, [3, 7] leaves exactly two
									// rows.
									LordaToApp.getAppContext().getContentResolver().delete(AppContract.UserProductEntry.CONTENT_URI, "user_id = ? ", new String[] { result.getId()+""});
									for (Integer productId :result.getProfiles()) {
										ContentValues userProductValues = new ContentValues();
										userProductValues.put("product_id", productId);
										userProductValues.put("user_id", result.getId());
										LordaToApp.getAppContext().getContentResolver().insert(AppContract.UserProductEntry.CONTENT_URI,userProductValues);
									}
									
									// The cache is replaced only after the database is updated,
									// which keeps the two in step.
									LordaToApp.setCurrentUser(result);
								}	
								else{
									
									// The application context, as the fragment may have detached.
									Toast.makeText(LordaToApp.getAppContext(), "Falied to Update Data", Toast.LENGTH_LONG).show();
								}
								

							}

						
					};
					
					// From API 11 on, the thread pool executor lets the save run alongside other
					// AsyncTasks; older versions use plain execute.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						SettingsFragment.userSaveContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userData);
					}
					else{
						SettingsFragment.userSaveContactTask.execute(userData);
					}
				
				}
				
			}
		});
		
		
		return rootView;
	}
	
}
