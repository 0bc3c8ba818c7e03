/*
 * Empty support Fragment with no views or behavior of its own.
 */
package com.lordato.appname.avon;

import android.support.v4.app.Fragment;

public class FacebookFragment extends Fragment {
	
}
