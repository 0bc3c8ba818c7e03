/*
 * Looks up one row of the messages table by the id from the arguments, fills in the title, date
 * and HTML body, and then sets its isRead column to 1.
 */
package com.lordato.appname.avon;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordato.appname.avon.data.AppContract;

import java.util.Date;

/**
 * Shows the message given by the "selected_msg_id" argument and marks it read.
 */
public class MessageDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.message_detail, container, false);
		// getLong gives 0 when the key is missing; the id then goes into the selection as a string
		// argument.
		String messageId = String.valueOf(getArguments().getLong("selected_msg_id"));

		Cursor cursor = getActivity().getContentResolver().query(AppContract.MessageEntry.CONTENT_URI, null, "_id = ? ", new String[]{messageId}, null);
		// When no row matches, the views keep their layout text and nothing is updated.
		if (cursor.moveToFirst()) {
			((TextView) rootView.findViewById(R.id.detail_title)).setText(cursor.getString(cursor.getColumnIndex("title")));
			((TextView) rootView.findViewById(R.id.detail_date)).setText(Util.getFormattedDate(new Date(cursor.getLong(cursor.getColumnIndex("creationdate")))));
			((TextView) rootView.findViewById(R.id.detail_text)).setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("text"))));

			// The message is marked read only after its row was found and shown.
			ContentValues readValues = new ContentValues();
			readValues.put("isRead", 1);
			getActivity().getContentResolver().update(AppContract.MessageEntry.CONTENT_URI, readValues, "_id = ? ", new String[]{messageId});
		}
		// Closed on both paths, whether or not a row was found.
		cursor.close();
		return rootView;
	}
}
