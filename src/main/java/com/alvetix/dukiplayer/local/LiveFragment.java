/*
 * Shows a pull-to-refresh grid of video items read from an RSS browse feed, with a right-side
 * drawer of sort filters and endless scrolling. loadPage builds the feed URL from the shared
 * filterQuery, safeMode, category and page fields, then starts a FeedLoadTask. That task parses
 * the XML on a background thread and hands the list to showResults on the UI thread, which either
 * replaces the adapter or appends to it. Display style and safe-mode preferences are read again in
 * onResume, and a safe-mode change reloads the first page. onCreateView must run before loadPage,
 * applyDisplayStyle or toggleDrawer, since they use the views and layout manager it sets up.
 */
package com.alvetix.dukiplayer.local;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.adapter.VideoAdapter;
import com.alvetix.dukiplayer.model.MediaItem;
import com.alvetix.dukiplayer.dialog.SpacingItemDecoration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LiveFragment extends android.support.v4.app.Fragment {

    /**
     * Hosting activity, set in onAttach and cleared in onDetach; it is passed to every
     * VideoAdapter this fragment builds.
     */
    private LiveItemListener listener;
    /**
     * Applied style: 0 gives two columns, 1 a single column of vertical cards, and any other value
     * a single column of the default card; -1 means not yet applied, so refreshDisplayStyle always
     * reapplies.
     */
    private int displayStyle = -1;
    private NavigationView navigationView = null;
    private View rootView = null;
    private RecyclerView recyclerView = null;
    private DrawerLayout drawerLayout;
    /**
     * Query prefix chosen in the drawer; it ends in '&' so the safe_mode parameter can follow
     * directly, and empty means no filter.
     */
    private String filterQuery = "";
    /**
     * Parallel to sortValues: a drawer menu item's id is its index into both arrays.
     */
    private String[] sortLabels = new String[]{"All (Recent)", "Popular  (Recent)", "Today's Top ", "Week's Top", "Month's Top", "All Times Top", "Upcoming"};
    private String[] sortValues = new String[]{"all", "popular", "day", "week", "month", "all_time", "upcoming"};
    private GridLayoutManager gridLayoutManager = null;
    private SpacingItemDecoration spacingDecoration = null;
    /**
     * Last search term passed to loadPage, reused for further pages and safe-mode reloads; drawer
     * selections clear it.
     */
    String category = "new";
    /**
     * Number of the last page requested; 0 means a more-page came back empty, and further paging
     * is refused until a fresh load resets it to 1.
     */
    int page = 1;
    boolean attached = false;
    /**
     * Count of kept items since the last null break, carried across appended pages so breaks stay
     * every 16 items through the whole list.
     */
    int itemsSinceBreak = 0;
    /**
     * Static, so its value is shared by every instance of this fragment.
     */
    private static boolean safeMode;

    private SwipeRefreshLayout swipeRefresh;
    private VideoAdapter adapter;
    private ImageView loadingImage, ballsImage;

    private Handler handler;


    public LiveFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
        // Throws if the context doesn't implement LiveItemListener, so listener is non-null from
        // here until onDetach.
        if (context instanceof LiveItemListener) {
            listener = (LiveItemListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Converts density-independent pixels to whole pixels with the display density, e.g. 5 dp at
     * density 2.0 gives 10 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

    /**
     * Needs gridLayoutManager and spacingDecoration from onCreateView. Changing only the span
     * count would leave already-bound rows in the old card layout, which is why the adapter is
     * detached and reattached.
     */
    private void applyDisplayStyle() {
        if (adapter != null) {
            if (displayStyle == 1)
                adapter.setLayoutResId(R.layout.album_card_live_vrt);
            else
                adapter.setLayoutResId(R.layout.album_card_live);
            recyclerView.setAdapter(null);// re-attach so items are bound with the new layout
            recyclerView.setAdapter(adapter);
        }

        // The decoration's span count is kept equal to the grid's, so spacing is computed for the
        // same number of columns.
        if (displayStyle == 0) {
            gridLayoutManager.setSpanCount(2);
            spacingDecoration.setSpanCount(2);
        } else {
            gridLayoutManager.setSpanCount(1);
            spacingDecoration.setSpanCount(1);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            recyclerView.invalidate();
        }
    }

    public void loadMenuItems() {
        // The menu is cleared at once, but entries are added later on the UI thread; each gets its
        // index as item id, which the drawer listener maps back to sortValues.
        final Menu menu = navigationView.getMenu();
        menu.clear();
        Thread th = new Thread() {
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < sortLabels.length; i++) {
                                menu.add(0, i, 0, sortLabels[i]);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        th.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root view is kept across calls because the instance is retained, so a second call
        // reuses it and only finds the views again and rewires the listeners.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.frag_home_live, container, false);
        if (rootView != null) {
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            loadingImage = (ImageView) rootView.findViewById(R.id.pbListLoader);
            ballsImage = (ImageView) rootView.findViewById(R.id.imgHBalls);
            drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout_live);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            navigationView = (NavigationView) rootView.findViewById(R.id.right_live_navigation);

            gridLayoutManager = new GridLayoutManager(getActivity(), 2);
            // Null entries in the list are section breaks; in two-column style they span both
            // columns to fill a row, otherwise every entry takes one span.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter != null && adapter.getItems().get(position) == null && displayStyle == 0)
                        return 2;
                    else
                        return 1;
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
            // a kept root view drops the decoration and scroll listener it was given before
            if (spacingDecoration != null) recyclerView.removeItemDecoration(spacingDecoration);
            recyclerView.clearOnScrollListeners();
            spacingDecoration = new SpacingItemDecoration(2, dpToPx(5), true);
            recyclerView.addItemDecoration(spacingDecoration);

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // a kept list is bound again with this activity's context and listener
            if (adapter != null) {
                adapter = new VideoAdapter(getActivity(), R.layout.album_card_live, adapter.getItems(), listener);
                recyclerView.setAdapter(adapter);
                // Forces refreshDisplayStyle to reapply the style to the new adapter.
                displayStyle = -1;
            }

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    // A pull-to-refresh loads the first page with an empty search term, keeping
                    // filterQuery.
                    loadPage("", false);
                }
            });

            final LinearLayoutManager linearManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView,
                               int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int firstVisibleItem = linearManager.findFirstVisibleItemPosition();
                    int totalItemCount = linearManager.getItemCount();
                    // Fires once the last item is on screen, e.g. first visible 10 plus 6 children
                    // reaches 16 items. loadingImage visibility doubles as the in-flight flag,
                    // since onPreExecute shows it and showResults hides it for appended pages.
                    if (firstVisibleItem + linearManager.getChildCount() >= totalItemCount) {
                        if (loadingImage.getVisibility() == View.GONE)// no page is loading
                            loadPage(category, true);
                    }
                }
            });

            navigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem menuItem) {

                            // Ids 0–1 map to a selection filter, 2–5 to a rank filter (e.g. id 3
                            // gives 'rank_by=week&') and 6 to the upcoming flag; any other id
                            // leaves filterQuery unchanged.
                            if(menuItem.getItemId()>=0&&menuItem.getItemId()<=1){
                                filterQuery = "selection="+sortValues[menuItem.getItemId()]+"&";
                            }else if(menuItem.getItemId()>=2&&menuItem.getItemId()<=5){
                                filterQuery = "rank_by="+sortValues[menuItem.getItemId()]+"&";
                            }else if(menuItem.getItemId()==6){
                                filterQuery = "upcoming=1&";
                            }
                            // The search term is dropped so the filtered list starts fresh from
                            // its first page.
                            category = "";
                            loadPage(category, false);
                            // close drawer when item is tapped
                            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                                drawerLayout.closeDrawers();
                            }
                            return true;
                        }
                    });

            handler = new Handler();
            com.bumptech.glide.request.target.GlideDrawableImageViewTarget loaderImageTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(ballsImage);
            com.bumptech.glide.request.target.GlideDrawableImageViewTarget imgLoader = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(loadingImage);
            // One animated raw resource is loaded into both loader images.
            DrawableTypeRequest<Integer> glideRequest = Glide.
                    with(this).
                    load(R.raw.hballs_three);
            glideRequest.into(loaderImageTarget);
            glideRequest.into(imgLoader);
            // Keeps this instance across configuration changes, which is what lets rootView,
            // adapter and its items survive.
            setRetainInstance(true);

            //read safe mode settings
            safeMode = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
        }

        loadMenuItems();

        return rootView;

    }

    private String feedBase() {
        // Base address of the feed, taken from preferences with a built-in default; it is read on
        // each request, so a change applies to the next load.
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_liveleak_url", "https://m.liveleak.com");
    }

    /**
     * Saves the raw term in category and URL-encodes only the copy used in the query. A more-page
     * increments page before use, so after a fresh load (page 1) the first scroll requests page=2.
     * A fresh load omits page and then sets it to 1. When page is 0, a more-page only shows a
     * toast.
     */
    public void loadPage(String cat, boolean loadMore) {

            System.out.println("<#---------------------------");
            category = cat;
            cat = android.net.Uri.encode(cat);
            if (page == 0 && loadMore) {
                Toast.makeText(getActivity(), "No More items", Toast.LENGTH_SHORT).show();
            } else {
                if (loadMore) {
                    // From Honeycomb on, tasks run on the thread pool rather than the default
                    // serial executor; earlier versions use execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        (new FeedLoadTask(loadMore)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{feedBase() + "/rss/browse?" + filterQuery + "safe_mode=" + (safeMode ? "on" : "off") + "&q=" + cat + "&page=" + (++page)});
                    } else {
                        (new FeedLoadTask(loadMore)).execute(new String[]{feedBase() + "/rss/browse?" + filterQuery + "safe_mode=" + (safeMode ? "on" : "off") + "&q=" + cat + "&page=" + (++page)});
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        (new FeedLoadTask(loadMore)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{feedBase() + "/rss/browse?" + filterQuery + "safe_mode=" + (safeMode ? "on" : "off") + "&q=" + cat});
                    } else {
                        (new FeedLoadTask(loadMore)).execute(new String[]{feedBase() + "/rss/browse?" + filterQuery + "safe_mode=" + (safeMode ? "on" : "off") + "&q=" + cat});
                    }
                    page = 1;
                }
            }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, so an adapter built while detached receives null.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDisplayStyle();
        refreshSafeMode();
        safeMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
    }

    public void toggleDrawer() {

        // Opens the end-side drawer if it is closed, otherwise closes every open drawer.
        if (!drawerLayout.isDrawerOpen(Gravity.END))
            drawerLayout.openDrawer(Gravity.END);
        else {
            drawerLayout.closeDrawers();
        }

    }

    public void refreshDisplayStyle() {
        if (adapter != null) {
            // The style is stored as a string preference and parsed, so a non-numeric value throws
            // NumberFormatException. Nothing happens before the first load has built an adapter.
            int style = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_display_style", getString(R.string.default_display_style)));
            if (displayStyle == -1 || displayStyle != style) {
                displayStyle = style;
                applyDisplayStyle();
            }
        }
    }

    public boolean isListEmpty() {
        // With no items the result is the attached flag, which onAttach sets and nothing here
        // clears.
        if (adapter != null && adapter.getItemCount() > 0)
            return false;
        else
            return attached;
    }

    public void refreshSafeMode() {
        boolean safeModeNew = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
        // Only a change triggers a reload of page one for the current category.
        if (safeModeNew != safeMode) {
            safeMode = safeModeNew;
            loadPage(category, false);
        }
    }

    /**
     * Raw-typed task: doInBackground receives the URL array and returns the parsed list, which
     * onPostExecute casts back and passes to showResults on the UI thread. Each instance serves
     * one request, and loadMore picks append or replace.
     */
    class FeedLoadTask extends AsyncTask {
        ArrayList<MediaItem> items = new ArrayList<>();
        boolean loadMore = false;

        public FeedLoadTask(boolean loadMore) {
            super();
            this.loadMore = loadMore;
        }

        /**
         * Streams the feed with a namespace-aware pull parser, so prefixed tags match by their
         * local name. Any exception ends parsing and returns the items gathered so far, possibly
         * none; the stream is closed either way.
         */
        protected ArrayList<MediaItem> parseFeed(String... urls) {
            System.out.println("<#---------------------------LiveBack");
            InputStream feedStream = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(feedStream = new URL(urls[0]).openStream(), null);
                int eventType = xpp.getEventType();
                String tag = "";
                String text = "";
                MediaItem feedItem = new MediaItem();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // This is null for text events, but only the start and end tag cases use it.
                    tag = xpp.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // A fresh item starts at each item tag; fields read outside one land
                            // on a throwaway item. Attribute values are read here, at the start
                            // tag, the only event where the pull parser gives them.
                            if (tag.equalsIgnoreCase("item")) {
                                feedItem = new MediaItem();
                            } else if (tag.equalsIgnoreCase("thumbnail")) {
                                feedItem.setThumbnailUrl(xpp.getAttributeValue(null, "url"));
                            } else if (tag.equalsIgnoreCase("player")) {
                                feedItem.setPlayerUrl(xpp.getAttributeValue(null, "url"));
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (tag.equalsIgnoreCase("item")) {
                                // Items without a player URL are dropped and don't count toward
                                // breaks.
                                if (feedItem.getPlayerUrl() != null) {
                                    items.add(feedItem);
                                    itemsSinceBreak++;
                                    // a null entry is inserted after every 16 items
                                    if (itemsSinceBreak % 16 == 0) {
                                        items.add(null);
                                        itemsSinceBreak = 0;
                                    }
                                }
                            } else if (tag.equalsIgnoreCase("title")) {
                                // End tags take the most recent text event, so an element with no
                                // text keeps the text of the element before it.
                                feedItem.setTitle(text);
                            } else if (tag.equalsIgnoreCase("description")) {
                                feedItem.setDescription(text);
                            } else if (tag.equalsIgnoreCase("link")) {
                            } else if (tag.equalsIgnoreCase("pubDate")) {
                                feedItem.setPublishDate(text);
                            } else if (tag.equalsIgnoreCase("creator")) {
                                feedItem.setCreator(text);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            text = xpp.getText();
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException e) {
                System.out.println(e);
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println(e);
                e.printStackTrace();
            } catch (Exception e) {
                System.out.println(e);
                e.printStackTrace();
            } finally {
                try {
                    if (feedStream != null)
                        feedStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return items;
        }

        protected void showResults(ArrayList<MediaItem> items) {
            // Only hands the list to the base class; the fragment's own state changes below.
            super.onPostExecute(items);
            if (loadMore) {
                // An empty appended page sets page to 0, which stops further paging.
                if (items.size() <= 0)
                    page = 0;
                if (adapter != null)
                    adapter.addItems(items);
                loadingImage.setVisibility(View.GONE);
            } else {
                // A fresh load replaces the adapter and resets the style marker, so the current
                // display style is applied to it.
                adapter = new VideoAdapter(getActivity(), R.layout.album_card_live, items, listener);
                recyclerView.setAdapter(adapter);
                displayStyle = -1;
                refreshDisplayStyle();
                swipeRefresh.setRefreshing(false);
                ballsImage.setVisibility(View.GONE);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return parseFeed((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResults((ArrayList<MediaItem>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("<#---------------------------LivePRE");
            // Fresh loads reset the break counter, so the first break comes after 16 items of the
            // new list.
            if (loadMore) {
                loadingImage.setVisibility(View.VISIBLE);
            } else {
                ballsImage.setVisibility(View.VISIBLE);
                itemsSinceBreak = 0;
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface LiveItemListener {
        void onItemSelected(MediaItem item);
    }

}
