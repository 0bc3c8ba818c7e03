/*
 * Builds a four-row drawer in which a row's position picks both the fragment and its tag. So "2"
 * means Messages whether it is reached from the drawer, at startup or from the login screen. A
 * content observer on the messages URI redraws the drawer while the activity lives; it is
 * registered in onCreate and removed in onDestroy.
 */
package com.lordato.appname.avon;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lordato.appname.avon.adapter.MenuAdapter;
import com.lordato.appname.avon.data.AppContract;
import com.lordato.appname.avon.model.DrawerMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: a navigation drawer over the content frame. The first screen is Messages when a
 * user is signed in, else Log in. Each screen is added under the tag the other screens look it up
 * by; the drawer rows use their position.
 */
public class MainActivity extends AppCompatActivity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private MenuAdapter menuAdapter;

	// Redraws the drawer so the unread badge follows the messages table.
	private final ContentObserver messageObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Runs on the main thread, because the Handler is created while the activity is built,
			// so touching the adapter here is allowed.
			menuAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		List<DrawerMenuItem> menuItems = new ArrayList<DrawerMenuItem>();
		menuItems.add(new DrawerMenuItem("Gallery", R.drawable.menu_gallery));
		menuItems.add(new DrawerMenuItem("Facebook", R.drawable.menu_facebook));
		menuItems.add(new DrawerMenuItem("Messages", R.drawable.menu_messages));
		menuItems.add(new DrawerMenuItem("Settings", R.drawable.menu_settings));
		// The row order here must match the switch in selectItem: position 0 is Gallery, through
		// to 3 for Settings.
		menuAdapter = new MenuAdapter(this, R.layout.menu_list_ltem, menuItems);
		mDrawerList.setAdapter(menuAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// true also reports changes to URIs under CONTENT_URI, such as single message rows.
		getContentResolver().registerContentObserver(AppContract.MessageEntry.CONTENT_URI, true, messageObserver);

		// On recreation the fragment manager brings back the last screen with its state, so a
		// first screen is chosen only on a fresh start.
		if (savedInstanceState == null) {
			if (LordaToApp.getCurrentUser() != null) {
				showScreen(new MessageFragment(), "2");
			} else {
				// "4" matches no drawer row, since the rows use 0 to 3.
				showScreen(new LoginFragment(), "4");
			}
		}
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(messageObserver);
		super.onDestroy();
	}

	private void selectItem(int position) {
		Fragment fragment;
		switch (position) {
			case 0:
				fragment = new ImageGridFragment();
				break;
			case 1:
				fragment = new FacebookFragment();
				break;
			case 2:
				fragment = new MessageFragment();
				break;
			// Covers position 3 and any other value.
			default:
				fragment = new SettingsFragment();
				break;
		}
		// The tag is the row position; for example, Settings at 3 becomes "3".
		showScreen(fragment, String.valueOf(position));
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	private void showScreen(Fragment fragment, String tag) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
	}
}
