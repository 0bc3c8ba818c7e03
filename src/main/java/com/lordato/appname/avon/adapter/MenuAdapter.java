package com.lordato.appname.avon.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordato.appname.avon.LordaToApp;
import com.lordato.appname.avon.R;
import com.lordato.appname.avon.data.AppContract;
import com.lordato.appname.avon.model.DrawerMenuItem;

import java.util.List;

/**
 * Drawer menu adapter; the item at position 2 also shows a badge with the current user's unread
 * message count.
 */
public class MenuAdapter extends ArrayAdapter<DrawerMenuItem> {
	private List<DrawerMenuItem> menuItems;
	private Context context;

	Typeface tf ;
	
	public MenuAdapter(Context context, int resource, List<DrawerMenuItem> objects) {
		super(context, R.layout.menu_list_ltem, objects);
		menuItems = objects;
		this.context = context;
		
		try{
			  // Falls back to the default typeface if the asset is missing or unreadable.
			  tf = Typeface.createFromAsset(context.getAssets(),"fonts/TimesItalic.ttf");
		}catch(Exception e)
		{
			tf = Typeface.DEFAULT;
		}
	}

	@Override
	public int getCount() {
		// Unlike getItem, this does not tolerate a null list.
		return menuItems.size();
	}
	
	@Override
	public DrawerMenuItem getItem(int position) {
		return null==menuItems ? null : menuItems.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		// Title and icon are set on every bind, so a recycled view shows its new position's item.
		if (convertView == null) {
			rowView = View.inflate(context, R.layout.menu_list_ltem, null);
		}
		
		DrawerMenuItem menu = menuItems.get(position);
		 
		 TextView menuTitle = (TextView) rowView.findViewById(R.id.menu_title); 
		
		 menuTitle.setTypeface(tf,Typeface.ITALIC);
		
		 ImageView menuIcon = (ImageView)rowView.findViewById(R.id.menu_icon);
		
		menuTitle.setText(menu.getTitle());
		menuIcon.setBackgroundResource(menu.getIcon());
		
		 // for msg count
		
		TextView unreadMsgTextView = (TextView) rowView.findViewById(R.id.unread_msg_count);
		// Cleared on every bind so a recycled row shows no stale count or badge.
		unreadMsgTextView.setText("");
		unreadMsgTextView.setBackgroundResource(0);
		
		  if(position == 2)
		  {
	        
		
		        if (LordaToApp.getCurrentUser() != null) {
		            long connectedUserId = LordaToApp.getCurrentUser().getId();
		           
		        	Uri messageUri = AppContract.MessageEntry.CONTENT_URI;
		    		Log.d("MessageFagment", "Uri: " + messageUri);
		            // Counts this user's messages that are neither deleted nor read; the query
		            // runs on the UI thread at each bind of position 2.
		            Cursor cursor = context.getContentResolver().query(
		            		AppContract.MessageEntry.CONTENT_URI,
		            		null,
		                    "user_id = ? AND deleted = ? AND isRead = ? ",
		                    new String[]{connectedUserId+"", "0", "0"},
		                    null
		            );
		            if (cursor.moveToFirst() && cursor.getCount() > 0) {
		            	
		            	unreadMsgTextView.setBackgroundResource(R.drawable.round_msg_icon);
		            	unreadMsgTextView.setText(cursor.getCount()+"");
		            	
		            	 // Measures and lays out the badge by hand and draws it into a bitmap; the
		            	 // bitmap is not kept afterwards.
		            	 unreadMsgTextView.measure(0, 0);
	        	        unreadMsgTextView.layout(0, 0, unreadMsgTextView.getMeasuredWidth(), unreadMsgTextView.getMeasuredHeight());
	        	        
	        	        Bitmap loadingBitmap = Bitmap.createBitmap(unreadMsgTextView.getMeasuredWidth(), unreadMsgTextView.getMeasuredHeight(),Bitmap.Config.ARGB_8888);

	        	        Canvas canvas = new Canvas(loadingBitmap);
	        	        unreadMsgTextView.draw(canvas);
		            }
		            cursor.close();
		        } 
		  }
        
		
		return rowView;
	}
}
