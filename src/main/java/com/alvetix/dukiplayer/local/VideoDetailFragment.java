/*
 * Shows one media item's title and HTML description in a view whose description collapses, along
 * with a share button, a banner ad and a one-column list of related items. The item comes from the
 * "item" argument. Its creator becomes the search query of an RSS feed. That feed is loaded on the
 * first onResume because the static safeMode flag starts inverted against the preference. Without
 * an item, a featured feed is loaded at once from onViewCreated. Each load runs a FeedLoadTask,
 * which parses the RSS off the UI thread into MediaItems and installs a new VideoAdapter. An
 * autoplay broadcast receiver is registered on resume and unregistered on pause. The broadcast
 * starts that adapter's first item.
 */
package com.alvetix.dukiplayer.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.adapter.VideoAdapter;
import com.alvetix.dukiplayer.model.MediaItem;
import com.alvetix.dukiplayer.dialog.SpacingItemDecoration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoDetailFragment extends Fragment {

	/**
	 * The host activity, set in onAttach and cleared in onDetach. It is passed into every
	 * VideoAdapter so that taps on related items reach the activity.
	 */
	private OnItemClickListener listener;

	private RecyclerView relatedRecycler = null;
	private View rootView = null; 

	MediaItem item = null;
	/**
	 * Counts the items kept since the last null entry was added. As an instance field, it carries
	 * its count from one feed load to the next in the same fragment.
	 */
	int itemsSinceAd = 0;

	String query;
	private Handler handler;
	/**
	 * Static, so every instance of this fragment shares it. It holds the safe-mode value that the
	 * feed URL uses, and onResume compares it against the preference.
	 */
	private static boolean safeMode;
	private ImageView loadingView;
	private AdView adView;

	private TextView titleView;
	private TextView viewCountView;
	private TextView descriptionView;
	private LinearLayout descriptionLayout;
	private ToggleButton likeButton;
	private ToggleButton dislikeButton;
	private Button shareButton;
	private ImageButton toggleDescriptionButton;

	/**
	 * Converts density-independent pixels to whole pixels by rounding. For example, 3dp at density
	 * 2.0 gives 6.0, which becomes 6.
	 */
	private int dpToPx(int dp) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return Math.round(px);
	}

	/**
	 * Reads every child view out of rootView, so it must run after inflation. It wires the
	 * listeners, starts the ad request and the loading animation, and seeds safeMode.
	 */
	private void initViews() {
		handler = new Handler();
		relatedRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		relatedRecycler.setNestedScrollingEnabled(false);
		likeButton = (ToggleButton) rootView.findViewById(R.id.tbtnLike);
		dislikeButton = (ToggleButton) rootView.findViewById(R.id.tbtnDislike);
		titleView = (TextView) rootView.findViewById(R.id.tvTitle);
		loadingView = (ImageView) rootView.findViewById(R.id.imgHBalls);
		viewCountView = (TextView) rootView.findViewById(R.id.tvViewCount);
		descriptionView = (TextView) rootView.findViewById(R.id.tvDescription);
		descriptionLayout = (LinearLayout) rootView.findViewById(R.id.llDescription);
		likeButton = (ToggleButton) rootView.findViewById(R.id.tbtnLike);
		shareButton = (Button) rootView.findViewById(R.id.btnShare);
		toggleDescriptionButton = (ImageButton) rootView.findViewById(R.id.imgBtnShowDescription);

		adView = (AdView) rootView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int error) {
				// A failed ad load hides the banner, so it takes no space. A later successful load
				// shows it again.
				super.onAdFailedToLoad(error);
				adView.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd(adRequest);
 
		toggleDescriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow button and the title both flip the description between GONE and
				// VISIBLE. Each rotates the arrow forward on open and backward on close.
				if (descriptionLayout.getVisibility() == View.GONE) {
					descriptionLayout.setVisibility(View.VISIBLE);
					toggleDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							R.anim.rotate_forward));
				} else {
					descriptionLayout.setVisibility(View.GONE);
					toggleDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							R.anim.rotate_backward));
				}
			}
		});
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (descriptionLayout.getVisibility() == View.GONE) {
					descriptionLayout.setVisibility(View.VISIBLE);
					toggleDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							R.anim.rotate_forward));
				} else {
					descriptionLayout.setVisibility(View.GONE);
					toggleDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(),
							R.anim.rotate_backward));
				}
			}
		});
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) {
					// For example, a player url ".../e/abc" is shared as ".../view?i=abc". A
					// missing player url shares just the empty string plus the tagline.
					shareVideo("Share via", item.getTitle(), item.getPlayerUrl() != null ? item.getPlayerUrl().replaceAll("/e/", "/view?i=") : "");
				}
			}
		});

		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);

		relatedRecycler.setLayoutManager(gridLayoutManager);
		// Spacing of 3dp around the single column, using the same span count of 1 as the layout
		// manager.
		relatedRecycler.addItemDecoration(new SpacingItemDecoration(1, dpToPx(3), true));
		relatedRecycler.setItemAnimator(new DefaultItemAnimator());

		GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(loadingView);
		Glide.with(this).load(Integer.valueOf(R.raw.snake_loading1)).into(imageViewTarget);
		
		// Stored inverted so that the first onResume always sees a mismatch with the preference and
		// loads an item's related feed.
		safeMode = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
	}

	private String feedBase() {
		// The host base URL comes from preferences and falls back to the built-in default. Both
		// feed URLs are built on it.
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_liveleak_url", "https://www.liveleak.com");
	}

	/**
	 * Stores the query for later reloads, then URL-encodes it as UTF-8. For example, query "a b"
	 * with safe mode on requests base + "/rss/browse?safe_mode=on&q=a+b". A null query is turned
	 * into the text "null" by String.valueOf. If encoding fails, the raw text is used instead.
	 */
	private void loadFeed(String query) {
		this.query = query;

		String encodedQuery = String.valueOf(query);
		try {
			encodedQuery = URLEncoder.encode(encodedQuery, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// From Honeycomb on, the task runs on the shared thread pool. Older versions fall back to
		// plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			(new FeedLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { feedBase() + "/rss/browse?safe_mode=" + (safeMode ? "on" : "off") + "&q=" + encodedQuery });
		} else
			new FeedLoadTask().execute(new String[] { feedBase() + "/rss/browse?safe_mode=" + (safeMode ? "on" : "off")
					+ "&q=" + encodedQuery });
	}

	/**
	 * Passing true creates the receiver if needed and registers it for the autoplay action.
	 * Passing false unregisters it and drops it, so the next register makes a fresh one.
	 * Registration errors are printed and otherwise ignored.
	 */
	private void registerAutoPlay(boolean register) {
		if (register) {
			if (receiver == null)
				receiver = new AutoPlayReceiver();
			if (receiver != null) {
				IntentFilter m = new IntentFilter();
				m.addAction("com.alvetix.dukiplayer.local.AUTOPLAY");

				try {
					getActivity().registerReceiver(receiver, m);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else if (receiver != null) {
			try {
				getActivity().unregisterReceiver(receiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			receiver = null;
		}
	}

	private void refreshOnResume() {
		registerAutoPlay(true);

		// The default of true must match the one used in initViews and onPause, or the comparison
		// would misfire.
		boolean check_sMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
		// Reloads only when the safe-mode preference changed while the fragment was paused, and
		// only an item's related feed: the featured feed shown without an item has no safe mode.
		if (check_sMode != safeMode) {
			safeMode = check_sMode;
			if (item != null)
				loadFeed(query);
		}
	}

	public void shareVideo(String title, String subject, String url) {
		// Sends plain text made of the url and a tagline, with the item title as subject. The
		// caller's title becomes the chooser heading.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT,url+" \n\nShared via  Duki Player");
		getActivity().startActivity(Intent.createChooser(intent, title));
	}
 
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host activity must implement OnItemClickListener. Any other host fails here with a
		// RuntimeException.
		if (context instanceof OnItemClickListener) {
			listener = (OnItemClickListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is inflated without attaching it to the container, because the fragment manager
		// adds it.
		rootView = inflater.inflate(R.layout.frag_list_live, container, false);
		
		if (rootView != null) {
			initViews();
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
		registerAutoPlay(false);
		// Stores the current preference so that onResume reloads only if safe mode was changed
		// while paused.
		safeMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
		super.onPause();
	}

	@Override
	public void onResume() {
		refreshOnResume();
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Requires arguments to be set. A missing or null "item" entry selects the featured-feed
		// branch below.
		MediaItem item = (MediaItem) getArguments().getSerializable("item"); 
		if (item != null) {
			this.item = item;
			// The creator becomes the related-feed query, which refreshOnResume loads through
			// loadFeed.
			this.query = item.getCreator();
			
			// The one-argument Html.fromHtml is used up to M. Later versions take the flags
			// overload with legacy mode.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {  
				titleView.setText(Html.fromHtml(item.getTitle()));
				descriptionView.setText(Html.fromHtml(item.getDescription()));
			} else { 
				titleView.setText(Html.fromHtml(item.getTitle(), Html.FROM_HTML_MODE_LEGACY));
				descriptionView.setText(Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY));
			}
			// Makes links inside the rendered description clickable.
			descriptionView.setMovementMethod(LinkMovementMethod.getInstance()); 
		} else {
			// The featured feed has no query or safe-mode parameter, and it is requested right
			// away rather than on resume.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				(new FeedLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { feedBase() + "/rss?featured=1" });
			} else
				new FeedLoadTask().execute(new String[] { feedBase() + "/rss?featured=1" });
		}
	}

	public interface OnItemClickListener {
		public void onItemSelected(MediaItem video);
	}

	/**
	 * Loads one feed. The constructor and onPreExecute run on the calling UI thread and show the
	 * loading animation. doInBackground fetches and parses. onPostExecute hands the list to a new
	 * adapter.
	 */
	class FeedLoadTask extends AsyncTask<String, Integer, ArrayList<MediaItem>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingView.setVisibility(View.VISIBLE);
		}

		public FeedLoadTask() {
			GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(loadingView);
			Glide.with(VideoDetailFragment.this).load(Integer.valueOf(R.raw.snake_loading1)).into(imageViewTarget);
		}

		@Override
		protected ArrayList<MediaItem> doInBackground(String... params) {
			return parseFeed(params);
		}

		/**
		 * Reads only params[0]. `text` holds the most recent TEXT event, so each END_TAG for
		 * title, description or creator takes the text just before it. Fields seen before the
		 * first item, such as the channel's own title, go into the initial MediaItem, which is
		 * never added. Items without a player url are dropped. On any exception the items parsed
		 * so far are returned, so the result is never null.
		 */
		protected ArrayList<MediaItem> parseFeed(String... params) {
			ArrayList<MediaItem> videos = new ArrayList<>();
			InputStream feedStream = null;

			try {
				XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
				pullParserFactory.setNamespaceAware(true);
				XmlPullParser parser = pullParserFactory.newPullParser();
				URL url = new URL(params[0]);
				feedStream = url.openStream();
				parser.setInput(feedStream, null);
				int eventType = parser.getEventType();
				MediaItem video = new MediaItem();
				String text = "";
				while (eventType != XmlPullParser.END_DOCUMENT) {
					// getName is null on TEXT events, but only the START_TAG and END_TAG branches
					// use `tag`.
					String tag = parser.getName();
					switch (eventType) {
					case XmlPullParser.START_TAG:
						// With namespace awareness on, getName returns the local name, so a
						// prefixed element such as "media:thumbnail" matches "thumbnail".
						if (tag.equalsIgnoreCase("item")) {
							video = new MediaItem();
						} else if (tag.equalsIgnoreCase("thumbnail")) {
							// The share button later reads the player url. Attribute values are
							// read at the start tag, the only event that gives them.
							video.setThumbnailUrl(parser.getAttributeValue(null, "url"));
						} else if (tag.equalsIgnoreCase("player")) {
							video.setPlayerUrl(parser.getAttributeValue(null, "url"));
						}
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tag.equalsIgnoreCase("item")) {
							if (video.getPlayerUrl() != null) {

								videos.add(video);

								// a null entry is inserted after every ten items
								itemsSinceAd++;
								// For example, starting from zero, 25 kept items yield nulls after
								// the 10th and the 20th, giving 27 entries.
								if (itemsSinceAd % 10 == 0) {
									videos.add(null);
									itemsSinceAd = 0;
								}
							}
						} else if (tag.equalsIgnoreCase("title")) {
							video.setTitle(text);
						} else if (tag.equalsIgnoreCase("description")) {
							video.setDescription(text);
						} else if (tag.equalsIgnoreCase("link")) {
						} else if (tag.equalsIgnoreCase("pubDate")) {
						} else if (tag.equalsIgnoreCase("creator")) {
							video.setCreator(text);
						}
						break;
					}
					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
			} finally {
				// The stream is closed in every case, including after a parse or network failure.
				try {
					if (feedStream != null)
						feedStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return videos;
		}

		/**
		 * Each load replaces the adapter with a new one. The AutoPlayReceiver reads that field, so
		 * autoplay always acts on the latest list. It also hides the loading animation.
		 */
		protected void onFeedLoaded(ArrayList<MediaItem> videos) {
			super.onPostExecute(videos); 
			adapter = new VideoAdapter(getActivity(), R.layout.album_card_live_vrt, videos, listener);
			relatedRecycler.setAdapter(adapter);
			loadingView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(ArrayList<MediaItem> videos) {
			onFeedLoaded(videos);
		}
	}

	private VideoAdapter adapter;

	/**
	 * Non-null only between registerAutoPlay(true) and registerAutoPlay(false).
	 */
	AutoPlayReceiver receiver = null;

	public class AutoPlayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing happens until a feed has loaded and an adapter exists.
			if (intent.getAction().equals("com.alvetix.dukiplayer.local.AUTOPLAY")) {
				if (adapter != null)
					adapter.playFirstItem();
			}
		}
	}
}
