/*
 * Application subclass that sets up process-wide services at start-up and holds static state used
 * across the app. onCreate creates the app analytics tracker, writes a share history file,
 * initializes the image loader, stores the application context for getAppContext and starts the
 * sync adapter. getCurrentUser caches the signed-in user, loaded from the user and product tables;
 * setCurrentUser and removeCurrentUser change only that cache, not the database.
 */
package com.lordato.appname.avon;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lordato.appname.avon.data.AppContract;
import com.lordato.appname.avon.model.User;
import com.lordato.appname.avon.sync.AvonSyncAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LordaToApp extends Application {
	
	
	/**
	 * Null until onCreate reaches its assignment, so getAppContext returns null before then.
	 */
	private static Context context;
	/**
	 * Holds one tracker per TrackerName, created lazily by getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	public enum TrackerName {
		  //GA Configuration Indicator
		 APP_TRACKER, 
		  GLOBAL_TRACKER,
		  ECOMMERCE_TRACKER, 
		}
	
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	 private static User currentUser =null;
	 
	 public static Context getAppContext() {
	        return LordaToApp.context;
	    }
	
	 @Override
	 public void onCreate() {
	 	super.onCreate();
	 	
		// The calls before the context assignment use this application object directly rather than
		// getAppContext.
		getTracker(TrackerName.APP_TRACKER);
		
	 	
	 	 createShareHistoryFile();
	 	
	 	initImageLoader(getApplicationContext());
	 	
	 	LordaToApp.context = getApplicationContext();
	 	
         // Runs after the static context has been set.
         AvonSyncAdapter.initializeSyncAdapter(getApplicationContext());
	 	
	 }
	
	 private void createShareHistoryFile(){
		 
		 // Written to private app storage on every launch; MODE_PRIVATE replaces any existing
		 // content with the fixed record below.
		 String FILENAME = "avon_history.xml";
		 String string = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?> <historical-records><historical-record activity=\"com.google.android.apps.plus/com.google.android.libraries.social.gateway.GatewayActivity\" time=\"1426500217970\" weight=\"1.0\" /></historical-records>";

		 try {
		     OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(FILENAME, Context.MODE_PRIVATE));
		     outputStreamWriter.write(string);
		     outputStreamWriter.close();
		 }
		 catch (IOException e) {
		     // A write failure is only logged, and start-up continues.
		     Log.e("Exception", "File write failed: " + e.toString());
		 } 
		
		 
	 }
	
	/**
	 * Synchronized so that two callers cannot both create a tracker for the same name. APP_TRACKER
	 * is built from PROPERTY_ID; every other name is built from the global_tracker XML
	 * configuration.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		  if (!mTrackers.containsKey(trackerId)) {
		 
		   GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		    analytics.getLogger().setLogLevel(0);
		    
		  Tracker t =null;
		   if(trackerId == TrackerName.APP_TRACKER){
		    t = analytics.newTracker(PROPERTY_ID);
		   }
		   else {
			t = analytics.newTracker(R.xml.global_tracker);
		  }
		    t.enableExceptionReporting(true);
		    t.enableAutoActivityTracking(true);
		    mTrackers.put(trackerId, t);
		  }
		  return mTrackers.get(trackerId);
		}
	
	public static User getCurrentUser() {
		
		// A cache hit returns immediately; otherwise the user row flagged isCurrentUser = 1 is
		// loaded.
		if(currentUser !=null ){
			
			return currentUser;
		}
		else{
			
			Cursor cursor	= context.getContentResolver().query(AppContract.UserEntry.CONTENT_URI, null, "isCurrentUser = ? ", new String[] {"1"}, null);
			 
			 if(cursor.moveToFirst()){
				
				User userData = new User();
				userData.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				userData.setUserId(cursor.getString(cursor.getColumnIndex("serverUserId")));
				userData.setToken(cursor.getString(cursor.getColumnIndex("authtoken")));
				userData.setEmail(cursor.getString(cursor.getColumnIndex("email")));
				userData.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
				userData.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
				userData.setPassword(cursor.getString(cursor.getColumnIndex("password")));
				userData.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
				userData.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				userData.setZipCode(cursor.getString(cursor.getColumnIndex("zipcode")));
				// Booleans are stored as integers, and only 1 reads as true.
				userData.setAutoDeleteMsg(cursor.getInt(cursor.getColumnIndex("autoDeleteMessage")) == 1);
				userData.setVibrateOnNewMsg(cursor.getInt(cursor.getColumnIndex("vibrateOnNewMessage")) == 1);
				userData.setRepresentativeName(cursor.getString(cursor.getColumnIndex("avonContactName")));
				userData.setRepresentativePhone(cursor.getString(cursor.getColumnIndex("avonContactPhone")));
				userData.setCallCenterNumber(cursor.getString(cursor.getColumnIndex("callCenterNumber")));
				
				List<Integer> profiles = new ArrayList<Integer>();
				// Product ids are looked up by the local _id, not by the server user id.
				Cursor profileCursor = context.getContentResolver().query(AppContract.UserProductEntry.CONTENT_URI, null, "user_id = ? ", new String[] { userData.getId()+""}, null);
				// Counts down getCount() times and moves one row each time, so every product row
				// is read once; for example, 3 rows give 3 ids.
				for (int i = profileCursor.getCount(); i >0; i--) {
					if(profileCursor.moveToNext()){
						profiles.add(profileCursor.getInt(profileCursor.getColumnIndex("product_id")));
					}
				}
				
				userData.setProfiles(profiles);
				profileCursor.close();
				
				currentUser  = userData;
			}
			else{
				
				// With no current user row the cache stays null, so each later call queries the
				// database again.
				currentUser=null;
			} 
			 
			 cursor.close();
			 return currentUser ;
		}
	}
	
	/**
	 * Only clears the cache; the database row is untouched, and the next getCurrentUser reloads it
	 * if it is still flagged.
	 */
	public static void removeCurrentUser() {
		LordaToApp.currentUser = null;
	}
	
		
		public void initImageLoader(Context context) {
	  
	    ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getApplicationContext());
	    ImageLoader.getInstance().init(config);
	   
	 }
		
	
		/**
		 * Replaces the cache without writing to the database; callers such as ContactFragment
		 * update the table themselves first.
		 */
		public static void setCurrentUser(User result) {
			
			LordaToApp.currentUser  = result;
				
		}

	
	    /**
	     * Returns the installed app's label for a package name, or "Other" when the package is not
	     * found.
	     */
	    public static String getSharingApp(String packageName) {
	        final PackageManager pm = LordaToApp.getAppContext().getPackageManager();
	        ApplicationInfo ai;
	        try {
	            ai = pm.getApplicationInfo(packageName, 0);
	        } catch (final PackageManager.NameNotFoundException e) {
	            ai = null;
	        }
	        return (String) (ai != null ? pm.getApplicationLabel(ai) : "Other");
	    }
	

}
