/*
 * Shows the current user's messages in a swipeable list fed by a CursorLoader, and drives an
 * options menu that opens, soft-deletes, filters to favourites and shares the selected messages.
 * The selection lives in the AppModel singleton, not in this fragment. The adapter reports clicks,
 * long clicks and cancels back through the callback interface, and each long click rebuilds the
 * share intent from the selected rows and refreshes which menu items are enabled. The loader reads
 * the current user id and the favourite flag each time it is created, so toggling the filter
 * restarts it.
 */
package com.lordato.appname.avon;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lordato.appname.avon.adapter.MessageAdapter;
import com.lordato.appname.avon.data.AppContract;
import com.lordato.appname.avon.sync.AvonSyncAdapter;
import com.lordato.appname.view.SwipeListView;

public class MessageFragment extends Fragment implements MessageAdapter.OnMessageItemEventCallback, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id shared by initLoader and restartLoader; the two must match so the favourite toggle
     * replaces this same loader instead of adding a second one.
     */
    public static final int MSG_LOADER = 0;

    private SwipeListView listView;

    /**
     * Kept from onCreateOptionsMenu so icons and enabled states can change later; it stays null
     * until the menu is built, which updateMenuItems checks for.
     */
    private Menu gridMenu;
    private ShareActionProvider mShareActionProvider;

    protected MessageAdapter msgAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created with no cursor, so the list is empty until onLoadFinished swaps the loaded
        // cursor in; it is built here so onCreateView can attach it.
        msgAdapter = new MessageAdapter(getActivity(), null, 0);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // After a configuration change, initLoader reconnects to the existing loader with this id
        // rather than running the query again.
        getLoaderManager().initLoader(MSG_LOADER, null, this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A sync is requested on every resume; notifyDataSetChanged only redraws rows from the
        // cursor already held and does not query again.
        AvonSyncAdapter.syncImmediately(getActivity());
        msgAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fr_message_list, container, false);

        // Get a reference to the message listView
        listView = (SwipeListView) rootView.findViewById(R.id.message_list);

        // Set the adapter
        listView.setAdapter(msgAdapter);

        // Set this fragment as the callback for message item events
        msgAdapter.setOnEventListenerCallback(this);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.messages_menu, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem shareItem = menu.findItem(R.id.action_msg_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // ShareActionProvider keeps its ranking of recently chosen share targets in this history
        // file.
        mShareActionProvider.setShareHistoryFileName("avon_history.xml");

        // Fill in the default share intent
        if (mShareActionProvider != null) {
            // The intent reflects the selection as it is now; later changes replace it from
            // onMessageLongClicked and after a delete.
            mShareActionProvider.setShareIntent(getDefaultIntent());
        }

        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                // The chosen target's package is mapped to a display name, which becomes the label
                // of the analytics event.
                String appPackageName = intent.getComponent().getPackageName();
                String appName = LordaToApp.getSharingApp(appPackageName);

                // Obtain the shared Tracker instance.
                LordaToApp application = (LordaToApp) getActivity().getApplication();
                Tracker mTracker = application.getTracker(LordaToApp.TrackerName.APP_TRACKER);

                // Build and send an Event.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Share")
                        .setAction("Message Share")
                        .setLabel(appName)
                        .build());

                return false;
            }
        });

        // Stored after inflating so later code can find the open, delete and favourite items.
        gridMenu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds an ACTION_SEND intent whose text is an HTML bullet list of the selected messages,
     * with each title in bold over its body; Html.fromHtml turns the markup into styled text. With
     * nothing selected, the buffer stays empty and the intent carries empty text.
     */
    private Intent getDefaultIntent()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        StringBuffer buf = new StringBuffer();
        // This check keeps makePlaceholders from being called with zero, which would throw.
        if (AppModel.getInstance().getSelectedMessagesAsArray().length > 0) {
            final String[] messageProjection = {
                    "title",      // 0
                    "text"        // 1
            };

            // For selected ids {"4","9"}, the selection becomes "_id IN (?,?) " with those two ids
            // bound as arguments; the placeholder count and the argument array both come from the
            // same selection.
            Cursor cur = getActivity().getContentResolver().query(
                    AppContract.MessageEntry.CONTENT_URI,
                    messageProjection,
                    "_id IN (" + makePlaceholders(AppModel.getInstance().getSelectedMessagesAsArray().length) + ") ",
                    AppModel.getInstance().getSelectedMessagesAsArray(),
                    null
            );

            buf.append("<ul>");
            // The sort order is null, so items follow the provider's default order rather than the
            // order they were selected in.
            for (int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);
                buf.append("<li>");
                buf.append("<strong>" + cur.getString(cur.getColumnIndex("title")) + "</strong><br/>\n");
                buf.append(cur.getString(cur.getColumnIndex("text")) + "\n");
                buf.append("\n\n");
                buf.append("</li>");
            }
            buf.append("</ul>");
            cur.close();
        }
        sendIntent.putExtra(Intent.EXTRA_TITLE, "Messages");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(buf.toString()));
        sendIntent.setType("text/html");

        return sendIntent;
    }


    /**
     * Joins len question marks with commas; len 3 gives "?,?,?", five characters, which is exactly
     * len * 2 - 1, the capacity reserved up front.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Looks up the current user's _id with a synchronous query; if no row has isCurrentUser = 1,
     * user_id stays 0 and the loader asks for messages of user 0.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        long user_id = 0;
        Cursor cursor = getActivity().getContentResolver().query(AppContract.UserEntry.CONTENT_URI, null, "isCurrentUser = ? ", new String[]{"1"}, null);
        // there should be 1 (an only 1) user record where currentUser = 1, this is the current user.
        if (cursor.moveToFirst()) {
            user_id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        Uri messageForUser = AppContract.MessageEntry.CONTENT_URI;
        Log.d("MessageFagment", "Uri: " + messageForUser);
        // Only messages of that user with deleted = 0 (and favorite = 1 while the favourites filter
        // is on) are loaded, so soft-deleted rows drop out of the list.
        boolean favorites = AppModel.getInstance().isFavoriteFilter();
        // With user 12 and the filter on, the arguments are {"12","0","1"} for "user_id = ? AND
        // deleted = ? AND favorite = ? ".
        return new CursorLoader(getActivity(),
                messageForUser,
                null,
                "user_id = ? AND deleted = ? " + (favorites ? "AND favorite = ? " : ""),
                favorites ? new String[]{user_id + "", "0", "1"} : new String[]{user_id + "", "0"},
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // swapCursor leaves closing the old cursor to the loader, which owns it; the menu is
        // refreshed because the set of rows has changed.
        msgAdapter.swapCursor(cursor);
        updateMenuItems();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference before the loader closes the cursor.
        msgAdapter.swapCursor(null);
        updateMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_msg_open:
                // Open acts only when exactly one message is selected, the same rule
                // updateMenuItems uses to enable it; ids are stored as strings and parsed here.
                if (AppModel.getInstance().getSelectedMessages().size() == 1) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment fragment = new MessageDetailFragment();
                    Bundle args = new Bundle();
                    args.putLong("selected_msg_id", Long.parseLong(AppModel.getInstance().getSelectedMessages().get(0)));
                    fragment.setArguments(args);
                    // The detail fragment replaces the list and is pushed on the back stack under
                    // tag "7", so Back returns to this list.
                    fragmentTransaction.replace(R.id.content_frame, fragment, "7");
                    fragmentTransaction.addToBackStack("7").commit();
                }
                return true;
            case R.id.action_msg_delete:
                // The confirmation dialog is shown only when something is selected.
                if (!AppModel.getInstance().getSelectedMessages().isEmpty()) {
                    showConfirmationDialog();
                }
                return true;
            case R.id.action_msg_favorite:
                // The loader is restarted so its query applies the toggled favourite state and the
                // list keeps following changes to the messages.
                AppModel.getInstance().setFavoriteFilter(!AppModel.getInstance().isFavoriteFilter());
                getLoaderManager().restartLoader(MSG_LOADER, null, this);
                if(AppModel.getInstance().isFavoriteFilter()) {
                    gridMenu.findItem(R.id.action_msg_favorite).setIcon(R.drawable.favorites_filter_icon_inactive);
                } else {
                    gridMenu.findItem(R.id.action_msg_favorite).setIcon(R.drawable.favorites_filter_icon_active);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * On Yes, each selected message gets deleted = 1, which the loader's deleted = 0 filter then
     * hides, and is removed from the selection; No just cancels the dialog.
     */
    private void showConfirmationDialog()
    {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_confirmation)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        for (String messageId : AppModel.getInstance().getSelectedMessages()) {
                            ContentValues delMsgValues = new ContentValues();
                            delMsgValues.put("deleted", 1);
                            getActivity().getContentResolver().update(AppContract.MessageEntry.CONTENT_URI,
                                delMsgValues, "_id = ? ",
                                new String[]{messageId + ""}
                            );
                            AppModel.getInstance().removeSelectedMessage(Integer.parseInt(messageId));
                        }
                        // Rebuilt after the loop, so once every selected message has been deleted
                        // the share text is empty.
                        mShareActionProvider.setShareIntent(getDefaultIntent());
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * The passed id is not used; the share intent and the menu both read the selection held in
     * AppModel.
     */
    @Override
    public void onMessageLongClicked(int messageId)
    {
        mShareActionProvider.setShareIntent(getDefaultIntent());
        updateMenuItems();
    }


    /**
     * A plain click opens the detail for the clicked id straight away, whatever is currently
     * selected.
     */
    @Override
    public void onMessageClicked(int messageId)
    {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new MessageDetailFragment();
        Bundle args = new Bundle();
        args.putLong("selected_msg_id", messageId);
        fragment.setArguments(args);
        fragmentTransaction.replace(R.id.content_frame, fragment, "7");
        fragmentTransaction.addToBackStack("7").commit();
    }

    @Override
    public void onCancelClicked(int position) {
        // listView is null until onCreateView has run, so a cancel that arrives before then is
        // ignored.
        if(listView != null) {
            listView.closeAnimate(position);
        }
    }


    /**
     * Delete is enabled for one or more selected messages and Open only for exactly one; with two
     * selected, for example, Delete is active and Open inactive.
     */
    private void updateMenuItems()
    {
        // The activity's menu is rebuilt without this fragment's items while a message detail
        // replaces it, and a load can arrive before they are back.
        if (gridMenu != null && gridMenu.findItem(R.id.action_msg_delete) != null) {
            if (AppModel.getInstance().getSelectedMessages().size() > 0) {
                MenuItem deleteItem = gridMenu.findItem(R.id.action_msg_delete);
                deleteItem.setEnabled(true);
                deleteItem.setIcon(R.drawable.delete_icon_active);
            } else {
                MenuItem deleteItem = gridMenu.findItem(R.id.action_msg_delete);
                deleteItem.setEnabled(false);
                deleteItem.setIcon(R.drawable.delete_icon_inactive);
            }
            if (AppModel.getInstance().getSelectedMessages().size() == 1) {
                MenuItem openItem = gridMenu.findItem(R.id.action_msg_open);
                openItem.setEnabled(true);
                openItem.setIcon(R.drawable.open_mail_icon_active);
            } else {
                MenuItem openItem = gridMenu.findItem(R.id.action_msg_open);
                openItem.setEnabled(false);
                openItem.setIcon(R.drawable.open_mail_icon_inactive);
            }
        }
    }
}
