/*
 * Shows the detail screen for one local video: its name, extension, size, parent folder and
 * modification time, along with a like toggle, a share button, a delete action and a list of other
 * videos. onAttach takes the host as a FragmentListener, onCreateView inflates the layout and
 * wires it through initViews, and onViewCreated reads the "item" argument, fills in the details
 * and starts loadItems. loadItems filters the shared JsonArrayStore cache on a background thread
 * and posts a fresh adapter back through the handler. onResume and onPause register and unregister
 * an autoplay broadcast receiver according to the saved "pref_autoplay" preference. Likes and
 * deletions rewrite the "liked" and "data" caches through CacheUtils.
 */
package com.alvetix.dukiplayer.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.adapter.LocalFilesAdapter;
import com.alvetix.dukiplayer.model.VideoFile;
import com.alvetix.dukiplayer.util.JsonArrayStore;
import com.alvetix.dukiplayer.core.util.JsonArrayUtils;
import com.alvetix.dukiplayer.dialog.SpacingItemDecoration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement FragmentListener, or onAttach throws.
 */
public class LocalDetailFragment extends Fragment {
    private RecyclerView recyclerView = null;
    /**
     * Rebuilt on the loader thread and read in the runnable posted to the main thread; it stays
     * null until a load finds cached data.
     */
    private List<VideoFile> items;
    private ImageView loadingView;
    private FragmentListener listener;
    /**
     * Replaced by a new adapter each time loadItems finishes and null before that, which is why
     * the selection and autoplay code checks it first.
     */
    private LocalFilesAdapter adapter = null;
    private View rootView = null;
    private TextView titleView, sizeView, extView, descriptionView;
    private FloatingActionButton deleteFab = null;
    private Switch autoplaySwitch = null;
    private ToggleButton likeToggle;
    private Button shareButton;
    private ImageButton showDescriptionButton;
    private LinearLayout descriptionLayout;
    private AdView adView;
    private boolean autoplay;
    /**
     * Set from the fragment arguments in onViewCreated. The like toggle, share button,
     * deleteSelected and loadItems all read it.
     */
    VideoFile currentItem = null;
    /**
     * Non-null from when autoplay is turned on until it is turned off or the fragment pauses.
     */
    AutoplayReceiver autoplayReceiver = null;
    /**
     * Created in initViews on the main thread, so runnables posted from the loader thread update
     * views on the UI thread.
     */
    private Handler handler;

    /**
     * Scales dp by the display density and rounds, so 3 dp at density 2.0 gives 6 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Picks the first unit whose next step exceeds the size. For example, 1572864 bytes is not
     * below mb (1048576) but is below gb, so it becomes 1572864 / 1048576 = "1.50 Mb". Anything
     * under 1 Mb, including 0, is shown in Kb (512 bytes gives "0.50 Kb"), and sizes of a terabyte
     * or more give an empty string.
     */
    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        float kb = 1024.0f;
        float mb = kb * kb;
        float gb = mb * kb;
        float tb = gb * kb;
        if (size < mb) return df.format(size / kb) + " Kb";
        else if (size < gb) return df.format(size / mb) + " Mb";
        else if (size < tb) return df.format(size / gb) + " Gb";
        else return "";
    }

    /**
     * On the AUTOPLAY action it asks the current adapter to play its first item. Because loadItems
     * puts the entries after the current video first, that item is the next video in list order.
     * The broadcast is ignored before any adapter exists.
     */
    public class AutoplayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.alvetix.dukiplayer.local.AUTOPLAY")){
                if(adapter!=null){
                    adapter.playFirstItem();
                }
            }
        }
    }

    /**
     * Passing true registers the receiver on the activity for the AUTOPLAY action. Passing false
     * unregisters it and drops the reference. Exceptions from either call are printed and
     * swallowed, so the screen keeps working.
     */
    private void setAutoplayReceiver(boolean autoplay) {
        if (autoplay) {
            if(autoplayReceiver==null) autoplayReceiver = new AutoplayReceiver();
            if(autoplayReceiver!=null){
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.alvetix.dukiplayer.local.AUTOPLAY");
                try {
                    getActivity().registerReceiver(autoplayReceiver, filter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            if (autoplayReceiver != null) {
                try {
                    getActivity().unregisterReceiver(autoplayReceiver);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Clearing the reference lets the next enable create a new receiver, and makes a
                // later disable without an enable do nothing.
                autoplayReceiver = null;
            }
        }
    }

    /**
     * Handed to every LocalFilesAdapter the fragment builds.
     */
    public interface FragmentListener {
        void onVideoChosen(VideoFile item);
    }

    /**
     * Looks views up in rootView, so it must run after inflation. It also creates the handler that
     * loadItems relies on, wires every listener, sets up the list, and starts the ad and loading
     * animation.
     */
    private void initViews() {
        deleteFab = (FloatingActionButton) rootView.findViewById(R.id.fab_delete);
        handler = new Handler();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        autoplaySwitch = (Switch) rootView.findViewById(R.id.swtchAutoplay);
        // With nested scrolling off, the list does not take part in nested scrolling with a
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        loadingView = (ImageView) rootView.findViewById(R.id.imgHBalls);
        likeToggle = (ToggleButton) rootView.findViewById(R.id.tbtnLike);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        sizeView = (TextView) rootView.findViewById(R.id.tvSize);
        extView = (TextView) rootView.findViewById(R.id.tvExt);
        descriptionView = (TextView) rootView.findViewById(R.id.tvDescription);
        descriptionLayout = (LinearLayout) rootView.findViewById(R.id.llDescription);
        likeToggle = (ToggleButton) rootView.findViewById(R.id.tbtnLike);
        shareButton = (Button) rootView.findViewById(R.id.btnShare);
        showDescriptionButton = (ImageButton) rootView.findViewById(R.id.imgBtnShowDescription);
        adView = (AdView) rootView.findViewById(R.id.adView);


        // The ad view is hidden if loading fails and shown once an ad arrives.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);

        // Saves the choice and applies it right away by registering or unregistering the receiver,
        // rather than waiting for the next onResume.
        autoplaySwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sharedPrefs.edit()
                        .putBoolean("pref_autoplay", autoplaySwitch.isChecked())
                        .apply();
                setAutoplayReceiver(autoplaySwitch.isChecked());
            }
        });
        // Flips the description between GONE and VISIBLE, rotating the button forward when it
        // opens and backward when it closes.
        showDescriptionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descriptionLayout.getVisibility() == View.GONE) {
                    descriptionLayout.setVisibility(View.VISIBLE);
                    showDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_forward));
                } else {
                    descriptionLayout.setVisibility(View.GONE);
                    showDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_backward));
                }
            }
        });
        // Tapping the title does the same as the expand button.
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descriptionLayout.getVisibility() == View.GONE) {
                    descriptionLayout.setVisibility(View.VISIBLE);
                    showDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_forward));
                } else {
                    descriptionLayout.setVisibility(View.GONE);
                    showDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_backward));
                }
            }
        });
        // Deletion happens only through the dialog's positive button.
        deleteFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buildDeleteDialog().show();
            }
        });
        // Acts only once the data cache is in memory. Checking appends the current item to
        // cachedLiked (creating the array if needed), and unchecking removes the entry with the
        // same path. Either way the whole list is stored under "liked", wrapped as {"filesArr":
        // [...]}.
        likeToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (JsonArrayStore.cachedData != null) {
                    try {
                        if (likeToggle.isChecked()) {
                            if (JsonArrayStore.cachedLiked == null)
                                JsonArrayStore.cachedLiked = new JSONArray();
                            JSONObject object = new JSONObject();
                            // JSONArray.put returns the same array, so the in-memory liked list
                            // gains the item and "filesArr" holds the full list.
                            object.put("filesArr", JsonArrayStore.cachedLiked.put(CacheUtils.videoFileToJson(currentItem)));
                            CacheUtils.writeCache(object.toString(), "liked");
                        } else {
                            JSONObject temp;
                            for (int z = 0; z < JsonArrayStore.cachedLiked.length(); z++) {
                                temp = JsonArrayStore.cachedLiked.getJSONObject(z);
                                if (temp != null && currentItem.getPath().equals(temp.getString("path"))) {
                                    JsonArrayStore.cachedLiked = JsonArrayUtils.removeJsonItem(JsonArrayStore.cachedLiked, z);
                                    JSONObject object = new JSONObject();
                                    object.put("filesArr", JsonArrayStore.cachedLiked);
                                    CacheUtils.writeCache(object.toString(), "liked");
                                    // Stops at the first entry with a matching path, so only one
                                    // entry is removed per uncheck.
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentItem != null)
                    shareFile("Share via", currentItem.getPath());
            }
        });
        // A one-column grid lays the cards out as a vertical list, with 3 dp spacing that includes
        // the outer edges.
        GridLayoutManager lLayout = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(lLayout);
        int spacing = 3;
        boolean includeEdge = true;
        recyclerView.addItemDecoration(new SpacingItemDecoration(1, dpToPx(spacing), includeEdge));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Glide plays the animated raw resource in the loading view, which stays visible until
        // loadItems hides it.
        com.bumptech.glide.request.target.GlideDrawableImageViewTarget imageViewTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(loadingView);

        Glide.with(this).load(R.raw.snake_loading1).into(imageViewTarget);
    }

    /**
     * Reads "pref_autoplay" (default false), syncs the switch to it and registers the receiver
     * when it is on. The off case needs no work here, because onPause has already unregistered.
     */
    private void loadPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        autoplay = sharedPrefs.getBoolean("pref_autoplay", false);
        autoplaySwitch.setChecked(autoplay);
        if(autoplay){
            setAutoplayReceiver(true);
        }
    }

    /**
     * Deletes from disk every cached entry whose videoId is selected in the adapter. An entry
     * leaves the cache only if its file was actually deleted. The cache is then stored under
     * "data" and the list of the current file's folder is reloaded.
     */
    private void deleteSelected() {
        List<Integer> selectedIds;
        if (adapter != null) {
            selectedIds = adapter.getSelectedIds();
            if (JsonArrayStore.cachedData != null && selectedIds != null) {
                try {
                    for (int i = 0; i < JsonArrayStore.cachedData.length(); i++) {
                        // The selected ids are compared against each entry's "videoId", not its
                        // position in the list.
                        if (selectedIds.contains(JsonArrayStore.cachedData.getJSONObject(i).getInt("videoId"))) {
                            File file = new File(JsonArrayStore.cachedData.getJSONObject(i).getString("path"));
                            if (file.delete()) {
                                // The post-decrement retries the same index after removal, because
                                // the next entry shifts into it. For example, removing index 2
                                // sets i to 1, and the loop increment brings it back to 2, which
                                // now holds the entry that was at 3.
                                JsonArrayStore.cachedData = JsonArrayUtils.removeJsonItem(JsonArrayStore.cachedData, i--);
                            }
                        }
                    }
                    // The cache is rewritten and the toast shown even when no file could be
                    // deleted.
                    JSONObject data = new JSONObject();
                    data.put("filesArr", JsonArrayStore.cachedData);
                    CacheUtils.writeCache(data.toString(), "data");
                    Toast.makeText(getActivity(), "Items deleted successfully!", Toast.LENGTH_SHORT).show();
                    // Rebuilds the list for the current item's folder with no query, so the
                    // deleted entries disappear from the screen.
                    loadItems(currentItem.getDirName(), "");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The dialog is themed with AlertDialogCustom. The positive button runs deleteSelected on the
     * UI thread, and cancel only dismisses.
     */
    private AlertDialog buildDeleteDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom))
                .setTitle("Delete")
                .setMessage("Are you sure?")
                .setIcon(R.drawable.ic_delete_forever)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelected();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        return alertDialog;
    }

    /**
     * When dirName is set, keeps only entries whose "dirName" equals it. When it is null, keeps
     * entries whose name, ext or dirName contains the query, ignoring case; a blank query keeps
     * everything. The kept entries are rotated so those after the current item come first. For
     * example, with ids 1,2,3,4 and current id 2, the result is 3,4,1,2. If the current id is not
     * among them, every entry stays in the before-list and the order is unchanged.
     */
    public void loadItems(final String dirName, final String query) {
        loadingView.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    // The cache is read from storage only the first time. Later calls reuse the
                    // in-memory array, including any likes or deletions made since.
                    if (JsonArrayStore.cachedData == null)
                        JsonArrayStore.cachedData = CacheUtils.readCache(("data"));
                    if (JsonArrayStore.cachedData != null) {
                        // A new list is built rather than clearing the old one, so the adapter
                        // still showing the old list is not changed underneath it.
                        items = new ArrayList<>();
                        // Entries after the current item come first, followed by those up to and including it
                        List<VideoFile> beforeFileList = new ArrayList<>();
                        JSONObject tempObject;
                        boolean passed = false, matchesQuery;
                        for (int k = 0; k < JsonArrayStore.cachedData.length(); k++) {
                            tempObject = JsonArrayStore.cachedData.getJSONObject(k);
                            if (dirName != null && tempObject.getString("dirName").equals(dirName)) {
                                if (!passed) {
                                    // The matching entry itself goes into the before-list, which
                                    // is why it ends up last after the rotation.
                                    if (tempObject.getInt("videoId") == currentItem.getVideoId()) {
                                        passed = true;
                                    }
                                    VideoFile videoFile = new VideoFile(tempObject.getInt("videoId"),
                                            tempObject.getString("name"),
                                            tempObject.getString("dirName"),
                                            tempObject.getString("duration"),
                                            tempObject.getString("path"),
                                            tempObject.getString("ext"));
                                    beforeFileList.add(videoFile);
                                } else {
                                    VideoFile videoFile = new VideoFile(tempObject.getInt("videoId"),
                                            tempObject.getString("name"),
                                            tempObject.getString("dirName"),
                                            tempObject.getString("duration"),
                                            tempObject.getString("path"),
                                            tempObject.getString("ext"));
                                    items.add(videoFile);
                                }
                            } else if (dirName == null) {
                                // Only the blank check trims the query; the substring checks use
                                // it as given, lower-cased.
                                matchesQuery = query.trim().isEmpty() || tempObject.getString("name").toLowerCase().contains(query.toLowerCase())
                                        || tempObject.getString("ext").toLowerCase().contains(query.toLowerCase())
                                        || tempObject.getString("dirName").toLowerCase().contains(query.toLowerCase());
                                if (matchesQuery) {
                                    if (!passed) {
                                        if (tempObject.getInt("videoId") == currentItem.getVideoId()) {
                                            passed = true;
                                        }
                                        VideoFile videoFile = new VideoFile(tempObject.getInt("videoId"),
                                                tempObject.getString("name"),
                                                tempObject.getString("dirName"),
                                                tempObject.getString("duration"),
                                                tempObject.getString("path"),
                                                tempObject.getString("ext"));
                                        beforeFileList.add(videoFile);
                                    } else {
                                        VideoFile videoFile = new VideoFile(tempObject.getInt("videoId"),
                                                tempObject.getString("name"),
                                                tempObject.getString("dirName"),
                                                tempObject.getString("duration"),
                                                tempObject.getString("path"),
                                                tempObject.getString("ext"));
                                        items.add(videoFile);
                                    }
                                }
                            }
                        }
                        // Appending the before-list completes the rotation.
                        items.addAll(beforeFileList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // Views and the adapter must be touched on the UI thread, so the result is posted
                // through the handler created in initViews.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // items is null only if no cached data has ever been read. In that case
                        // just the loading view is hidden and any earlier adapter stays in place.
                        if (items != null) {
                            adapter = new LocalFilesAdapter(LocalDetailFragment.this, getActivity(), R.layout.album_card_vrt, items, listener);
                            recyclerView.setAdapter(adapter);
                            loadingView.setVisibility(View.GONE);
                        } else
                            loadingView.setVisibility(View.GONE);
                    }
                });
            }
        }.start();
    }

    /**
     * Only starts the open or close animation. Any visibility change comes from the loaded
     * animation resource, not from this method.
     */
    public void animateFab(boolean isShow) {
        if (isShow) {
            deleteFab.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open));
        } else {
            deleteFab.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close));
        }
    }

    /**
     * Before the first load has finished there is no adapter, and nothing is selected.
     */
    public boolean isSelectionMode() {
        return adapter != null && adapter.isSelectionMode();
    }

    /**
     * Clears the selection only when multi-select is active; with no adapter it does nothing.
     */
    public void exitSelectionMode() {
        if (adapter != null) {
            if (adapter.isMultiSelectActive()) {
                adapter.clearSelection();
            }
        }
    }

    public void shareFile(String title, String path) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        share.setType("file/*");
        getActivity().startActivity(Intent.createChooser(share, title));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that is not a FragmentListener fails here with a message naming the context.
            listener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MyFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container, because the fragment manager adds the returned view
        // itself.
        rootView = inflater.inflate(R.layout.frag_list_local, container, false);
        if (rootView != null) {
            initViews();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Adapters built after detach would receive a null listener.
        listener = null;
    }

    @Override
    public void onPause() {
        // Unregistering here means autoplay broadcasts are handled only while resumed; onResume
        // re-registers through loadPreferences when the preference is on.
        setAutoplayReceiver(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        loadPreferences();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The video arrives as the serializable "item" argument. If it is null, no details are
            // filled and no list is loaded.
            currentItem = (VideoFile) getArguments().getSerializable("item");
            if (currentItem != null) {
                // The list load starts first and runs in the background while the detail fields
                // are filled.
                loadItems(currentItem.getDirName(), "");
                extView.setText(currentItem.getExt().toUpperCase());
                titleView.setText(currentItem.getName());
                File file = new File(currentItem.getPath());
                // Size, like state and description are set only when the file still exists on
                // disk.
                if (file != null && file.exists()) {
                    // The like state comes only from cachedLiked already in memory; if it has not
                    // been loaded, the toggle stays unchecked.
                    if (JsonArrayStore.cachedLiked != null) {
                        JSONObject object;
                        for (int k = 0; k < JsonArrayStore.cachedLiked.length(); k++) {
                            object = JsonArrayStore.cachedLiked.getJSONObject(k);
                            if (object != null && currentItem.getPath().equals(object.getString("path"))) {
                                likeToggle.setChecked(true);
                                break;
                            }
                        }
                    }
                    sizeView.setText(formatSize(file.length()));
                    // The description template gets the parent folder's name, or "ROOT" when there
                    // is no parent, and the modification time as day, short month, year and
                    // 12-hour time with an AM/PM marker.
                    descriptionView.setText(String.format(getString(R.string.local_player_description),
                            file.getParentFile() == null ? "ROOT" : file.getParentFile().getName(),
                            new SimpleDateFormat("dd MMM yyyy hh:mm aa").format(new Date(file.lastModified()))));
                }
            }
        } catch (JSONException e) {
            // Only failures while reading liked entries reach here, and they leave the remaining
            // detail fields unset.
            e.printStackTrace();
        }
    }
}
