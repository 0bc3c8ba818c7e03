package com.lordato.appname.avon;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordato.appname.avon.model.User;

/**
 * Settings screen with the Preferences, Notifications and Contact tabs. The statics let each tab
 * run one save at a time and know, when the save ends, whether its views are still showing.
 */
public class SettingsFragment extends Fragment {

	/** Name of the tab whose view was created last; each tab sets it to its own name. */
	public static String currentTab;

	/**
	 * One handle per tab, so each tab's save is tracked on its own.
	 */
	public static AsyncTask<User, Void, User> userSaveContactTask;
	public static AsyncTask<User, Void, User> userSavePreferenceTask;
	public static AsyncTask<User, Void, User> userSaveNotificationTask;

	/**
	 * true means no save is running for that tab. They start true so the first save can start.
	 */
	public static boolean IsUserSaveContactTaskCompleted = true;
	public static boolean IsUserSavePreferenceTaskCompleted = true;
	public static boolean IsUserSaveNotificationTaskCompleted = true;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

		FragmentTabHost tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
		// The tabs are children of this fragment, so they go away with it when the screen is
		// replaced.
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		// Tabs appear in the order they are added, and the first one added shows first.
		tabHost.addTab(tabHost.newTabSpec("Preferences").setIndicator("Preferences"), PreferencesFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("Notifications").setIndicator("Notifications"), NotificationsFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("Contact").setIndicator("Contact"), ContactFragment.class, null);
		return rootView;
	}
}
