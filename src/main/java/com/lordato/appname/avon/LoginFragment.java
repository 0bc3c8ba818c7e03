/*
 * Checks the two fields, then posts the credentials to the backend's authenticate endpoint on a
 * pool thread. The reply is parsed by SignUpFragment's reader and stored through its storeUser.
 * The Messages screen then replaces this one under tag "2", the same tag MainActivity uses. While
 * the request runs, the form is hidden and a progress view is shown; a failure ends in a toast,
 * which uses a specific text when one was found.
 */
package com.lordato.appname.avon;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lordato.appname.avon.model.User;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Log in screen: authenticates on the backend, stores what sign up stores and shows the messages.
 * Links lead to Sign up (tag "10") and Forgot password (tag "11").
 */
public class LoginFragment extends Fragment {

	private View mFormView;
	private View mProgressView;
	private EditText usernameTxt, passwordTxt;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.login_screen, container, false);

		mFormView = rootView.findViewById(R.id.login_form);
		mProgressView = rootView.findViewById(R.id.login_progress);
		usernameTxt = (EditText) rootView.findViewById(R.id.login_username_txt);
		passwordTxt = (EditText) rootView.findViewById(R.id.login_password_txt);

		Button loginBtn = (Button) rootView.findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usernameTxt.setError(null);
				passwordTxt.setError(null);
				// Errors from the last attempt are cleared first, and the checks stop at the first
				// empty field, so only one error shows at a time.
				if (TextUtils.isEmpty(usernameTxt.getText().toString())) {
					usernameTxt.setError("Username Can't be empty");
				} else if (TextUtils.isEmpty(passwordTxt.getText().toString())) {
					passwordTxt.setError("Password Can't be empty");
				} else {
					User credentials = new User();
					credentials.setUserName(usernameTxt.getText().toString());
					credentials.setPassword(passwordTxt.getText().toString());
					// The pool executor lets this request run beside other AsyncTasks instead of
					// queueing behind them on the default serial executor.
					new UserLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, credentials);
				}
			}
		});

		rootView.findViewById(R.id.signup_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new SignUpFragment(), "10");
			}
		});
		rootView.findViewById(R.id.forgot_pass_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScreen(new ForgotPassFragment(), "11");
			}
		});
		return rootView;
	}

	/**
	 * replace drops whatever screen is in content_frame, including this one.
	 */
	private void showScreen(Fragment fragment, String tag) {
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
	}

	private void showProgress(boolean show) {
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Result is the register-shaped reply read by SignUpFragment.readUserResponse, or null on any
	 * failure; errorMsg, when set, replaces the generic failure text.
	 */
	public class UserLoginTask extends AsyncTask<User, Void, HashMap<Integer, Object>> {

		/**
		 * Written on the worker thread in doInBackground and read in onPostExecute, which
		 * AsyncTask runs afterwards on the UI thread.
		 */
		private String errorMsg = null;

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected HashMap<Integer, Object> doInBackground(User... params) {
			User credentials = params[0];
			HttpURLConnection urlConnection = null;
			try {
				Uri builtUri = Uri.parse(LordaToApp.getAppContext().getString(R.string.server_url) + "/api/authenticate").buildUpon()
						.appendQueryParameter("username", credentials.getUserName())
						.appendQueryParameter("password", credentials.getPassword())
						.build();
				urlConnection = (HttpURLConnection) new URL(builtUri.toString()).openConnection();
				// A timeout is not a SocketException, so it ends in the generic catch and the
				// toast shows the generic text.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(5000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.connect();

				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return SignUpFragment.readUserResponse(urlConnection.getInputStream(), credentials);
				} else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
					InputStream errorStream = urlConnection.getErrorStream();
					JsonNode node = new ObjectMapper().readTree(errorStream);
					errorMsg = node.findPath("ModelState").get("").get(0).getTextValue();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				errorMsg = "Please check your internet connection";
			} catch (SocketException e) {
				e.printStackTrace();
				errorMsg = "Please check your internet connection or try again later";
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(HashMap<Integer, Object> obj) {
			// Once the fragment is detached there is no activity to store the user or show a
			// toast, so the result is dropped.
			if (getActivity() == null) {
				return;
			}
			// The form is restored only when the fragment is on screen; otherwise its views are
			// left as they are.
			if (isVisible()) {
				showProgress(false);
			}
			if (obj != null) {
				SignUpFragment.storeUser(getActivity().getContentResolver(), obj);
				showScreen(new MessageFragment(), "2");
			} else {
				Toast.makeText(getActivity(), errorMsg != null ? errorMsg : "Failed To Log In", Toast.LENGTH_LONG).show();
			}
		}
	}
}
