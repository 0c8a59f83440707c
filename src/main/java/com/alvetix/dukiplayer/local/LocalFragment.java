/*
 * Shows the video list kept in the shared JSON caches of JsonArrayStore in a RecyclerView, as a
 * two-column grid or a one-column list, filtered by a drawer choice (all, recently watched, liked
 * or one folder) or by a search text. onCreateView inflates the layout, wires the views in
 * initViews and calls refresh, which starts loadVideos on a background thread, rebuilds the drawer
 * menu in loadFolders and loads the liked cache in loadLiked. The background work posts every view
 * change through the handler made in onCreateView, so that handler must exist before any load
 * starts. The filter, the search text and the videos list are fields shared between the UI thread
 * and these worker threads.
 */
package com.alvetix.dukiplayer.local;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.dialog.ConfirmDialog;
import com.alvetix.dukiplayer.dialog.SpacingItemDecoration;
import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.core.util.JsonArrayUtils;
import com.alvetix.dukiplayer.adapter.LocalFilesAdapter;
import com.alvetix.dukiplayer.model.VideoFile;
import com.alvetix.dukiplayer.srvcs.FilesScannerLocal;
import com.alvetix.dukiplayer.util.JsonArrayStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalFragment extends Fragment {


    /**
     * Filled by loadRecent, newest first; it keeps its previous value, null at first, when no
     * recent cache can be read.
     */
    ArrayList<VideoFile> recentVideos;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; it is handed to the adapter
     * when the adapter is first created.
     */
    LocalListener listener;
    /**
     * The list on screen, rebuilt on a worker thread and read on the UI thread; null entries are
     * placeholders that take a full row in grid mode.
     */
    private List<VideoFile> videos;
    private ImageView ballsImage, emptyImage;
    /**
     * The value -1 means no style has been applied yet, so the next updateDisplayStyle applies
     * whatever the preference holds.
     */
    private int displayStyle = -1;  // Current style (0=grid, 1=list)
    private RecyclerView recyclerView = null;
    private DrawerLayout drawerLayout;
    private LocalFilesAdapter adapter = null;
    private View rootView = null;
    private SwipeRefreshLayout refreshLayout;
    private NavigationView navigationView = null;
    private Handler handler;
    private FloatingActionButton fabDelete = null;
    /**
     * currentFilter is "-1" for all videos, "-2" for recently watched, "-3" for liked, or else a
     * folder name compared with dirName; a non-blank searchQuery overrides it.
     */
    private String searchQuery = "", currentFilter = "-1";
    /**
     * Counts videos since the last placeholder in the "All" view; it returns to 0 after each 20.
     */
    int loadedCount = 0;

    private GridLayoutManager layoutManager = null;
    private SpacingItemDecoration spacingDecoration = null;

    /**
     * Converts density-independent pixels to rounded pixels; for example 5 dp at a density of 2
     * gives 10 px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics()));
    }

    /**
     * The list and the empty image are never both visible; the view that is hidden is set to GONE,
     * so it takes no space.
     */
    private void showEmptyState(boolean show) {
        if (show) {
            emptyImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyImage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initializes the views.
     */
    private void initViews() {
        // Needs rootView inflated; onCreateView calls this each time the view is created, which
        // adds the listeners and decoration again.
        fabDelete = (FloatingActionButton) rootView.findViewById(R.id.fab_delete);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        emptyImage = (ImageView) rootView.findViewById(R.id.imgEmpty);
        ballsImage = (ImageView) rootView.findViewById(R.id.imgHBalls);
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout_local);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The delete button only asks for confirmation; deleteSelected runs only from onConfirm,
        // and the other two callbacks do nothing here.
        fabDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog dialog = new ConfirmDialog(getActivity(), 1);
                dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        deleteSelected();
                    }

                    @Override
                    public void onDelete(int position) {
                    }

                    @Override
                    public void onRename(int position, String text) {
                    }
                });
                dialog.show();
            }
        });

        // Initialize navigation view (make sure to get it from rootview)
        navigationView = (NavigationView) rootView.findViewById(R.id.right_local_navigation);

        // Set layout manager (default to grid)
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // In grid mode a placeholder spans both columns; for example the null after the 20th video
        // fills one whole row, so the 21st video starts a new row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The bounds check covers positions past the current list, which a worker thread
                // can replace between layout passes.
                if (videos != null && position < videos.size() && videos.get(position) == null && displayStyle == 0) {
                    return 2; // Full span for placeholder rows in grid mode
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // Add spacing between grid items
        spacingDecoration = new SpacingItemDecoration(2, dpToPx(5), true);
        recyclerView.addItemDecoration(spacingDecoration);

        // Set default animator
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Choosing a drawer entry clears the search, so loadVideos takes the filter path
                // instead of the search path.
                searchQuery = null;
                // The ids -1, -2 and -3 belong to the fixed entries added in loadFolders; folder
                // entries carry another id, so their title becomes the filter. Tapping "Liked"
                // gives "-3", and a folder entry titled "Movies" gives "Movies".
                currentFilter = menuItem.getItemId() == -1 || menuItem.getItemId() == -2 || menuItem.getItemId() == -3 ? "" + menuItem.getItemId() : menuItem.getTitle().toString();
                loadVideos();

                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawers();
                }
                return true;
            }
        });
    }

    /**
     * Applies the current display style to the list.
     */
    private void applyDisplayStyle() {
        // Update layout resource for adapter
        if (adapter != null) {
            // Style 1 uses the vertical card layout, and any other value uses the standard card.
            if (this.displayStyle == 1) {
                adapter.setLayoutResId(R.layout.album_card_vrt);
            } else {
                adapter.setLayoutResId(R.layout.album_card);
            }
            // Force adapter to refresh views
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(adapter);
        }

        // Update layout manager
        if (displayStyle == 0) { // Grid mode
            // The span count set here is what the span lookup in initViews works against; a
            // placeholder's span of 2 is returned only in grid mode.
            layoutManager.setSpanCount(2); // 2 columns
            spacingDecoration.setSpanCount(2);
        } else { // List mode
            layoutManager.setSpanCount(1); // 1 column
            spacingDecoration.setSpanCount(1);
        }

        // Force complete rebind
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            recyclerView.invalidate();
        }
    }

    /**
     * Deletes all of the selected items.
     */
    private void deleteSelected() {
        // Each cached entry whose videoId is selected has its file deleted, and only a deleted
        // file's entry leaves the cache. After a removal, i is decremented so the entry that moved
        // into slot i is still checked: if slots 3 and 4 are both selected, removing 3 moves the
        // old 4 down to 3, and i returns to 3. The trimmed array is then saved under "filesArr" in
        // the "data" cache, and the list is reloaded.
        if (adapter != null) {
            List<Integer> selected = adapter.getSelectedIds();
            File f;
            if (JsonArrayStore.cachedData != null && selected != null) {
                try {
                    for (int i = 0; i < JsonArrayStore.cachedData.length(); i++) {
                        if (selected.contains(JsonArrayStore.cachedData.getJSONObject(i).getInt("videoId"))) {
                            f = new File(JsonArrayStore.cachedData.getJSONObject(i).getString("path"));
                            if (f.delete()) {
                                // The array returned by removeJsonItem replaces the shared cache
                                // that loadVideos reads from.
                                JsonArrayStore.cachedData = JsonArrayUtils.removeJsonItem(JsonArrayStore.cachedData, i--);
                            }
                        }
                    }
                    JSONObject jObInner = new JSONObject();
                    jObInner.put("filesArr", JsonArrayStore.cachedData);
                    CacheUtils.writeCache(jObInner.toString(), "data");
                    Toast.makeText(getActivity(), "Items deleted successfully!", Toast.LENGTH_SHORT).show();
                    // The reload reads the trimmed in-memory cache, since cachedData is no longer
                    // null.
                    refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Refreshes the videos.
     */
    public void refresh() {
        // The three loads are not ordered: loadVideos and loadLiked run on their own threads, so a
        // liked view built in this same refresh sees cachedLiked only if an earlier load has
        // already filled it.
        search(currentFilter, searchQuery);
        loadFolders();
        loadLiked();
    }

    /**
     * Searches for videos given a folder and query.
     */
    public void search(String folder, String query) {
        // A null folder becomes "-1" (all videos); a null query is kept, and loadVideos treats it
        // as no search.
        searchQuery = query;
        currentFilter = folder == null ? "-1" : folder;
        System.out.println("<#-----------------searchOnLocal");
        loadVideos();
    }

    /**
     * Sets the visibility of the loading indicator.
     */
    public void setLoadingVisible(boolean visible) {
        // Look the loading image up again
        if (ballsImage != null) {
            // The image is looked up again only when it is already set; the branches below use
            // ballsImage without a null check, so initViews must have run first.
            ballsImage = (ImageView) rootView.findViewById(R.id.imgHBalls);
        }
        // Check if the recyclerView is visible.
        if (recyclerView != null && recyclerView.getVisibility() == View.VISIBLE) {
            // The loading image can show only while the list itself is visible; with the empty
            // state showing, it is always hidden.
            ballsImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // Otherwise hide.
        else {
            ballsImage.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the videos matching the current search query or filter.
     */
    public void loadVideos() {
        System.out.println("<#-----------------searchLocal");
        // refreshLayout is still null if this runs before initViews.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        // The worker reads the caches and builds videos; view changes go to the UI thread through
        // runOnUiThread or the handler.
        Thread t = new Thread() {
            public void run() {
                System.out.println("<#-------------------------THREADExecuted");
                try {
                    // The "data" cache is read from disk only while the in-memory copy is null;
                    // later loads reuse that copy, which deleteSelected keeps up to date.
                    if (JsonArrayStore.cachedData == null) {
                        JsonArrayStore.cachedData = CacheUtils.readCache("data");
                    }
                    if (JsonArrayStore.cachedData != null) {
                        JSONObject jOb;
                        videos = new ArrayList<>();
                        final Menu menu = navigationView.getMenu();
                        // With no filter set and the first drawer entry ("All") unchecked, that
                        // entry is checked from the UI thread, because menus are changed only
                        // there.
                        if (currentFilter == null && menu.size() > 0 && !menu.getItem(0).isChecked()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    menu.getItem(0).setChecked(true);
                                }
                            });
                        }
                        // A null or blank search text uses the filter branches; any other text
                        // searches all cached videos, whatever the filter.
                        if (searchQuery == null || searchQuery.trim().isEmpty()) {
                            if (currentFilter.equalsIgnoreCase("-2")) {
                                // loadRecent returns null if no recent cache was ever read, and a
                                // null list leads to the empty state below.
                                videos = loadRecent();
                            } else if (currentFilter.equalsIgnoreCase("-3")) {
                                if (JsonArrayStore.cachedLiked != null) {
                                    // Liked entries are walked from the end, so the last one
                                    // stored is shown first.
                                    for (int i = JsonArrayStore.cachedLiked.length() - 1; i >= 0; i--) {
                                        //Add the liked videos, latest first.
                                        jOb = JsonArrayStore.cachedLiked.getJSONObject(i);
                                        videos.add(new VideoFile(
                                                jOb.getInt("videoId"),
                                                jOb.getString("name"),
                                                jOb.getString("dirName"),
                                                jOb.getString("duration"),
                                                jOb.getString("path"),
                                                jOb.getString("ext")));
                                    }
                                }
                            } else if (!currentFilter.equalsIgnoreCase("-1")) {
                                // A folder filter keeps entries whose dirName is exactly equal to
                                // it, case included.
                                for (int i = 0; i < JsonArrayStore.cachedData.length(); i++) {
                                    jOb = JsonArrayStore.cachedData.getJSONObject(i);
                                    if (jOb.getString("dirName").equals(currentFilter)) {
                                        videos.add(new VideoFile(
                                                jOb.getInt("videoId"),
                                                jOb.getString("name"),
                                                jOb.getString("dirName"),
                                                jOb.getString("duration"),
                                                jOb.getString("path"),
                                                jOb.getString("ext")));
                                    }
                                }
                            } else {
                                // For 45 videos, placeholders go after the 20th and the 40th,
                                // giving 47 items; with exactly 40 the list ends with a
                                // placeholder.
                                loadedCount = 0;
                                for (int i = 0; i < JsonArrayStore.cachedData.length(); i++) {
                                    System.out.println(i + "<#-----------------loadingLocal");
                                    jOb = JsonArrayStore.cachedData.getJSONObject(i);
                                    //Add every video to the list, with a placeholder after each 20.
                                    videos.add(new VideoFile(
                                            jOb.getInt("videoId"),
                                            jOb.getString("name"),
                                            jOb.getString("dirName"),
                                            jOb.getString("duration"),
                                            jOb.getString("path"),
                                            jOb.getString("ext")));
                                    loadedCount++;
                                    if (loadedCount % 20 == 0) {
                                        videos.add(null);
                                        loadedCount = 0;
                                    }
                                }
                            }
                        } else {
                            // The search is a case-insensitive substring match on name, ext or
                            // dirName, and adds no placeholders; for example "MP4" matches every
                            // entry whose ext contains "mp4".
                            for (int i = 0; JsonArrayStore.cachedData != null && i < JsonArrayStore.cachedData.length(); i++) {
                                jOb = JsonArrayStore.cachedData.getJSONObject(i);
                                if (jOb.getString("name").toLowerCase().contains(searchQuery.toLowerCase()) ||
                                        jOb.getString("ext").toLowerCase().contains(searchQuery.toLowerCase()) ||
                                        jOb.getString("dirName").toLowerCase().contains(searchQuery.toLowerCase())) {
                                    videos.add(new VideoFile(
                                            jOb.getInt("videoId"),
                                            jOb.getString("name"),
                                            jOb.getString("dirName"),
                                            jOb.getString("duration"),
                                            jOb.getString("path"),
                                            jOb.getString("ext")));
                                }
                            }
                        }
                    } else {
                        // With no "data" cache, the scanner service is started and the loading
                        // image is shown from the UI thread. videos is not replaced in this branch,
                        // so the UI post below shows whatever list it held before, or the empty
                        // state if it is still null.
                        getActivity().startService(new Intent(getActivity(), FilesScannerLocal.class));
                        // The loading image is changed from the UI thread through the handler,
                        // because this code runs on the worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingVisible(true);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The first result creates the adapter with the grid card layout, then resets
                // displayStyle to -1 so updateDisplayStyle applies the saved preference. Later
                // results only hand the new list to the existing adapter.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videos != null) {
                            if (adapter != null) {
                                adapter.setItems(videos);
                            } else {
                                adapter = new LocalFilesAdapter(LocalFragment.this, getActivity(), R.layout.album_card, videos, listener);
                                recyclerView.setAdapter(adapter);
                                // Force UI update
                                displayStyle = -1;
                                updateDisplayStyle();
                            }
                            refreshLayout.setRefreshing(false);
                            setLoadingVisible(false);
                            // Placeholders count toward the size, so the empty state shows only
                            // when no entry at all was added.
                            showEmptyState(videos.size() <= 0);
                        } else {
                            refreshLayout.setRefreshing(false);
                            showEmptyState(true);
                        }
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Only plays the open or close animation; the button's visibility is not changed here.
     */
    public void animateFab(boolean show) {
        if (show) {
            fabDelete.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open));
        } else {
            fabDelete.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close));
        }
    }


    /**
     * Loads the recent lists.
     */
    public ArrayList loadRecent() throws IOException, ClassNotFoundException, JSONException {
        // This runs on the loadVideos worker thread. The recent cache is read from disk once and
        // walked from the end, so the newest entry comes first; removing the entry at i leaves the
        // entries still to be visited, which have lower indexes, unmoved.
        refreshLayout.setRefreshing(true);
        if (JsonArrayStore.cachedRecent == null) {
            JsonArrayStore.cachedRecent = CacheUtils.readCache("recent");
        }
        if (JsonArrayStore.cachedRecent != null) {
            recentVideos = new ArrayList<>();
            JSONObject jOb;
            for (int i = JsonArrayStore.cachedRecent.length() - 1; i >= 0; i--) {
                jOb = JsonArrayStore.cachedRecent.getJSONObject(i);
                // Entries whose file no longer exists are dropped from the in-memory recent cache
                // only; nothing is written back to disk here.
                if (!new File(jOb.getString("path")).exists()) {
                    JsonArrayStore.cachedRecent = JsonArrayUtils.removeJsonItem(JsonArrayStore.cachedRecent, i);
                } else {
                    recentVideos.add(new VideoFile(
                            jOb.getInt("videoId"),
                            jOb.getString("name"),
                            jOb.getString("dirName"),
                            jOb.getString("duration"),
                            jOb.getString("path"),
                            jOb.getString("ext")));
                }
            }
        }
        return recentVideos;
    }

    /**
     * Loads the liked videos.
     */
    public void loadLiked() {
        // Fills the shared liked cache once, off the UI thread; nothing is posted, so the liked
        // list appears on the next loadVideos.
        Thread t = new Thread() {
            public void run() {
                try {
                    if (JsonArrayStore.cachedLiked == null) {
                        JsonArrayStore.cachedLiked = CacheUtils.readCache("liked");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Fills the drawer menu with the fixed filters and the folders of the cached videos.
     */
    public void loadFolders() {
        // The three fixed entries are rebuilt at once on the calling thread, with "All" checked.
        // The folder names are then read on a worker thread from the "data" file on disk, not from
        // the in-memory copy.
        if (navigationView != null) {
            final Menu menu = navigationView.getMenu();
            menu.clear();
            MenuItem mi = menu.add(0, -1, 0, "All").setChecked(true).setChecked(true);
            mi.setCheckable(true);
            mi.setChecked(true);
            menu.add(0, -2, 0, "Recent Watched").setCheckable(true);
            menu.add(0, -3, 0, "Liked").setCheckable(true);

            Thread t = new Thread() {
                public void run() {
                    JSONArray videos;
                    try {
                        videos = CacheUtils.readCache("data");
                        if (videos != null) {
                            // Only the map's keys are used below. The stored count is the length
                            // of the latest consecutive run of a dirName: A, A, B, A stores A→1
                            // and B→1.
                            HashMap<String, Integer> folders = new HashMap<>();
                            JSONObject jOb;
                            int count = 0;
                            String folder = null;
                            for (int i = 0; i < videos.length(); i++) {
                                jOb = videos.getJSONObject(i);
                                if (folder == null || !folder.equals(jOb.getString("dirName"))) {
                                    folder = jOb.getString("dirName");
                                    count = 1;
                                } else {
                                    count++;
                                }
                                folders.put(jOb.getString("dirName"), count);
                            }

                            // The TreeMap sorts the folder names, and the handler runs posts in
                            // order, so folders appear alphabetically; names that start with "."
                            // are left out.
                            Map<String, Integer> folderMap = new TreeMap<>(folders);
                            for (final String s : folderMap.keySet()) {
                                if (!s.startsWith(".")) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Menu entries must be added on the UI thread, hence
                                            // a post to the main thread's handler for each folder,
                                            // which works after the fragment has left its activity.
                                            menu.add(s).setCheckable(true);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();
        }
    }


    /**
     * Opens the end-side drawer, or closes every drawer if it is already open.
     */
    public void toggleDrawer() {
        if (!drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.openDrawer(Gravity.END);
        } else {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Gets the display style settings from SharedPreferences.
     */
    public void updateDisplayStyle() {
        if (adapter != null) {
            // The preference is stored as a string and parsed as an int, so a value that is not a
            // number throws NumberFormatException; "0" gives the grid and "1" the list. With no
            // adapter yet this does nothing, and the first load's UI post calls it again.
            int displayStyle = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_display_style", getString(R.string.default_display_style)));
            // The style is applied again only on the first call after a reset to -1, or when the
            // preference has changed.
            if (this.displayStyle == -1 || this.displayStyle != displayStyle) {
                this.displayStyle = displayStyle;
                applyDisplayStyle();
            }
        }
    }

    public boolean isSelectionMode() {
        // Before the first load has posted its result there is no adapter, and nothing is selected.
        return adapter != null && adapter.isSelectionMode();
    }

    /**
     * The adapter is asked to clear only when multi-select is active.
     */
    public void clearSelection() {
        if (adapter != null) {
            if (adapter.isMultiSelectActive()) {
                adapter.clearSelection();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement LocalListener; otherwise attaching fails with a
            // ClassCastException that names the context.
            listener = (LocalFragment.LocalListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MyFragmentListener");
        }
    }

    /**
     * Creates the view for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is created again, but initViews and
        // refresh still run each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_home_local, container, false);
        }
        if (rootView != null) {
            // A Handler created here binds to the UI thread's looper; it must exist before
            // refresh, because loadVideos and loadFolders post through it.
            handler = new Handler();
            initViews();
            refresh();
            //Load the animated loading image.
            com.bumptech.glide.request.target.GlideDrawableImageViewTarget target = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(ballsImage);
            Glide.with(this)
                    .load(Integer.valueOf(R.raw.snake_loading1))
                    .into(target);
            // The pull-to-refresh spinner stays on until the first load's UI post turns it off.
            refreshLayout.setRefreshing(true);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the host is no longer referenced through this field.
        listener = null;
    }

    @Override
    public void onResume() {
        // Calls updateDisplayStyle on every resume, so a changed pref_display_style is applied
        // when the fragment returns.
        updateDisplayStyle();
        super.onResume();
    }

    /**
     * The host's callback for a chosen video; the fragment passes it to LocalFilesAdapter.
     */
    public interface LocalListener {
        void onVideoChosen(VideoFile v);
    }


}
