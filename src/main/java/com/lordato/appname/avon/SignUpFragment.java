/*
 * Shows a sign-up form, checks its fields on the main thread, then posts the five entered values
 * as JSON to the server's register endpoint on a background AsyncTask. A successful reply is
 * parsed into a user, the full product list and the user's selected product ids, all passed along
 * in one map keyed by the task's constants. That map is written to the content provider on the
 * main thread, and the content frame is then replaced by a settings screen. Failures end as a
 * toast. The progress view replaces the form while the request runs.
 */
package com.lordato.appname.avon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lordato.appname.avon.data.AppContract;
import com.lordato.appname.avon.model.Product;
import com.lordato.appname.avon.model.User;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

public class SignUpFragment extends Fragment {
	
	/**
	 * Assigned in onCreateView, so showProgress must not run before the view is created.
	 */
	protected View mFormView;
	
	protected View mProgressView;

	/**
	 * Bound once in onCreateView; the click handler and validateSignUpForm read them afterwards.
	 */
	private EditText firstNametxt, lastNametxt, signupEmailtxt, signupUsernametxt, signupPasswordtxt, signupConfirmPasswordtxt;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.signup_screen, container, false);
		
		mFormView = rootView.findViewById(R.id.signup_form);
		mProgressView = rootView.findViewById(R.id.signup_progress);
		
		firstNametxt = (EditText) rootView.findViewById(R.id.firstNametxt);
		lastNametxt = (EditText) rootView.findViewById(R.id.lastNametxt);
		signupEmailtxt = (EditText) rootView.findViewById(R.id.singupEmailtxt);
		signupUsernametxt = (EditText) rootView.findViewById(R.id.signup_username_txt);
		signupPasswordtxt = (EditText) rootView.findViewById(R.id.signup_password_txt);
		signupConfirmPasswordtxt = (EditText) rootView.findViewById(R.id.signup_confirm_assword_txt);
				
		Button signupBtn = (Button) rootView.findViewById(R.id.signup_btn);
		signupBtn.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				
				// Validation marks every failing field at once rather than stopping at the first
				// one.
				boolean isValid = validateSignUpForm();
				
				if(isValid) {
					// Only these five values go to the server; the confirm field is used solely by
					// validation.
					User formValues = new User();
					formValues.setEmail(signupEmailtxt.getText().toString());
					formValues.setFirstName(firstNametxt.getText().toString());
					formValues.setLastName(lastNametxt.getText().toString());
					formValues.setUserName(signupUsernametxt.getText().toString());
					formValues.setPassword(signupPasswordtxt.getText().toString());
					
					UserSignUpTask signUpTask = new UserSignUpTask();
					// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the
					// thread pool lets this request run alongside other tasks.
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						signUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, formValues);
					}else{
						signUpTask.execute(formValues);
					}
				}
			}
		});
		return rootView;
	}

	/**
	 * Old errors are cleared first so that fields the user has fixed lose their stale messages.
	 * Each check runs on its own, and any single failure makes the result false.
	 */
	private boolean validateSignUpForm() {
		boolean isValid = true;
		firstNametxt.setError(null);
		lastNametxt.setError(null);
		signupEmailtxt.setError(null);
		signupUsernametxt.setError(null);
		signupPasswordtxt.setError(null);
		signupConfirmPasswordtxt.setError(null);
		
		if (TextUtils.isEmpty(firstNametxt.getText().toString())) {
			firstNametxt.setError("First Name Can't be empty");
			isValid = false;
		}
		if (TextUtils.isEmpty(lastNametxt.getText().toString())) {
			lastNametxt.setError("Last Name Can't be empty");
			isValid = false;
		}
		// An empty email fails the pattern, so it needs no separate emptiness check.
		if (!Util.isEmailValid(signupEmailtxt.getText().toString())) {
			signupEmailtxt.setError("Invalid Email Address");
			isValid = false;
		}
		if (TextUtils.isEmpty(signupUsernametxt.getText().toString())) {
			signupUsernametxt.setError("Username Can't be empty");
			isValid = false;
		}
		// The trimmed length must be above 5: "abc123" passes, while "  abc12 " trims to 5
		// characters and is rejected.
		if (signupPasswordtxt.getText().toString().trim().length() > 5) {

		} else {
			signupPasswordtxt.setError("password too short");
			isValid = false;
		}
		
		// Compares the untrimmed texts, so a trailing space on only one side counts as a mismatch.
		if(!signupConfirmPasswordtxt.getText().toString().equals(signupPasswordtxt.getText().toString())) {
			signupConfirmPasswordtxt.setError("Passwords Don't Match");
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Shows the progress UI and hides the signup form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// The final visibility is applied before the fade starts and again in the end
			// listener, so the view ends in the right state after the animation.
			mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}

	}
	
	/**
	 * Reads the user, token, call center number and products of a register or authenticate reply.
	 */
	static HashMap<Integer, Object> readUserResponse(InputStream inputStream, User userParam) throws IOException {
		// findPath returns the first matching field anywhere in the tree, or a missing node when
		// there is none.
		ObjectMapper objectMapper = new ObjectMapper();
		
	 	// Read the server response and attempt to parse it as JSON
	 	JsonNode node = objectMapper.readTree(inputStream);
		
	 	JsonNode userNode = node.findPath("user");
	 	
	 	JsonNode tokenNode = node.findPath("token");
	 	
	 	JsonNode callCenterNode = node.findPath("callCenterNumber");

	 	JsonNode allProductsNode = node.findPath("allProfiles");
	 	
	 	// Both product lists are parsed before the user check, so a malformed product array throws
	 	// before a missing user is noticed.
	 	ArrayList<Product> allProducts = objectMapper.readValue(allProductsNode, new TypeReference<ArrayList<Product>>(){});
	 	
	 	JsonNode selectedProductsNode = node.findPath("Profiles");
	 	
	 	ArrayList<Integer> selectedProducts = objectMapper.readValue(selectedProductsNode, new TypeReference<ArrayList<Integer>>(){});

	 	// Size is 0 both for a missing node and for an empty object. The thrown JsonParseException
	 	// is an IOException, and the caller's general catch turns it into a null result.
	 	if (userNode.size() == 0) {
	        // The response holds no user.
	        throw new JsonParseException("No User",  null);
	    }
		
		User user = objectMapper.readValue(userNode, new TypeReference<User>(){});
		
		// The username and password are taken from the submitted form, not from the reply.
		user.setUserName(userParam.getUserName());
		user.setPassword(userParam.getPassword());
		// getTextValue gives null when the node is absent or not text, so these fields may be
		// stored as null.
		user.setToken(tokenNode.getTextValue());
		user.setCallCenterNumber(callCenterNode.getTextValue());
		
		// The keys 0, 1 and 2 are the task's constants, and storeUser reads the map with the same
		// keys.
		HashMap<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(UserSignUpTask.USER_KEY, user);
		map.put(UserSignUpTask.ALL_PRODUCTS_KEY, allProducts);
		map.put(UserSignUpTask.SELECTED_PRODUCTS_KEY, selectedProducts);
		
		return map;
	}

	/**
	 * Stores the products, the user (as the current user) and the user's products of a reply.
	 */
	static void storeUser(ContentResolver resolver, HashMap<Integer, Object> obj) {
		// Products are upserted by server id: an existing row with that _id only has its name
		// updated, and otherwise a new row is inserted with the server id as _id.
		ArrayList<Product> allProducts = (ArrayList<Product>) obj.get(UserSignUpTask.ALL_PRODUCTS_KEY);
		Cursor cursor;
		for(Product product : allProducts) {
			ContentValues productValues = new ContentValues();
			productValues.put("productName", product.getName());
			
			 cursor = resolver.query(AppContract.ProductEntry.CONTENT_URI, null, "_id = ? ", new String[]{product.getId()+""}, null);
			 if(cursor.moveToFirst()) {
				resolver.update(AppContract.ProductEntry.CONTENT_URI, productValues, "_id = ? ", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
			 }else {
				productValues.put("_id", product.getId());
				resolver.insert(AppContract.ProductEntry.CONTENT_URI, productValues);
			 }
			 cursor.close();
		}
		
		User user = (User) obj.get(UserSignUpTask.USER_KEY);
		
		ContentValues userValues = new ContentValues();
			
		userValues.put("serverUserId", user.getUserId());
		userValues.put("authtoken", user.getToken());
		userValues.put("email", user.getEmail());
		userValues.put("firstName", user.getFirstName());
		userValues.put("lastName", user.getLastName());
		userValues.put("username", user.getUserName());
		userValues.put("password", user.getPassword());
		userValues.put("phone", user.getPhone());
		userValues.put("address", user.getAddress());
		userValues.put("zipcode", user.getZipCode());
		userValues.put("autoDeleteMessage", user.isAutoDeleteMsg());
		userValues.put("vibrateOnNewMessage", user.isVibrateOnNewMsg());
		// Written as a fixed value on every store, whatever the reply contains.
		userValues.put("notificationIds", "1,2,4");
		userValues.put("avonContactName", user.getRepresentativeName());
		userValues.put("avonContactPhone", user.getRepresentativePhone());
		userValues.put("callCenterNumber", user.getCallCenterNumber());
				
		// Inserts a new user row every time; it does not look for an existing one.
		userValues.put("isCurrentUser", 1);
	
		Uri insertUserUri = resolver.insert(AppContract.UserEntry.CONTENT_URI, userValues);
		
		// The insert Uri ends with the new row id, and that local id replaces the user's id for
		// the link rows below.
		long userId = ContentUris.parseId(insertUserUri);
		
		user.setId(userId);
		
		// Existing product links for this row are removed before the selected ones are inserted,
		// so they are never doubled.
		resolver.delete(AppContract.UserProductEntry.CONTENT_URI, "user_id = ?",new String[]{user.getId()+""});
		
		ArrayList<Integer> selectedProductsIds = (ArrayList<Integer>) obj.get(UserSignUpTask.SELECTED_PRODUCTS_KEY); 
		
		for(Integer productId : selectedProductsIds) {
			ContentValues productValues = new ContentValues();
			// Null ids are skipped, and so is every link when the row id is 0.
			if(productId != null && user.getId() != 0) {
				productValues.put("product_id", productId);
				productValues.put("user_id", user.getId());
				resolver.insert(AppContract.UserProductEntry.CONTENT_URI, productValues);
			}
		}
	}

	/**
	 * An inner, non-static class, so it reaches the enclosing fragment's showProgress and
	 * getActivity.
	 */
	public class UserSignUpTask extends AsyncTask<User, Void, HashMap<Integer, Object>> {
		
		public static final int USER_KEY = 0;
		public static final int ALL_PRODUCTS_KEY = 1;
		public static final int SELECTED_PRODUCTS_KEY = 2;
		/**
		 * Written on the background thread and read in onPostExecute. When it is non-null after a
		 * null result, its text is shown instead of the generic message.
		 */
		private String errorMsg = null;
		
		public String getErrorMsg() {
			return errorMsg;
		}

		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the spinner shows and any earlier
			// error is cleared before the request.
			showProgress(true);
			errorMsg = null;
		}

		@Override
		protected HashMap<Integer, Object> doInBackground(User... params) {
			HttpURLConnection urlConnection = null;
			
			// Only the first argument is used.
			User userParam = params[0];
			try {
				
				final String REGISTER_BASE_URL = LordaToApp.getAppContext().getString(R.string.server_url) + "/api/user/register";
				
				Uri builtUri = Uri.parse(REGISTER_BASE_URL).buildUpon().build();
				
				URL url = new URL(builtUri.toString());
				
				urlConnection = (HttpURLConnection) url.openConnection();
				
				// Hitting either 5-second limit raises SocketTimeoutException, which is not a
				// SocketException. It reaches the general catch and ends with the generic toast.
				urlConnection.setConnectTimeout(5000);
    			urlConnection.setReadTimeout(5000);
    			urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type",
		                "application/json; charset=utf-8");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				
				// These PascalCase keys form the request body the endpoint receives.
				JSONObject jsonUser = new JSONObject();
				jsonUser.put("Email", userParam.getEmail());
				jsonUser.put("UserName", userParam.getUserName());
				jsonUser.put("FirstName", userParam.getFirstName());
				jsonUser.put("LastName", userParam.getLastName());
				jsonUser.put("Password", userParam.getPassword());
				
				String jsonString = jsonUser.toString();
				
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.write(jsonString.getBytes("UTF-8"));
				 
				urlConnection.connect();
				
				// getResponseCode sends the request and reads the status line.
				if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
					
					InputStream inputStream = urlConnection.getInputStream();
					
				 	if (inputStream == null) {
				 	    // Nothing to do.
				 		return null;
				 	}
					
					return readUserResponse(inputStream, userParam);
				}else if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST){
					
					// HttpURLConnection exposes a 400 body only through the error stream.
					InputStream inputStream = urlConnection.getErrorStream();
					
				 	if (inputStream == null) {
				 	    // Nothing to do.
				 		return null;
				 	}
				 	ObjectMapper objectMapperResponse = new ObjectMapper();
					
				 	// Read the server response and attempt to parse it as JSON
					JsonNode node = objectMapperResponse.readTree(inputStream);
					
					// Takes the first message under the empty-string key. For example,
					// {"ModelState":{"":["Name taken"]}} yields "Name taken". Control then falls
					// through to return null, so onPostExecute shows that text. If the key is
					// absent, get returns null and the resulting exception leaves errorMsg null.
					JsonNode result = node.findPath("ModelState");
					
					String error = result.get("").get(0).getTextValue();
					
					setErrorMsg(error);
				}else{
					// Any other status ends up in the general catch below with no message set.
					throw new IOException("Error while processing response");
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				setErrorMsg("Please check your internet connection");
			}catch (SocketException e) {
				e.printStackTrace();
				setErrorMsg("Please check your internet connection or try again later");
			}catch (Exception e) {
				e.printStackTrace();
			}finally {

				// Runs on every path, including the early returns.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			// Every path except a parsed 200 reply ends here or in an earlier null return.
			return null;
		}

		@Override
		protected void onPostExecute(final HashMap<Integer, Object> obj) {
			
			// A null activity means the fragment is detached, so there is no UI to update.
			if(getActivity() == null) {
				return;
			}
			// The spinner is hidden only when the fragment tagged "10" is currently visible.
			Fragment signUpFragment = getActivity().getSupportFragmentManager().findFragmentByTag("10");
			if(signUpFragment != null && signUpFragment.isVisible()) {
				showProgress(false);
			}
			
			if(obj != null) {
				
				// Storage runs on the main thread before the screen is swapped.
				storeUser(getActivity().getContentResolver(), obj);
				
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				Fragment fragment = new SettingsFragment();
				fragmentTransaction.replace(R.id.content_frame, fragment, "3");
				fragmentTransaction.commit();
			}else {
				if(errorMsg != null ) {
					Toast.makeText(getActivity(), getErrorMsg(), Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(getActivity(), "Falied To Sign Up", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
