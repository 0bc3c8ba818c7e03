/*
 * Lets a user request a password reset by email. The button checks the address with
 * Util.isEmailValid, then starts a ResetPassWordTask that posts the address to the server, while
 * showProgress swaps the form for a spinner. The task yields true only on a success reply;
 * otherwise it yields null, with an optional errorMsg. onPostExecute turns that outcome into
 * either a dialog that leads back to LoginFragment or a toast.
 */
package com.lordato.appname.avon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class ForgotPassFragment extends Fragment{

	private EditText resetPasswordEmailtxt;
	private View mProgressView;
	private View mFormView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.reset_password_screen, container, false);
		
		mFormView = rootView.findViewById(R.id.email_reset_pass_form);
		mProgressView = rootView.findViewById(R.id.reset_pass_progress);
		resetPasswordEmailtxt = (EditText)rootView.findViewById(R.id.reset_pass_email_txt);
		
		Button resetPassBtn = (Button)rootView.findViewById(R.id.reset_password_btn);
		resetPassBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
				// Invalid input only shows an error on the field and starts no request.
				if(!Util.isEmailValid(resetPasswordEmailtxt.getText().toString())){
					
					resetPasswordEmailtxt.setError("Invalid Email Address");
				}
				else{
					
					// A new task is created for each valid click, and the email text is passed as
					// its only parameter.
					ResetPassWordTask resetPassTask = new ResetPassWordTask();
					// The thread pool executor is used from API 11 on; older versions fall back to
					// execute.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						resetPassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resetPasswordEmailtxt.getText().toString());
					}
					else{
						resetPassTask.execute(resetPasswordEmailtxt.getText().toString());
					}
					
					
				}
			}
		});
		
		return rootView;
	}
	
	 
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Visibility is set before the fade and again when it ends; the fade itself only moves
			// alpha, to 0 when hiding and to 1 when showing.
			mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// Without the animations, simply show and hide the relevant
			// UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	
	public class ResetPassWordTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Message for the toast when the request fails in a known way; null means the generic
		 * failure text is shown.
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
			// Cleared before each run, so onPostExecute only sees a message from this request.
			errorMsg =null;
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String email = params[0];
			String RESETPASS_BASE_URL = LordaToApp.getAppContext().getString(R.string.server_url) + "/api/user/resetPassword";

			HttpURLConnection urlConnection = null;
			try {
				// The email travels as the Email query parameter; no request body is written.
				Uri builtUri = Uri.parse(RESETPASS_BASE_URL).buildUpon().appendQueryParameter("Email", email).build();
				URL url = new URL(builtUri.toString());

				urlConnection = (HttpURLConnection) url.openConnection();
				// Connect and read each time out after 5000 ms.
				urlConnection.setConnectTimeout(5000 );
				urlConnection.setReadTimeout( 5000 );
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); 
				urlConnection.connect();
				

				// A 200 whose result is "success" gives true, and a 200 with any other result
				// gives null. A 400 stores the server's message and falls through to null. Any
				// other status throws into the generic catch.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					InputStream inputStream = urlConnection.getInputStream();
					if (inputStream == null) {
						return null;
					}
					
					
					ObjectMapper objectMapperResponse = new ObjectMapper();
					JsonNode jsonResponse = objectMapperResponse.readTree(inputStream);
					JsonNode	resultNode = jsonResponse.findPath("result");
					
					if(resultNode.getTextValue().equals("success")){
						return true;
					}
					else{
						
						return null;
					}

				} else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
					InputStream inputStream = urlConnection.getErrorStream();
					if (inputStream == null) {
						return null;
					}
					ObjectMapper objectMapperResponse = new ObjectMapper();
					JsonNode jsonResponse = objectMapperResponse.readTree(inputStream);
					// The text of the first element in the array under ModelState becomes the
					// message shown to the user.
					JsonNode	errorNode = jsonResponse.findPath("ModelState").get("").get(0);
					setErrorMsg(errorNode.getTextValue());
				} else {
					throw new Exception("Bad Response" + urlConnection.getResponseCode()+" : " +urlConnection.getResponseMessage()); 
				}

			} catch (UnknownHostException e) {
				e.printStackTrace();
				setErrorMsg("Please check your internet connection");
			} catch (SocketException e) {
				e.printStackTrace();
				setErrorMsg("Please check your internet connection or try again later");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			// Reached after a 400 or any caught exception; errorMsg tells onPostExecute which
			// message to show.
			return null;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			
			// Nothing is shown if the fragment has detached, because the dialog and toasts here
			// use the activity.
			if(getActivity() != null){
				
				// The spinner is hidden only if the fragment registered under tag "11" is still
				// visible.
				Fragment resetPassFragment	= getActivity().getSupportFragmentManager().findFragmentByTag("11");
				
				if(resetPassFragment !=null && resetPassFragment.isVisible()){
					showProgress(false);
				}
				
				
				if (result!=null && result) {
					
					// The dialog can only be closed with OK, which replaces content_frame with a
					// new LoginFragment tagged "4".
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Instructions on how to reset your password have been sent to your email address")
					.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							Fragment fragment = new LoginFragment();
							fragmentTransaction.replace(R.id.content_frame, fragment,"4");
							fragmentTransaction.commit();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					
				} 
				else if(errorMsg!=null){
					Toast.makeText(getActivity(), getErrorMsg(), Toast.LENGTH_LONG).show();
				}
				else {

					Toast.makeText(getActivity(), "Falied to reset password", Toast.LENGTH_LONG).show();
				}
			}
			
		}
	}
}
