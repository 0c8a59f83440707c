/*
 * Lists YouTube videos in a RecyclerView with swipe-to-refresh and a right-hand drawer of
 * categories. loadVideos runs YouTubeApi.searchVideos on a background thread with the current
 * category, query and static safe-mode flag. It posts the result through a Handler, which builds a
 * VideoListAdapter on the UI thread. The display-style preference switches between a two-column
 * card grid and a single column, and null entries span the whole row in the grid. safeMode is
 * seeded inverted in onCreateView, so the first onResume triggers the initial search. The instance
 * and its root view are retained across recreation. The YouTubeThumbnailLoader methods do nothing.
 */
package com.alvetix.dukiplayer.local;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.YouTubeApi;
import com.alvetix.dukiplayer.adapter.VideoListAdapter;
import com.alvetix.dukiplayer.model.HistoryEntry;
import com.alvetix.dukiplayer.dialog.SpacingItemDecoration;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.api.services.youtube.model.VideoCategory;

import java.io.IOException;
import java.util.List;

public class YoutubeFragment extends Fragment implements YouTubeThumbnailLoader {

	private OnFragmentInteractionListener listener;

	private static boolean safeMode;
	private RecyclerView recyclerView = null;
	private View rootView = null;

	private SwipeRefreshLayout swipeRefresh;

	private NavigationView navigationView = null;
	private DrawerLayout drawerLayout;

	private ImageView emptyView;
	private ImageView loadingView;

	/**
	 * A value of -1 means no style has been applied yet. A value of 0 gives two columns with card
	 * layouts, and 1 gives one column with list layouts. Any other value gives one column with
	 * card layouts.
	 */
	private int displayStyle = -1;

	int itemIndex = 0;

	private GridLayoutManager gridLayoutManager = null;
	private SpacingItemDecoration spacingDecoration = null;
	private List<HistoryEntry> videos = null;

	/**
	 * An empty id means no category filter. The "All" drawer entry sets it back to empty.
	 */
	String categoryId = "";
	String searchQuery = "";
	List<VideoCategory> categories = null;

	/**
	 * The id for the next drawer item during loadCategories. It is -1 until the "All" entry is
	 * added.
	 */
	int categoryIndex = 0;
	private VideoListAdapter adapter;

	private int dpToPx(int dp) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return Math.round(px);
	}

	private void setEmptyVisible(boolean show) {

		if (show) {

			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);

		} else {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Swapping the adapter out and back forces the RecyclerView to rebuild its view holders with
	 * the new item layout. The layout manager and the decoration get the same span count so that
	 * the spacing matches the columns.
	 */
	private void applyDisplayStyle() {
		if (adapter != null) {

			if (displayStyle == 1) // list
				adapter.setLayoutResId(R.layout.album_card_youtube_vrt);
			else {
				adapter.setLayoutResId(R.layout.album_card_youtube);
			}

			recyclerView.setAdapter(null);
			recyclerView.setAdapter(adapter);

		}
		if (displayStyle == 0) {
			gridLayoutManager.setSpanCount(2);
			spacingDecoration.setSpanCount(2);
		} else {
			gridLayoutManager.setSpanCount(1);
			spacingDecoration.setSpanCount(1);
		}
		if (adapter != null) {
			this.adapter.notifyDataSetChanged();
			recyclerView.invalidate();
		}

	}

	private void loadVideos() {

		// Must run after onCreateView, because the worker posts through the handler created there.
		swipeRefresh.setRefreshing(true);
		(new Thread() {
			@Override
			public void run() {

				// The videos field, which the span lookup reads, takes the result on the UI thread
				// together with the adapter that shows it.
				final List<HistoryEntry> result = YouTubeApi.searchVideos(getActivity(), categoryId, searchQuery, safeMode, "");
				handler.post(new Runnable() {
					@Override
					public void run() {
						videos = result;
						if (videos != null) {
							adapter = new VideoListAdapter(getActivity(), R.layout.album_card_youtube, videos, listener);
							recyclerView.setAdapter(adapter);
							// Resetting to -1 makes updateDisplayStyle apply the current style to
							// the new adapter even when the preference has not changed.
							displayStyle = -1;
							updateDisplayStyle();
							swipeRefresh.setRefreshing(false);
							setEmptyVisible(videos.size() > 0 ? false : true);
						} else {

							// A null result means the search failed. The list is hidden in favour
							// of the empty image.
							Toast.makeText(getActivity(), "Null Result!", Toast.LENGTH_SHORT).show();
							swipeRefresh.setRefreshing(false);
							setEmptyVisible(true);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Clears the drawer menu, then fetches categories on a worker thread. Each category posts one
	 * UI runnable, and the runnables run in order. With three categories, for example, the ids
	 * become All = -1, then 0, 1 and 2. An empty or failed fetch leaves the menu empty.
	 */
	public void loadCategories(Context context) {
		final Menu menu = navigationView.getMenu();
		menu.clear();
	
		(new Thread() {
			@Override
			public void run() {
				try {

					categories = YouTubeApi.fetchVideoCategories(getActivity());
					if (categories != null) {
						categoryIndex = -1;
						for (final VideoCategory category : categories) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// the "All" entry comes first so that every item id matches its category index
									if (categoryIndex == -1) {
										menu.add(Menu.NONE, categoryIndex, 0, "All").setCheckable(true);
										categoryIndex++;
									}
									MenuItem item = menu.add(Menu.NONE, categoryIndex, 0,
											category.getSnippet().getTitle());
									categoryIndex++;
									item.setCheckable(true);
								}
							});
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Reloads with the same query when the preference differs from the stored flag.
	 */
	private void checkSafeModeChange() {
		boolean sMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
		if (sMode != safeMode) {
			safeMode = sMode;
			setSearchQuery(searchQuery);
		}
	}

	public void setSearchQuery(String query) {
		searchQuery = query;
		loadVideos();
	}

	private Handler handler;

	public boolean shouldShowEmpty() {
		// True only while attached and with no adapter or an empty one.
		return (adapter == null || adapter.getItemCount() <= 0) && attached;
	}

	/**
	 * The drawer sits on the END edge. It opens when closed, and otherwise every drawer closes.
	 */
	public void toggleDrawer() {
		if (!drawerLayout.isDrawerOpen(Gravity.END))
			drawerLayout.openDrawer(Gravity.END); // Opening the Drawer
		else
			drawerLayout.closeDrawers();
	}

	/**
	 * Acts only once an adapter exists. It parses the style preference string as an int, and a
	 * non-numeric value throws NumberFormatException. The style is reapplied only on change or
	 * after a reset to -1.
	 */
	public void updateDisplayStyle() {
		if (adapter != null) {
			int layoutStyle = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
					"pref_display_style", getString(R.string.default_display_style)));
			if (displayStyle == -1 || displayStyle != layoutStyle) {
				displayStyle = layoutStyle;
				applyDisplayStyle();
			}
		}
	}

	boolean attached = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attached = true;
		if (context instanceof OnFragmentInteractionListener) {
			listener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Because the instance is retained, the root view is kept. The views are looked up and
		// rewired again on each call.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_home_youtube, container, false);
		}
		if (rootView != null) {
			swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
			emptyView = (ImageView) rootView.findViewById(R.id.imgEmpty);
			loadingView = (ImageView)rootView.findViewById(R.id.imgHBalls);
			recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
			navigationView = (NavigationView) rootView.findViewById(R.id.right_youtube_navigation);
			drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout_youtube);

			 gridLayoutManager = new GridLayoutManager(getActivity(), 2);
			 gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// In the two-column style a null entry takes both columns. Every other
					// position, and every position in other styles, takes one.
					if (videos != null && videos.get(position) == null && displayStyle == 0)
						return 2;
					return 1;
				}
			});

			recyclerView.setLayoutManager(gridLayoutManager);

			// The decoration starts at two columns to match the layout manager's initial span
			// count of 2. The spacing is 5dp, which is 10px at a density of 2.0. A kept root view
			// drops the decoration it was given before.
			if (spacingDecoration != null) recyclerView.removeItemDecoration(spacingDecoration);
			// Any decoration left from an earlier call was removed above, so only one is attached.
			spacingDecoration = new SpacingItemDecoration(2, dpToPx(5), true);
			recyclerView.addItemDecoration(spacingDecoration); 
			recyclerView.setItemAnimator(new DefaultItemAnimator());

			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					setSearchQuery(searchQuery);
				}
			});

			handler = new Handler();

			navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(MenuItem menuItem) {

					// Categories are null until the background fetch succeeds.
					if (categories == null) {
						Toast.makeText(getActivity(), "No Category List Found!", Toast.LENGTH_SHORT).show();
						return false;
					}

					if (menuItem.getItemId() == -1)
						categoryId = "";
					else
						categoryId = categories.get(menuItem.getItemId()).getId();

					setSearchQuery(searchQuery);

					if (drawerLayout.isDrawerOpen(Gravity.END))
						drawerLayout.closeDrawers();

					return true;
				}
			});

			loadCategories(getActivity());
			setRetainInstance(true);
			// The stored value is the inverse of the preference. The first onResume sees a
			// mismatch, and checkSafeModeChange then runs the initial search with the empty query.
			safeMode = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
		}

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the current preference, so onResume reloads only if it changes while paused.
		safeMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
	}

	@Override
	public void onResume() {
		// Applies any style change to the current adapter before a possible reload replaces it.
		updateDisplayStyle();
		checkSafeModeChange();
		super.onResume();
	}

	/**
	 * The YouTubeThumbnailLoader contract is met with no-ops. There is never a next or previous
	 * thumbnail.
	 */
	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public boolean hasPrevious() {
		return false;
	}

	@Override
	public void first() {

	}

	@Override
	public void next() {

	}

	@Override
	public void previous() {

	}

	@Override
	public void release() {
	}

	@Override
	public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener onThumbnailLoadedListener) {
	}

	@Override
	public void setPlaylist(String s) {
	}

	@Override
	public void setPlaylist(String s, int i) {
	}

	@Override
	public void setVideo(String s) {
	}

	/**
	 * The host activity must implement this, or onAttach throws. It is handed to each
	 * VideoListAdapter to report the selected entry.
	 */
	public interface OnFragmentInteractionListener {
		void onItemSelected(HistoryEntry video);
	}

}
