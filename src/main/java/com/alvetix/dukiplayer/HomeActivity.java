/*
 * Runs the app's main screen: a three-page tab pager of list fragments, a search bar, and a
 * draggable panel that plays a chosen item in a top fragment with its details in a bottom
 * fragment. Each list fragment reports a pick through a listener interface. The matching handler
 * clears the live player pair, builds a new top and bottom pair that share one argument bundle,
 * and maximizes the panel. Search queries go to the fragment of the current page and are saved to
 * a cached suggestion list that findSuggestions reads back. A broadcast receiver, registered in
 * onResume and dropped in onPause, onStop and onDestroy, updates a connection banner and reloads
 * the local list.
 */
package com.alvetix.dukiplayer;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alvetix.dukiplayer.dialog.ConfirmDialog;
import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.core.util.JsonArrayUtils;
import com.alvetix.dukiplayer.core.util.ThemeUtils;
import com.alvetix.dukiplayer.local.LiveFragment;
import com.alvetix.dukiplayer.local.LocalFragment;
import com.alvetix.dukiplayer.local.LocalDetailFragment;
import com.alvetix.dukiplayer.local.LocalPlayerFragment;
import com.alvetix.dukiplayer.local.PasswordFragment;
import com.alvetix.dukiplayer.local.VideoDetailFragment;
import com.alvetix.dukiplayer.local.WebPlayerFragment;
import com.alvetix.dukiplayer.local.YouTubePlayerFragment;
import com.alvetix.dukiplayer.local.YoutubeFragment;
import com.alvetix.dukiplayer.local.YoutubeDetailFragment;
import com.alvetix.dukiplayer.model.HistoryEntry;
import com.alvetix.dukiplayer.model.MediaItem;
import com.alvetix.dukiplayer.model.VideoFile;
import com.alvetix.dukiplayer.srvcs.FilesScannerLocal;
import com.alvetix.dukiplayer.util.JsonArrayStore;
import com.github.selvolia.DraggablePanel;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.cryse.widget.persistentsearch.SearchItem;
import org.cryse.widget.persistentsearch.SearchSuggestionsBuilder;
import org.cryse.widget.persistentsearch.VoiceRecognitionDelegate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener interfaces let the list, detail and password fragments call back into this
 * activity, so every playback and unlock request passes through the handlers below.
 */
public class HomeActivity extends AppCompatActivity implements
        LiveFragment.LiveItemListener, LocalFragment.LocalListener,
        YoutubeFragment.OnFragmentInteractionListener,
        VideoDetailFragment.OnItemClickListener, LocalDetailFragment.FragmentListener, YoutubeDetailFragment.ItemSelectListener, PasswordFragment.UnlockListener {


    /**
     * Each local video chosen in onVideoChosen is pushed here. The stack is static, so it is
     * shared by every instance of the activity and outlives any one of them.
     */
    private static final java.util.Stack<VideoFile> itemStack = new java.util.Stack<>();
    private static JSONArray cachedSuggestions = null;
    /**
     * Built only once per instance; the null check in setupViewPager stops a second adapter from
     * being made.
     */
    TabPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private ViewPager viewPager;
    /**
     * Assigned in setupDraggablePanel during onCreate; applyOrientationFullscreen and the
     * selection handlers dereference it, so they must not run before that.
     */
    private DraggablePanel dragPanel = null;
    private PersistentSearchView searchView = null;
    ArrayList<SearchItem> persistentSuggestions = new ArrayList<>();
    /**
     * Reused by findSuggestions, which clears it on each call, so a list it returned earlier is
     * overwritten by the next call.
     */
    ArrayList<SearchItem> searchSuggestions = new ArrayList<>();
    private FragmentManager fragmentManager;
    /**
     * The three list fragments are created in onCreate and kept for the activity's life. The top
     * and bottom fields below are set in pairs by the three selection handlers and nulled in pairs
     * by clearPlayerFragments.
     */
    private LocalFragment localListFragment = null;
    private YoutubeFragment youtubeListFragment = null;
    private LiveFragment liveLeakListFragment = null;
    private LocalPlayerFragment localTopFragment = null;
    private YouTubePlayerFragment youtubeTopFragment = null;
    private WebPlayerFragment liveLeakTopFragment = null;
    private LocalDetailFragment localBottomFragment = null;
    private YoutubeDetailFragment youtubeBottomFragment = null;
    private VideoDetailFragment liveLeakBottomFragment = null;
    private SharedPreferences preferences = null;
    /**
     * Set only when password protection is on; onUnlocked removes it from the overlay frame.
     */
    private PasswordFragment passwordLockFragment;
    private TabLayout tabLayout;
    /**
     * Null means not registered. Every unregister path sets it back to null, so onResume can
     * register a fresh one and a later unregister is skipped.
     */
    private ConnectionReceiver networkReceiver;
    /**
     * Each icon array is indexed by tab position (local, then YouTube, then live) and must match
     * the order in which setupViewPager adds the pages. Grey is used for unselected tabs, and the
     * other three sets are picked by theme.
     */
    private int[] tabIconsGrey = {R.drawable.ic_local_grey, R.drawable.ic_action_youtube_grey, R.drawable.ic_live_tv_grey};
    private int[] tabIconsRed = {R.drawable.ic_local_red, R.drawable.ic_action_youtube_red, R.drawable.ic_live_tv_red};
    private int[] tabIconsBs = {R.drawable.ic_local_bs, R.drawable.ic_action_youtube_bs, R.drawable.ic_live_tv_bs};
    private int[] tabIconsRtf = {R.drawable.ic_local_rtf, R.drawable.ic_action_youtube_rtf, R.drawable.ic_live_tv_rtf};
    /**
     * Passed to the voice recognizer delegate in onCreate and matched in onActivityResult to pick
     * out the voice result.
     */
    int voiceRequestCode = 11111;
    /**
     * Filled lazily from the resources on the first applyOrientationFullscreen call, then replaced
     * by each onConfigurationChanged.
     */
    Configuration configuration = null;
    private FirebaseAnalytics analytics;
    /**
     * Read from preferences in onCreate before setupViewPager, so the labels added there and
     * getPageTitle agree.
     */
    private boolean showTabText = true;

    /**
     * The order of the addFragment calls fixes page indices 0, 1 and 2. The onSearch switch, the
     * suggestion builder and the category menu item all rely on those indices.
     */
    private void setupViewPager(ViewPager viewPager) {

        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            String[] tabLabel = getResources().getStringArray(R.array.tab_label);
            pagerAdapter.addFragment(localListFragment, showTabText ? tabLabel[0] : null);
            pagerAdapter.addFragment(youtubeListFragment, showTabText ? tabLabel[1] : null);
            pagerAdapter.addFragment(liveLeakListFragment, showTabText ? tabLabel[2] : null);
            viewPager.setAdapter(pagerAdapter);

            // The preference is stored as a string, so a non-numeric value throws
            // NumberFormatException here. A value outside 0..2 makes tabLayout.getTabAt return no tab.
            int welcomeTab = Integer.parseInt(preferences.getString("pref_welcome_tab", "0"));
            tabLayout.getTabAt(welcomeTab).select();
            // The page change listener is added in onCreate only after this method returns, so the
            // icons for the starting tab are painted here directly.
            updateTabIcons(welcomeTab);
        }

    }

    /**
     * Sends one analytics event with the item name under the key item_name. The analytics field is
     * assigned in onCreate before the first call.
     */
    private void logAnalyticsEvent(String event, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
        analytics.logEvent(event, bundle);
    }

    /**
     * Returns true below API 23 or when context or permissions is null, without checking anything.
     * Otherwise it returns false at the first permission not granted. An empty array gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the query to the newest slot. A case-insensitive match is removed first and the query
     * is appended at the end. Example: with [a, b, c] stored, the query "B" removes b and gives
     * [a, c, B]. The array is written wrapped in an object under filesArr. Any JSON, IO or class
     * error is printed and nothing is saved.
     */
    private void saveSearchSuggestion(String query) {
        if (query == null || query.isEmpty()) return;
        try {
            JSONArray allSuggestions = CacheUtils.readCache("lclsugg");
            if (allSuggestions == null)
                allSuggestions = new JSONArray();
            // The loop stops at the first match, so only one earlier copy of the query is removed.
            for (int i = 0; i < allSuggestions.length(); i++) {
                if (query.equalsIgnoreCase(allSuggestions.getString(i))) {
                    allSuggestions = JsonArrayUtils.removeJsonItem(allSuggestions, i);
                    break;
                }
            }
            // The oldest entry at index 0 is dropped when 50 remain after de-duplication, so the
            // stored list holds at most 50 entries.
            if (allSuggestions.length() >= 50)
                allSuggestions = JsonArrayUtils.removeJsonItem(allSuggestions, 0);
            JSONObject mFinalDataObject = new JSONObject();
            // put appends at the end, so the newest query is last; findSuggestions walks the array
            // from the end for that reason.
            allSuggestions = allSuggestions.put(query);
            mFinalDataObject.put("filesArr", allSuggestions);
            CacheUtils.writeCache(mFinalDataObject.toString(), "lclsugg");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The selected tab gets the icon set for the current theme: 0 is red, 1 is rtf and 2 is bs.
     * Any other theme value leaves the selected tab's icon unchanged. Every other tab gets grey.
     * Indexing the arrays by i requires no more than three tabs.
     */
    private void updateTabIcons(int selected) {

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (selected == i) {
                switch (ThemeUtils.getCurrentTheme()) {
                    case 0:
                        tabLayout.getTabAt(i).setIcon(tabIconsRed[i]);
                        break;
                    case 1:
                        tabLayout.getTabAt(i).setIcon(tabIconsRtf[i]);
                        break;
                    case 2:
                        tabLayout.getTabAt(i).setIcon(tabIconsBs[i]);
                        break;
                }

            } else {
                tabLayout.getTabAt(i).setIcon(tabIconsGrey[i]);
            }
        }
    }

    /**
     * When protection is on, the overlay frame is shown and a new PasswordFragment is added to it
     * with this activity as its unlock listener. Otherwise the frame is hidden. It runs once, from
     * onCreate.
     */
    private void showPasswordLock() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_password_protect", false)) {
            passwordLockFragment = new PasswordFragment();
            passwordLockFragment.setUnlockListener(this);
            findViewById(R.id.frameHome).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().add(R.id.frameHome, passwordLockFragment).commit();
        } else {
            findViewById(R.id.frameHome).setVisibility(View.GONE);
        }

    }

    /**
     * Asks for the whole list at once if any permission is missing. Request code 1 is what
     * onRequestPermissionsResult matches. On API 23 and up, the dialog appears only when both
     * storage permissions are denied; otherwise the local file scan starts.
     */
    private void requestPermissions() {
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET", "android.permission.WAKE_LOCK", "android.permission.WAKE_LOCK",
                "android.permission.USE_FINGERPRINT"};
        if (!hasPermissions(this, permissions)) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, 1);
        }
        // The system prompt above does not block, so this check still sees the state from before
        // it. A grant made at the prompt starts the scan through onRequestPermissionsResult
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                    && android.support.v4.app.ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                ConfirmDialog permissionDialog = new ConfirmDialog(this, R.string.permission_needed, 4);
                permissionDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming calls this method again, which asks for permissions again and
                        // repeats the dialog while both storage permissions stay denied.
                        requestPermissions();
                    }

                    @Override
                    public void onDelete(int item) {

                    }

                    @Override
                    public void onRename(int item, String name) {

                    }
                });
                permissionDialog.show();
            } else {
                startFileScan();
            }
        } else {
            startFileScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage granted at the system prompt starts the scan, as a grant before launch does.
        if (requestCode == 1 && (android.support.v4.app.ActivityCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                || android.support.v4.app.ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
            startFileScan();
        }
    }

    /**
     * Called from ConnectionReceiver on each connectivity broadcast. Offline shows the banner.
     * Online hides it and refills the YouTube list with an empty query, or the live list with the
     * "new" page, when either is empty.
     */
    private void updateNetworkBanner() {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkConnected = false;

        // On API 22 and older, mobile and Wi-Fi are checked directly. Any state other than CONNECTED
        // counts as offline, and so does a type the device lacks (no mobile radio, say).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {// API 22 and older
            networkConnected = (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) || (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
        } else {// API 23 and up
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // From API 23 on, any active network counts as connected, whatever its state.
            networkConnected = connectivityManager.getActiveNetworkInfo() != null;
        }
        if (networkConnected) {
            findViewById(R.id.llMainTopSnakbar).setVisibility(View.GONE);
            if (youtubeListFragment != null && youtubeListFragment.shouldShowEmpty()) {
                youtubeListFragment.setSearchQuery("");
            }
            if (liveLeakListFragment != null && liveLeakListFragment.isListEmpty()) {
                liveLeakListFragment.loadPage("new", false);
            }


        } else {
            findViewById(R.id.llMainTopSnakbar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Landscape adds the window fullscreen flag and switches the panel to full screen; any other
     * orientation clears both. It reads the stored configuration, which onConfigurationChanged
     * keeps current.
     */
    private void applyOrientationFullscreen() {
        if (configuration == null)
            configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dragPanel.fullScreen(true);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dragPanel.fullScreen(false);
        }
    }

    /**
     * The 270 dp top height is turned into pixels for the screen density; at density 3.0 that is
     * 810 px. The panel gets the activity's fragment manager so it can host the player and detail
     * fragments.
     */
    private void setupDraggablePanel() {
        dragPanel = (DraggablePanel) findViewById(R.id.dragPanel);

        int topViewHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 270, getResources().getDisplayMetrics());

        dragPanel.setTopViewHeight(topViewHeight);
        dragPanel.setFragmentManager(fragmentManager);

        // Maximize and minimize are passed to the local player if it is added, else to the YouTube
        // player; the web player gets neither. Closing to either side clears the live pair and
        // locks portrait.
        dragPanel.setDraggableListener(new com.github.pedrovgs.DraggableListener() {
            @Override
            public void onMaximized() {
                if (localTopFragment != null && localTopFragment.isAdded()) {
                    localTopFragment.setMinimized(false);
                } else if (youtubeTopFragment != null && youtubeTopFragment.isAdded()) {
                    youtubeTopFragment.setMinimized(false);
                }

            }

            @Override
            public void onMinimized() {

                if (localTopFragment != null && localTopFragment.isAdded()) {
                    localTopFragment.setMinimized(true);
                } else if (youtubeTopFragment != null && youtubeTopFragment.isAdded()) {
                    youtubeTopFragment.setMinimized(true);
                }


            }

            @Override
            public void onClosedToLeft() {
                // Nulling the fields here is what makes the next selection handler build new
                // fragments, since the handlers only build when the field is null.
                clearPlayerFragments();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }

            @Override
            public void onClosedToRight() {
                clearPlayerFragments();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

    }

    /**
     * Works through an else-if chain, so only the first pair whose top fragment is added is
     * cleared. The local player is released before its reference is dropped, and the web player's
     * page is cleared. The panel keeps the old fragments until a handler replaces them.
     */
    private void clearPlayerFragments() {

        if (localTopFragment != null && localTopFragment.isAdded()) {
            localTopFragment.releasePlayer();
            localTopFragment = null;
            localBottomFragment = null;
        } else if (youtubeTopFragment != null && youtubeTopFragment.isAdded()) {
            youtubeTopFragment = null;
            youtubeBottomFragment = null;
        } else if (liveLeakTopFragment != null && liveLeakTopFragment.isAdded()) {
            liveLeakTopFragment.clearPage();
            liveLeakTopFragment = null;
            liveLeakBottomFragment = null;

        }
    }

    /**
     * Starts the FilesScannerLocal service with an ACTION_SYNC intent. It can run both at launch
     * and after a grant at the permission prompt.
     */
    private void startFileScan() {
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, FilesScannerLocal.class);
        startService(intent);
    }

    /**
     * Removes the lock fragment and hides its frame. The null check covers a call made when no
     * lock was shown.
     */
    @Override
    public void onUnlocked() {
        if (passwordLockFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(passwordLockFragment).commit();
            findViewById(R.id.frameHome).setVisibility(View.GONE);
        }
    }

    /**
     * Holds the fragments and titles as parallel lists, so one position indexes both. Fragments
     * are added once in setupViewPager and never removed.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * A null title is stored when tab text is off, which keeps the two lists the same length.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);

        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Returning null leaves the tab with its icon only, no label.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return showTabText ? titles.get(position) : null;
        }


    }

    /**
     * Walks the cached queries from newest to oldest and keeps each one containing the query,
     * ignoring case. An empty query matches all, so it gives the newest five. Example: with
     * [alpha, beta, alps] stored and query "AL", the result is alps, then alpha. It returns the
     * shared searchSuggestions list.
     */
    public List<SearchItem> findSuggestions(String query) {
        try {
            searchSuggestions.clear();
            JSONArray allSuggestions = CacheUtils.readCache("lclsugg");
            if (allSuggestions != null) {
                int size = allSuggestions.length();
                for (int i = size - 1; i >= 0; i--) {
                    if (allSuggestions.getString(i).toLowerCase().contains(query.toLowerCase())) {
                        searchSuggestions.add(new SearchItem(allSuggestions.getString(i), allSuggestions.getString(i)));
                        // The walk ends at the fifth match, so the newest five matches are given.
                        if (searchSuggestions.size() >= 5) {
                            break;
                        }
                    }

                }
                return searchSuggestions;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Reached when no cache exists or when any exception is caught, so callers can receive
        // null.
        return null;
    }

    /**
     * The pre-API 24 path, which sets the configuration's locale field directly.
     */
    public void setAppLocale(Configuration config, Locale target) {
        config.locale = target;
    }

    /**
     * Handles a pick from the live list. The web player and the detail fragment share one bundle,
     * so both read the same item. The panel's existing fragments are replaced if present,
     * otherwise set. The panel is initialized once and then maximized, and fullscreen follows the
     * current orientation.
     */
    @Override
    public void onItemSelected(MediaItem item) {
        clearPlayerFragments();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        // This only builds when the field is null, which clearPlayerFragments ensures for a pair
        // that was added.
        if (liveLeakTopFragment == null) {
            liveLeakTopFragment = new WebPlayerFragment();
            liveLeakTopFragment.setArguments(bundle);
            if (dragPanel.hasTopFragment()) {
                dragPanel.replaceTopFragment(liveLeakTopFragment);
            } else {
                dragPanel.setTopFragment(liveLeakTopFragment);
            }

        }
        if (liveLeakBottomFragment == null) {
            liveLeakBottomFragment = new VideoDetailFragment();
            liveLeakBottomFragment.setArguments(bundle);
            if (dragPanel.hasBottomFragment()) {
                dragPanel.replaceBottomFragment(liveLeakBottomFragment);
            } else {
                dragPanel.setBottomFragment(liveLeakBottomFragment);
            }

        }
        if (!dragPanel.isInitialized()) {
            dragPanel.initializeView();
        }
        // Resize is switched on, and the panel maximized, on every pick, even when the panel was
        // already initialized.
        dragPanel.setTopFragmentResize(true);
        dragPanel.maximize();
        applyOrientationFullscreen();

        logAnalyticsEvent("THUMBNAIL_CLICKED", "PLAY_LIVELEAK_VIDEO");
    }

    @Override
    public void onVideoChosen(VideoFile item) {
        // Pushed before the old pair is cleared, so every local pick is recorded even if the panel
        // is already showing it.
        itemStack.push(item);
        clearPlayerFragments();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        if (localTopFragment == null) {
            localTopFragment = new LocalPlayerFragment();
            localTopFragment.setArguments(bundle);
            if (dragPanel.hasTopFragment()) {
                dragPanel.replaceTopFragment(localTopFragment);
            } else {
                dragPanel.setTopFragment(localTopFragment);
            }

        }
        if (localBottomFragment == null) {
            localBottomFragment = new LocalDetailFragment();
            localBottomFragment.setArguments(bundle);
            if (dragPanel.hasBottomFragment()) {
                dragPanel.replaceBottomFragment(localBottomFragment);
            } else {
                dragPanel.setBottomFragment(localBottomFragment);
            }

        }
        if (!dragPanel.isInitialized()) {
            dragPanel.initializeView();
        }
        dragPanel.setTopFragmentResize(true);
        dragPanel.maximize();
        applyOrientationFullscreen();
        logAnalyticsEvent("THUMBNAIL_CLICKED", "PLAY_LOCAL_VIDEO");

    }

    /**
     * Same flow as the live handler, but with the YouTube player and detail pair and a
     * HistoryEntry under the "item" key.
     */
    @Override
    public void onItemSelected(HistoryEntry item) {
        clearPlayerFragments();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        if (youtubeTopFragment == null) {
            youtubeTopFragment = new YouTubePlayerFragment();
            youtubeTopFragment.setArguments(bundle);
            if (dragPanel.hasTopFragment()) {
                dragPanel.replaceTopFragment(youtubeTopFragment);
            } else {
                dragPanel.setTopFragment(youtubeTopFragment);
            }

        }
        if (youtubeBottomFragment == null) {
            youtubeBottomFragment = new YoutubeDetailFragment();
            youtubeBottomFragment.setArguments(bundle);
            if (dragPanel.hasBottomFragment()) {
                dragPanel.replaceBottomFragment(youtubeBottomFragment);
            } else {
                dragPanel.setBottomFragment(youtubeBottomFragment);
            }

        }
        if (!dragPanel.isInitialized()) {
            dragPanel.initializeView();
        }
        dragPanel.setTopFragmentResize(true);
        dragPanel.maximize();
        applyOrientationFullscreen();

        logAnalyticsEvent("THUMBNAIL_CLICKED", "PLAY_YOUTUBE_VIDEO");
    }

    /**
     * Used from API 24 on through applyLanguage; setLocale replaces the deprecated field write in
     * setAppLocale.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void setAppLocaleApi24(Configuration config, Locale target) {
        config.setLocale(target);
    }

    /**
     * Reads the language code from default_language, using "en" when the preference is unset, and
     * applies it to the base context's resources. Any failure is shown as a short toast instead of
     * being thrown.
     */
    public void applyLanguage() {
        try {
            if (preferences == null)
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored string is passed to the Locale constructor as the language part only,
            // with no country.
            Locale locale = new Locale(preferences.getString("default_language", "en"));
            Resources mResources = getResources();
            mResources.getDisplayMetrics();
            Configuration config = mResources.getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setAppLocaleApi24(config, locale);
            } else {
                setAppLocale(config, locale);
            }

            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());

        } catch (Exception e) {
            Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a successful result for the voice request code fills the search field with the
     * recognized phrases; every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == voiceRequestCode && resultCode == RESULT_OK) {
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchView.populateEditText(textMatchList);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set for 2000 ms after a back press that had nothing else to close, and by the catch block in
     * onBackPressed.
     */
    boolean backPressedOnce = false;

    /**
     * Handles back in priority order: clear the local list selection, leave the detail fragment's
     * selection mode, then shrink the panel, and only then the double-press exit. While
     * backPressedOnce is set, the panel branch is skipped, so a quick second press exits even with
     * the panel open.
     */
    @Override
    public void onBackPressed() {
        try {
            if (localListFragment.isSelectionMode()) {
                localListFragment.clearSelection();
            } else if (localBottomFragment != null && localBottomFragment.isSelectionMode()) {
                localBottomFragment.exitSelectionMode();
            } else if (!backPressedOnce && dragPanel != null && dragPanel.isShown() && !dragPanel.isClosed()) {
                if (!dragPanel.isFullScreen()) {
                    if (dragPanel.isMaximized()) {
                        dragPanel.minimize();
                    } else {
                        dragPanel.closeToLeft();
                    }
                } else {
                    // In fullscreen, forcing portrait ends landscape playback; after 10000 ms the
                    // sensor controls orientation again so the user can rotate back.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 10000);
                }
            } else {
                // A second back press within two seconds closes the app
                if (backPressedOnce) {
                    super.onBackPressed();
                } else {
                    backPressedOnce = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 2000);
                }
            }
        } catch (Exception e) {
            // Any exception sets the flag and shows a toast asking the user to close the app from
            // the toolbar menu.
            backPressedOnce = true;
            Toast.makeText(HomeActivity.this, "Please close via toolbar menu", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Keeps the new configuration so applyOrientationFullscreen reads the current orientation
     * rather than the one cached at its first call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configuration = newConfig;
        applyOrientationFullscreen();
    }

    /**
     * The steps run in order: theme before super.onCreate, then layout and views, language,
     * password lock, search, tabs and panel, list fragments, pager, permissions, analytics and
     * ads. The list fragments must exist before setupViewPager adds them, and the panel before any
     * selection handler runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        showTabText = preferences.getBoolean("pref_tab_text", true);
        // pref_appearance is stored as a string, so a non-numeric value throws
        // NumberFormatException here.
        ThemeUtils.setAndApplyTheme(this, Integer.parseInt(preferences.getString("pref_appearance", "0")));
        // The theme is set before super.onCreate so that views inflated afterwards use it.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_action_name);

        fragmentManager = getSupportFragmentManager();
        searchView = (PersistentSearchView) findViewById(R.id.search_view);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        analytics = FirebaseAnalytics.getInstance(this);

        this.applyLanguage();

        // Runs after setContentView because it looks up the overlay frame.
        showPasswordLock();

        VoiceRecognitionDelegate persistentSearchVoice = new org.cryse.widget.persistentsearch.DefaultVoiceRecognizerDelegate(this, voiceRequestCode);
        if (persistentSearchVoice.isVoiceRecognitionAvailable()) {
            searchView.setVoiceRecognitionDelegate(persistentSearchVoice);

        }
        searchView.setSearchListener(new PersistentSearchView.SearchListener() {
            @Override
            public boolean onSuggestion(SearchItem searchItem) {
                return true;
            }

            @Override
            public void onSearchEditOpened() {

            }

            @Override
            public boolean onSearchEditBackPressed() {
                if (searchView.isEditing()) {
                    searchView.closeSearch();
                    return true;
                }
                return false;
            }

            @Override
            public void onSearchEditClosed() {

            }

            @Override
            public void onSearchCleared() {
                findSuggestions("");
            }

            @Override
            public void onSearchTermChanged(String query) {

            }

            // Sends the query to the fragment of the current page (local search, YouTube query or
            // live page) and then saves it as a suggestion, whichever page received it.
            @Override
            public void onSearch(String query) {
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        localListFragment.search(null, query);
                        break;
                    case 1:
                        youtubeListFragment.setSearchQuery(query);
                        break;
                    case 2:
                        liveLeakListFragment.loadPage(query, false);
                        break;
                }
                saveSearchSuggestion(query);
            }
        });
        // Every page uses the same saved suggestion list. searchLimit is ignored because
        // findSuggestions caps its result at five, and a page index above 2 gives null.
        SearchSuggestionsBuilder persistentSearchSuggestions = new SearchSuggestionsBuilder() {
            @Override
            public Collection<SearchItem> buildSearchSuggestion(int searchLimit, String query) {
                List<SearchItem> list = null;
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        list = findSuggestions(query);
                        break;
                    case 1:
                        list = findSuggestions(query);
                        break;
                    case 2:
                        list = findSuggestions(query);
                        break;
                }
                return list;
            }

            @Override
            public Collection<SearchItem> buildEmptySearchSuggestion(int searchLimit) {
                return findSuggestions("");
            }
        };
        searchView.setSuggestionBuilder(persistentSearchSuggestions);
        tabLayout.setupWithViewPager(viewPager);
        // With three pages, a limit of 2 keeps all of them alive, so switching tabs does not
        // destroy a list fragment's state.
        viewPager.setOffscreenPageLimit(2);
        setupDraggablePanel();
        // Created here, before setupViewPager, which adds these instances to the adapter; onSearch
        // and the other handlers use the same references.
        localListFragment = new LocalFragment();
        youtubeListFragment = new YoutubeFragment();
        liveLeakListFragment = new LiveFragment();
        setupViewPager(viewPager);

        // Repaints the tab icons on each page change, after setupViewPager has set the starting
        // tab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabIcons(position);
            }
        });

        findViewById(R.id.tvMainTopSnakbar).setSelected(true);
        // Runs after the UI is built, since it may show a dialog or start the file scan.
        requestPermissions();

        logAnalyticsEvent("APP_EVENT", "APP_OPENED");
        // Initializes the ad SDK with the app id from string resources.
        MobileAds.initialize(this, getString(R.string.add_app_id));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);
        return true;
    }

    /**
     * Unregisters the receiver if it is still registered. The null check skips this when onPause
     * or onStop already did it. The closing event is logged after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
            networkReceiver = null;
        }

        super.onDestroy();
        logAnalyticsEvent("APP_EVENT", "APP_CLOSED");
    }

    /**
     * Settings, share, about and exit return true. Search, browser, category and rate break out of
     * the switch and return false after handling the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.action_search:
                searchView.openSearch();
                logAnalyticsEvent("TOOLBAR_ITEM", "SEARCH_VIEW_OPENED");

                break;
            case R.id.action_browser:
                startActivity(new Intent(this, DefaultBrowserActivity.class));
                logAnalyticsEvent("TOOLBAR_ITEM", "BROWSER_OPENED");
                break;

            // Toggles the drawer of the list fragment on the current page and logs whether a
            // fragment was there to open.
            case R.id.action_category: {
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        if (localListFragment != null) {
                            localListFragment.toggleDrawer();
                            logAnalyticsEvent("TOOLBAR_ITEM", "LOCAL_CATEGORY_OPENED");
                        } else {
                            logAnalyticsEvent("TOOLBAR_ITEM", "LOCAL_CATEGORY_NOT_OPENED");
                        }
                        break;
                    case 1:
                        if (youtubeListFragment != null) {
                            youtubeListFragment.toggleDrawer();
                            logAnalyticsEvent("TOOLBAR_ITEM", "YOUTUBE_CATEGORY_OPENED");
                        } else {
                            logAnalyticsEvent("TOOLBAR_ITEM", "YOUTUBE_CATEGORY_NOT_OPENED");
                        }
                        break;
                    case 2:
                        if (liveLeakListFragment != null) {
                            liveLeakListFragment.toggleDrawer();
                            logAnalyticsEvent("TOOLBAR_ITEM", "LIVELEAK_CATEGORY_OPENED");
                        } else {
                            logAnalyticsEvent("TOOLBAR_ITEM", "LIVELEAK_CATEGORY_NOT_OPENED");
                        }
                        break;
                }
                break;
            }
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                logAnalyticsEvent("TOOLBAR_ITEM", "SETTINGS_OPENED");
                return true;
            case R.id.share:
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Duki Player - A New way of watching videos");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.alvetix.dukiplayer&hl=en");
                startActivity(Intent.createChooser(shareIntent, "Share With"));
                return true;
            // Opens the app's store page. If no installed app handles the store URI, the
            // ActivityNotFoundException is shown as a toast.
            case R.id.rate_us:
                Uri uri = Uri.parse("market://details?id=com.alvetix.dukiplayer");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                logAnalyticsEvent("TOOLBAR_ITEM", "ABOUT_OPENED");
                return true;
            // The app finishes only when the dialog is confirmed; the delete and rename callbacks
            // do nothing here.
            case R.id.exit:
                ConfirmDialog confirmDialog = new ConfirmDialog(this, 3);
                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        logAnalyticsEvent("TOOLBAR_ITEM", "EXIT_APP_YES");
                        finish();
                    }

                    @Override
                    public void onDelete(int item) {

                    }

                    @Override
                    public void onRename(int item, String name) {

                    }
                });
                confirmDialog.show();
                return true;
        }
        return false;
    }

    /**
     * Unregisters the receiver and nulls the field, so onResume registers a new one and the later
     * onStop and onDestroy calls skip theirs.
     */
    @Override
    protected void onPause() {
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
            networkReceiver = null;
        }

        super.onPause();
    }

    /**
     * A new receiver is created after every pause because onPause nulls the field. It listens for
     * connectivity changes and for the app's own local USER_ACTION broadcast.
     */
    @Override
    protected void onResume() {
        if (networkReceiver == null) {
            networkReceiver = new ConnectionReceiver();
        }
        // Always true after the lines above, so registration is attempted on every resume; a
        // failure only shows a toast.
        if (networkReceiver != null) {

            IntentFilter intf = new IntentFilter();
            intf.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intf.addAction("com.alvetix.dukiplayer.local.USER_ACTION");
            try {
                registerReceiver(networkReceiver, intf);
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        if (networkReceiver != null) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
            networkReceiver = null;
        }
        super.onStop();
    }

    /**
     * An inner class, so it reads and updates the activity's fragments directly. It runs only
     * between onResume and the next onPause.
     */
    public class ConnectionReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                updateNetworkBanner();
            } else if (action.equals("com.alvetix.dukiplayer.local.USER_ACTION")) {
                // The null check skips the reload when no local list fragment exists yet.
                if (localListFragment != null) {
                    // Local media changed: drop the cached data and reload the local list
                    JsonArrayStore.cachedData = null;
                    localListFragment.search("-1", "");
                    localListFragment.loadFolders();
                    localListFragment.setLoadingVisible(false);
                }
            }

        }
    }

}
