package com.lordato.appname.avon;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lordato.appname.avon.adapter.GalleryAdapter;
import com.lordato.appname.avon.model.GalleryItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Image Grid Fragment
 * This fragment displays the available images in a grid layout and provides all the functionality
 * needed to interact with the GridView control.
 */
public class ImageGridFragment extends Fragment implements GalleryAdapter.OnImageItemEventCallback
{

    public static final int INDEX = 4;

    protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    protected AbsListView listView;
    private ProgressBar pb;

    /**
     * By default image loading keeps running during a normal scroll and pauses only during a
     * fling.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    protected GalleryAdapter imgAdapter = null;
    private ShareActionProvider mShareActionProvider;
    private Menu gridMenu = null;

    /**
     * onCreate Method
     * Enables the options menu and creates the gallery adapter.
     * @param savedInstanceState (Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter is built once per fragment instance with an empty list. It outlives view
        // recreation and is filled by the loading task in onCreateView.
        imgAdapter = new GalleryAdapter(getActivity(), new ArrayList<GalleryItem>());
    }

    /**
     * onCreateView Method
     * This is the method responsible for inflating the fragment from the xml file.
     * This fragment contains the GridView which is the main control that displays all available images.
     * @param inflater (LayoutInflater)
     * @param container (ViewGroup)
     * @param savedInstanceState (Bundle)
     * @return View
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fr_image_grid, container, false);
        pb = (ProgressBar) rootView.findViewById(R.id.image_loading_progress);
        listView = (GridView) rootView.findViewById(R.id.grid);
        listView.setAdapter(imgAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Returning true consumes the long press so no item click follows it. Selection by
                // long press reaches this fragment through the adapter callback onImageLongClick
                // instead.
                return true;
            }
        });
        // The adapter reports image clicks, long clicks, star clicks and deselection back through
        // this fragment's OnImageItemEventCallback methods.
        imgAdapter.setOnEventListenerCallback(this);
        AsyncTask<String, Void, List<GalleryItem>> task = new AsyncTask<String, Void, List<GalleryItem>>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                pb.setVisibility(ProgressBar.VISIBLE);
            }

            @Override
            protected List<GalleryItem> doInBackground(String... params)
            {
                return AppModel.getGalleryItems();
            }

            @Override
            protected void onPostExecute(List<GalleryItem> result)
            {
                // Clearing before adding replaces the grid contents instead of appending, so
                // recreating the view does not duplicate items in the adapter kept from onCreate.
                imgAdapter.clear();
                imgAdapter.addAll(result);
                pb.setVisibility(ProgressBar.GONE);
            }
        };
        // API 11 and newer run the load on the shared thread pool so it does not wait behind other
        // AsyncTasks on the serial executor. Older versions only have execute(); the empty string
        // argument is ignored by doInBackground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
        {
            task.execute("");
        }
        return rootView;
    }

    /**
     * onResume Method
     * Called when the fragment resumes.
     * Different resuming operations reside in this method.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Resumes the image loader paused in onPause. The scroll listener is reapplied with the
        // current pause flags.
        ImageLoader.getInstance().resume();
        applyScrollListener();
        // Redraws the grid so selection changes made elsewhere, such as in the pager, show on
        // return.
        imgAdapter.notifyDataSetChanged();
    }

    /**
     * onCreateOptionsMenu Method
     * Creates the menu at the top of the activity.
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.main, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat
                .getActionProvider(shareItem);
        // The provider stores its ranking of recently chosen share targets in this history file.
        mShareActionProvider.setShareHistoryFileName("avon_history.xml");
        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                // The target app's package name is mapped to a label for the analytics event.
                String target = intent.getComponent().getPackageName();
                String targetName = LordaToApp.getSharingApp(target);
                LordaToApp ap = ((LordaToApp)getActivity().getApplication());
                Tracker analytics = ap.getTracker(LordaToApp.TrackerName.APP_TRACKER);
                analytics.send(new HitBuilders.EventBuilder()
                        .setCategory("Share")
                        .setAction("Image Share")
                        .setLabel(targetName )
                        .build());
                // The listener only records analytics. The intent is the one set earlier through
                // setShareIntent.
                return false;
            }
        });

        if (mShareActionProvider != null) {
            // Set the default share intent for sharing action.
            mShareActionProvider.setShareIntent(getDefaultIntent());
        }
        // The menu is kept so updateMenuItems can enable or disable actions later. Until this runs
        // gridMenu is null and updateMenuItems does nothing.
        gridMenu = menu;
        updateMenuItems();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * onOptionsItemSelected Method
     * Sets the OnClick actions for the top menu items.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.action_open:
                // Open and Delete act only when something is selected, but they still report the
                // item as handled when nothing is.
                if (!AppModel.getInstance().getSelectedImages().isEmpty())
                {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment fragment = new ImagePagerFragment();
                    // The pager is registered under tag "5", and the back stack entry uses the
                    // same name, so Back returns to this grid.
                    fragmentTransaction.replace(R.id.content_frame, fragment, "5");
                    fragmentTransaction.addToBackStack("5").commit();
                }
                handled = true;
                break;
            case R.id.action_delete:
                if (!AppModel.getInstance().getSelectedImages().isEmpty())
                {
                    displayConfirmationDialog();
                }
                handled = true;
                break;
            case R.id.action_favorite:
                // Toggles the favorites filter in AppModel. Filtering with an empty string makes
                // the adapter filter again using the new flag.
                AppModel.getInstance().setFavoriteFilter(!AppModel.getInstance().isFavoriteFilter());
                imgAdapter.getFilter().filter("");
                // While the filter is on, the favorite icon is set to
                // favorites_filter_icon_inactive; while it is off, favorites_filter_icon_active.
                if(AppModel.getInstance().isFavoriteFilter())
                    gridMenu.findItem(R.id.action_favorite).setIcon(R.drawable.favorites_filter_icon_inactive);
                else
                    gridMenu.findItem(R.id.action_favorite).setIcon(R.drawable.favorites_filter_icon_active);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * displayConfirmationDialog Method
     * Displays a confirmation dialog if the user wishes to delete the selected images.
     */
    private void displayConfirmationDialog()
    {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_confirmation)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Selected items are deleted in AppModel and the adapter reloads. The menu
                        // is then refreshed so Open and Delete reflect the new selection.
                        AppModel.getInstance().deleteSelectedItems();
                        imgAdapter.forceReload();
                        updateMenuItems();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                })
                .show();
    }

    /**
     * getDefaultIntent Method
     * This method returns the default sharing intent.
     * @return
     */
    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        return intent;
    }

    /**
     * onDeselectClick Method
     * The user deselects an image.
     * @param item
     */
    @Override
    public void onDeselectClick(GalleryItem item)
    {
        // Deselecting or long clicking changes the selection, so the menu state and the share
        // intent are rebuilt both times.
        updateMenuItems();
        updateSharedContent();
    }

    /**
     * onImageLongClick Method
     * The user performs a long click on a single image.
     * @param item
     */
    @Override
    public void onImageLongClick(GalleryItem item)
    {
        updateMenuItems();
        updateSharedContent();
    }

    /**
     * updateSharedContent Method
     * Gets the images that the user has selected and prepares them for sharing.
     */
    private void updateSharedContent()
    {
        // Exactly one selected image is shared with ACTION_SEND and a single Uri. Any other count,
        // including zero, takes the ACTION_SEND_MULTIPLE branch, so an empty selection gives an
        // empty Uri list.
        if (AppModel.getInstance().getSelectedImages().size() == 1) // only one image
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            Uri uri = null;
            try {
                uri = FileProvider.getUriForFile(
                        getActivity(),
                        getString(R.string.images_authority),
                        new File(AppModel.getInstance().getSelectedImages().get(0).replaceAll("file://","")));
            } catch (IllegalArgumentException e) {
                Log.e("File Selector",
                        "The selected file can't be shared: "
                );
            }

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            mShareActionProvider.setShareIntent(intent);
        }
        else
        {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            for (String url : AppModel.getInstance().getSelectedImages())
            {
                Uri uri = null;
                try {
                    uri = FileProvider.getUriForFile(
                            getActivity(),
                            this.getString(R.string.images_authority),
                            new File(url.replaceAll("file://","")));
                    // Only Uris that FileProvider accepted are added. A file it rejects is left
                    // out of the shared list rather than aborting the whole share.
                    uris.add(uri);
                } catch (IllegalArgumentException e) {
                    Log.e("File Selector",
                            "The selected file can't be shared: "
                    );
                }

            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            mShareActionProvider.setShareIntent(intent);
        }
    }

    /**
     * updateMenuItems Method
     * This method enables/disables the actions related to selected images. Such actions are:
     *  - Open
     *  - Delete
     * If there are no selected images these actions are disabled.
     * The share intent follows the selection too.
     */
    private void updateMenuItems() {
        if(gridMenu != null){
            // Open and Delete are enabled with active icons only while at least one image is
            // selected, and the selected images are shared. Otherwise they are disabled with
            // inactive icons and the default intent is shared.
            if(AppModel.getInstance().getSelectedImages().size() > 0){
                MenuItem item = gridMenu.findItem(R.id.action_open);
                item.setEnabled(true);
                item.setIcon(R.drawable.open_action_active);
                item = gridMenu.findItem(R.id.action_delete);
                item.setEnabled(true);
                item.setIcon(R.drawable.delete_icon_active);
                updateSharedContent();
            }else{
                MenuItem item = gridMenu.findItem(R.id.action_open);
                item.setEnabled(false);
                item.setIcon(R.drawable.open_action_inactive);
                item = gridMenu.findItem(R.id.action_delete);
                item.setEnabled(false);
                item.setIcon(R.drawable.delete_icon_inactive);
                mShareActionProvider.setShareIntent(getDefaultIntent());
            }
        }
    }

    /**
     * onStarClick Method
     * The user adds/removes an image to/from favorites.
     * The file is renamed, so the share intent is rebuilt with the selection's new names.
     * @param item
     */
    @Override
    public void onStarClick(GalleryItem item) {
        updateMenuItems();
    }

    /**
     * applyScrollListener Method
     * Pauses image loading while the GridView is scrolled or flung, as configured.
     */
    protected void applyScrollListener()
    {
        // PauseOnScrollListener pauses ImageLoader while the grid scrolls or flings, according to
        // pauseOnScroll and pauseOnFling.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
    }

    /**
     * onImageClick Method
     * Determines the actions for the OnClick event on each image.
     * @param item
     */
    @Override
    public void onImageClick(GalleryItem item) {
        // The clicked image counts as selected if its URL matches a stored path.
        boolean isImageAlreadySelected = false;
        for (String path : AppModel.getInstance().getSelectedImages()) {
            if (item.getImageUrl().equals(path)) {
                isImageAlreadySelected = true;
                break;
            }
        }

        // With a selection already present, clicking a selected image adds it again and opens the
        // pager. Clicking an unselected image clears the whole selection, reloads the grid and
        // disables Open and Delete.
        if (AppModel.getInstance().getSelectedImages().size() > 0) {
            if (isImageAlreadySelected) {
                item.setSelected(true);
                AppModel.getInstance().addSelectedImage(item.getImageUrl());
                if (!AppModel.getInstance().getSelectedImages().isEmpty()) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment fragment = new ImagePagerFragment();
                    fragmentTransaction.replace(R.id.content_frame, fragment, "5");
                    fragmentTransaction.addToBackStack("5").commit();
                }
            } else {
                AppModel.getInstance().clearSelectedItems();
                imgAdapter.forceReload();
                updateMenuItems();
            }
        } else {
            // With nothing selected, a click selects this image and opens the pager on it.
            item.setSelected(true);
            AppModel.getInstance().addSelectedImage(item.getImageUrl());
            if (!AppModel.getInstance().getSelectedImages().isEmpty()) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment fragment = new ImagePagerFragment();
                fragmentTransaction.replace(R.id.content_frame, fragment, "5");
                fragmentTransaction.addToBackStack("5").commit();
            }
        }
    }

    /**
     * onPause Method
     * Called when the fragment pauses.
     * Different pausing operations reside in this method.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Pausing stops new image loads while the fragment is not visible. onResume resumes them.
        ImageLoader.getInstance().pause();
    }

    /**
     * onDestroy Method
     * Stops the image loader when the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // stop() is called on the shared ImageLoader instance, so it affects every loading task,
        // not only those started by this grid.
        ImageLoader.getInstance().stop();
    }
}
