package com.lordato.appname.avon.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordato.appname.avon.AppModel;
import com.lordato.appname.avon.R;
import com.lordato.appname.avon.Util;
import com.lordato.appname.avon.data.AppContract;

import java.util.Date;

/**
 * Message list over a cursor; filtering requeries by the current user and AppModel's
 * favorite-filter flag.
 */
public class MessageAdapter extends CursorAdapter implements Filterable {

    public static class MessageViewHolder {
        public final ImageView readIndicator;
        public final Button cancelBtn;
        public final Button deleteBtn;
        public final ImageView favorite;
        public final LinearLayout buttonsContainer;
        public final LinearLayout listRowContainer;
        public final TextView title;
        public final TextView text;
        public final TextView date;

        public MessageViewHolder(View view) {
        	readIndicator = (ImageView) view.findViewById(R.id.message_status_indicator);
        	cancelBtn =  (Button) view.findViewById(R.id.btnCancel);
        	deleteBtn = (Button) view.findViewById(R.id.btnDelete);
        	favorite =  (ImageView) view.findViewById(R.id.favorite_indicator_msg);
        	buttonsContainer = (LinearLayout) view.findViewById(R.id.buttons_container);
        	listRowContainer = (LinearLayout) view.findViewById(R.id.listRowContainerx);
        	title =  (TextView) view.findViewById(R.id.message_title_text);
        	text = (TextView) view.findViewById(R.id.message_description_text);
        	date = (TextView) view.findViewById(R.id.message_date_text);
            
        }
    }

    private OnMessageItemEventCallback onMessageItemClickedCallback;
    Context mContext;

    public void setOnEventListenerCallback(
            OnMessageItemEventCallback onItemClickedCallback) {
        this.onMessageItemClickedCallback = onItemClickedCallback;
    }

    public MessageAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final MessageViewHolder viewHolder = (MessageViewHolder) view.getTag();
        boolean IsFavorite = false;
        // Columns are read by name; favorite and isRead count as set only when exactly 1.
        if (cursor.getInt(cursor.getColumnIndex("favorite")) == 1) {
            IsFavorite = true;
        }

        // The id is narrowed to int, so ids above Integer.MAX_VALUE would wrap.
        int messageId = (int) cursor.getLong(cursor.getColumnIndex("_id"));

        boolean isRead = false;
        if (cursor.getInt(cursor.getColumnIndex("isRead")) == 1) {
            isRead = true;
        }

        // Captured for the cancel button; it is the cursor row at bind time and goes stale if the
        // cursor changes.
        final int position = cursor.getPosition();
        cursor.moveToPosition(position);
        viewHolder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        // strip HTML tags for the preview
        viewHolder.text.setText(cursor.getString(cursor.getColumnIndex("text")).replaceAll("\\<.*?>",""));

       
        Date creationDate = new Date(cursor.getLong(cursor.getColumnIndex("creationdate")));

        viewHolder.listRowContainer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                onMessageLongClicked(messageId);
                notifyDataSetChanged();
                return true;
            }
        });
        
        viewHolder.listRowContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMessageClicked(messageId);
                notifyDataSetChanged();
            }
        });
        
        viewHolder.date.setText(Util.getFormattedDate(creationDate));

        viewHolder.cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancelClicked(position);
                notifyDataSetChanged();
            }
        });
        
        
        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               
               deleteMessage(messageId);
            }
        });
        
        // Handlers get final copies of the values read at bind time; favoriteMessage toggles from
        // this snapshot, not the current row.
        final boolean isFavoriteCopy = IsFavorite;

        viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               
                favoriteMessage(messageId, isFavoriteCopy);
               
            }
        });

        if (IsFavorite) {
            viewHolder.favorite.setBackgroundResource(R.drawable.black_star);
        } else {
            
            viewHolder.favorite.setBackgroundResource(R.drawable.star_unselected);
        }

        // Both row background and read marker are set on every branch because views are recycled.
        if (AppModel.isMessageSelected(messageId)) {
            viewHolder.listRowContainer.setBackgroundResource(R.color.selected_grey);
        } else {
            viewHolder.listRowContainer.setBackgroundResource(R.color.whitish_grey);
        }

        if (!isRead) {
            viewHolder.readIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.readIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes the opposite of the given flag: true stores 0, false stores 1.
     */
    protected void favoriteMessage(int id, boolean IsFavorite) {
       
        ContentValues values = new ContentValues();
        if (IsFavorite) {
            values.put("favorite", 0);
        } else {
            values.put("favorite", 1);
        }

        mContext.getContentResolver().update(AppContract.MessageEntry.CONTENT_URI,
                values, "_id = ?",
                new String[]{String.valueOf(id)});
        notifyDataSetChanged();
    }
    
    /**
     * Soft delete: sets deleted=1, which the queries below exclude, and drops the id from the
     * selection.
     */
    protected void deleteMessage(int id) {
        ContentValues valuesDelete = new ContentValues();
        valuesDelete.put("deleted", 1);

        mContext.getContentResolver().update(AppContract.MessageEntry.CONTENT_URI,
                valuesDelete, "_id = ?",
                new String[]{String.valueOf(id)});
        
        AppModel.getInstance().removeSelectedMessage(id);
        notifyDataSetChanged();
    }

    protected void onCancelClicked(int position) {
        onMessageItemClickedCallback.onCancelClicked(position);
    }

    protected void onMessageClicked(int messageId) {
        onMessageItemClickedCallback.onMessageClicked(messageId);
    }

    /**
     * Long click toggles membership in AppModel's message selection before notifying the callback.
     */
    protected void onMessageLongClicked(int id) {
        if (AppModel.isMessageSelected(id)) {
            AppModel.getInstance().removeSelectedMessage(id);
        } else {
            AppModel.getInstance().addSelectedMessage(id);
        }
        onMessageItemClickedCallback.onMessageLongClicked(id);
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);

        MessageViewHolder viewHolder = new MessageViewHolder(view);

        view.setTag(viewHolder);
        return view;
    }

    public interface OnMessageItemEventCallback {
        public void onMessageClicked(int messageId);

        public void onCancelClicked(int position);

        public void onMessageLongClicked(int id);
    }

    /**
     * Reads the current user's id with a separate query each time; with no current user the id
     * stays 0.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        
        if (AppModel.getInstance().isFavoriteFilter()) {

            long connectedUserId = 0;

            Cursor user = mContext.getContentResolver().query(
                    AppContract.UserEntry.CONTENT_URI,
                    null,
                    "isCurrentUser = ? ",
                    new String[] {"1"},
                    null
            );
            
            if (user.moveToFirst()) {
                connectedUserId = user.getInt(user.getColumnIndex("_id"));
            }
            user.close();
            
            Uri messageUri = AppContract.MessageEntry.CONTENT_URI;
    		Log.d("MessageFagment", "Uri: " + messageUri);
    		
            // Favorite filter: this user's messages that are not deleted and have favorite=1.
            return mContext.getContentResolver().query(
            		AppContract.MessageEntry.CONTENT_URI,
                    null,
                    "user_id = ? AND deleted = ? AND favorite = ? ",
                    new String[]{ connectedUserId+"", "0", 1+""},
                    null
            );
            
        } else {
            long connectedUserId = 0;

            Cursor user = mContext.getContentResolver().query(
                    AppContract.UserEntry.CONTENT_URI,
                    null,
                    "isCurrentUser = ? ",
                    new String[] {"1"},
                    null
            );
            
            if (user.moveToFirst()) {
                connectedUserId = user.getInt(user.getColumnIndex("_id"));
            }
            user.close();
            
            Uri messageUri = AppContract.MessageEntry.CONTENT_URI;
			Log.d("MessageFagment", "Uri: " + messageUri);

			// No filter: all of this user's messages that are not deleted.
			return mContext.getContentResolver().query(AppContract.MessageEntry.CONTENT_URI, null,
			"user_id = ? AND deleted = ? ",
			new String[] { connectedUserId + "", "0" },
			null);

        }
    }
}
