/*
 * Shows one video's details, a related-video list, an ad banner and an autoplay switch. When an
 * item argument is present, onViewCreated starts DetailsLoadTask, which fetches details in the
 * background into currentVideo, posts a search by the channel title, and fills the title, counts
 * and HTML description when done; without one it searches with an empty query. search stores the
 * query, and loadVideos fetches matching videos on a plain thread, then uses the handler to
 * install a new VideoListAdapter on the UI thread. The autoplay receiver is registered on resume
 * when the saved preference is on and unregistered on pause, and it asks the adapter to play its
 * first item. initViews must run before any load, since it creates the handler and finds the views
 * these paths touch.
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
import android.text.Spanned;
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.alvetix.dukiplayer.R;
import com.alvetix.dukiplayer.YouTubeApi;
import com.alvetix.dukiplayer.adapter.VideoListAdapter;
import com.alvetix.dukiplayer.model.VideoDetails;
import com.alvetix.dukiplayer.model.HistoryEntry;
import com.alvetix.dukiplayer.dialog.SpacingItemDecoration;
import com.alvetix.dukiplayer.util.NumberFormatter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Youtube videos fragment
 */
public class YoutubeDetailFragment extends Fragment {

    private RecyclerView recyclerView = null;

    private View rootView = null;

    private Switch autoplaySwitch = null;

    //a collection of videos
    private List<HistoryEntry> videos = null;

    /**
     * Search text for the next loadVideos call; changed only through search.
     */
    String query = "";

    /**
     * The host activity, required by onAttach and passed to each new adapter; cleared on detach.
     */
    private ItemSelectListener itemSelectListener;

    private TextView titleView = null;
    private TextView viewCountView = null;
    private TextView descriptionView = null;

    private ToggleButton likeButton = null;
    private ToggleButton dislikeButton = null;
    private Button shareButton = null;
    /**
     * Safe mode flag last used for loading; loadPreferences compares it with the stored preference
     * to decide whether to reload.
     */
    private boolean safeMode;
    private boolean autoplay;
    /**
     * Created in initViews on the UI thread so background work can post UI updates back through
     * it.
     */
    private Handler handler;
    /**
     * Replaced on every successful load; null until the first list arrives, which the autoplay
     * receiver checks.
     */
    private VideoListAdapter adapter;
    /**
     * Written by DetailsLoadTask on a background thread, then read for the related search and for
     * sharing; null while loading or when the fetch fails.
     */
    VideoDetails currentVideo;
    private ImageView loadingView = null;

    private ImageButton showDescriptionButton = null;
    private LinearLayout descriptionLayout = null;
    private AdView adView;

    public YoutubeDetailFragment() {
        //empty constructor
    }


    /**
     * Converts dp to whole pixels using the display density; for example 3 dp at density 2.0 gives
     * 6 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

    private void initViews() {
        handler = new Handler();
        //initialize our recycler view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        likeButton = (ToggleButton) rootView.findViewById(R.id.tbtnLike);
        dislikeButton = (ToggleButton) rootView.findViewById(R.id.tbtnDislike);
        titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        viewCountView = (TextView) rootView.findViewById(R.id.tvViewCount);
        loadingView = (ImageView) rootView.findViewById(R.id.imgHBalls);
        autoplaySwitch = (Switch) rootView.findViewById(R.id.swtchAutoplay);
        descriptionView = (TextView) rootView.findViewById(R.id.tvDescription);
        descriptionLayout = (LinearLayout) rootView.findViewById(R.id.llDescription);
        likeButton = (ToggleButton) rootView.findViewById(R.id.tbtnLike);
        shareButton = (Button) rootView.findViewById(R.id.btnShare);
        showDescriptionButton = (ImageButton) rootView.findViewById(R.id.imgBtnShowDescription);
        adView = (AdView) rootView.findViewById(R.id.adView);
        // The default true applies when no preference is saved.
        safeMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The banner is shown only once an ad loads and hidden when loading fails.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

        });
        adView.loadAd(adRequest);
        autoplaySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch state is saved first so loadPreferences restores it on the next
                // resume.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_autoplay", autoplaySwitch.isChecked()).apply();
                toggleAutoplayReceiver(autoplaySwitch.isChecked());
            }
        });
        // The arrow and the title both toggle the description panel, rotating the arrow forward
        // when opening and back when closing.
        showDescriptionButton.setOnClickListener(new View.OnClickListener() {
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
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //same as above ^^^
                if (descriptionLayout.getVisibility() == View.GONE) {
                    descriptionLayout.setVisibility(View.VISIBLE);
                    showDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_forward));
                } else {
                    descriptionLayout.setVisibility(View.GONE);
                    showDescriptionButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_backward));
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
                if (currentVideo != null) {
                    // The shared link is built from the video id; sharing does nothing until
                    // details have loaded.
                    shareVideo("Share via", "Click to watch " + currentVideo.getTitle(), "http://youtube.com/watch?v=" + currentVideo.getVideoId());
                }
            }
        });
        // A one-column grid makes a single vertical list with 3 dp spacing between cards.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(1, dpToPx(3), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The raw loading animation is shown through a Glide drawable target while lists load.
        com.bumptech.glide.request.target.GlideDrawableImageViewTarget target = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(loadingView);
        Glide.with(this).load(Integer.valueOf(R.raw.snake_loading1)).into(target);
    }

    //receiver for autoplay broadcasts
    AutoplayReceiver autoplayReceiver = null;

    /**
     * Plays the current list's first video when the AUTOPLAY action arrives, ignoring it while no
     * adapter exists.
     */
    public class AutoplayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.alvetix.dukiplayer.local.AUTOPLAY") && adapter!=null) {
                //play first item
                adapter.playFirstItem();
            }
        }
    }

    /**
     * true creates the receiver if needed and registers it for the AUTOPLAY action; false
     * unregisters it and drops the reference, so the next enable builds a new one. Registration
     * errors are printed rather than thrown.
     */
    private void toggleAutoplayReceiver(boolean aBoolean) {
        if (aBoolean) {
            if (autoplayReceiver == null) {
                autoplayReceiver = new AutoplayReceiver();
            }
            //register it
            if (autoplayReceiver != null) {
                IntentFilter autoplayFilter = new IntentFilter();
                autoplayFilter.addAction("com.alvetix.dukiplayer.local.AUTOPLAY");

                try {
                    getActivity().registerReceiver(autoplayReceiver, autoplayFilter);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            if (autoplayReceiver != null) {
                //unregister it
                try {
                    getActivity().unregisterReceiver(autoplayReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                autoplayReceiver = null;

            }
        }
    }

    //load videos in the background
    private void loadVideos() {
        // The loading image stays visible until the posted result arrives; a null result only
        // hides it, leaving the old list in place.
        loadingView.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread; the current video id, or an empty string before details
                // load, is passed along with the query and safe mode flag.
                videos = YouTubeApi.searchVideos(getActivity(), "", query, safeMode, currentVideo != null ? currentVideo.getVideoId() : "");
                // The adapter must be built and attached on the UI thread, hence the post through
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videos != null) {
                            adapter = new VideoListAdapter(getActivity(),
                                    R.layout.album_card_youtube_vrt, videos, itemSelectListener);
                            recyclerView.setAdapter(adapter);
                            loadingView.setVisibility(View.GONE);
                        }
                        else {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                });

            }
        }.start();

    }

    /**
     * Runs on every resume: restores the switch, re-registers the receiver when autoplay is on,
     * and reloads only when safe mode changed. Example: initViews read true, the user turns it off
     * in settings, and on return false differs from true, so safeMode becomes false and the list
     * reloads.
     */
    private void loadPreferences() {
        autoplay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_autoplay", false);
        boolean safe = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_safe_mode", true);

        autoplaySwitch.setChecked(autoplay);
        if (autoplay) toggleAutoplayReceiver(true);
        if (safe != safeMode) {
            safeMode = safe;
            loadVideos();

        }
    }

    public void search(String query) {
        this.query = query;
        //load videos
        loadVideos();
    }

    /**
     * Opens a chooser with the given title for a plain-text send whose body is the URL followed by
     * a credit line.
     */
    public void shareVideo(String title, String subject, String url) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The chosen app's activity is cleared from this task when the task is reset.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, url + " \n\nShared via Duki Player");

        getActivity().startActivity(Intent.createChooser(share, title));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ItemSelectListener; any other context fails at once with a
        // RuntimeException.
        if (context instanceof ItemSelectListener) {
            itemSelectListener = (ItemSelectListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //initialize our view here
        rootView = inflater.inflate(R.layout.frag_list_youtube, container, false);


        if (rootView != null) {
            initViews();
        }
        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        itemSelectListener = null;
    }

    @Override
    public void onPause() {
        // Unregisters before super so no autoplay broadcast is handled while paused.
        toggleAutoplayReceiver(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Preferences are reapplied on every resume, since settings may have changed while away.
        loadPreferences();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The argument bundle must exist; a missing item leads to a plain search instead of
        // details.
        HistoryEntry item = (HistoryEntry) getArguments().getSerializable("item");
        if (item != null) {
            // From Honeycomb on, the thread pool executor lets this task run beside other
            // AsyncTasks instead of waiting in the serial queue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new DetailsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
            } else {
                new DetailsLoadTask().execute(item);
            }
        }
        else {
            search("");
        }
    }


    class DetailsLoadTask extends AsyncTask<HistoryEntry, Void, VideoDetails> {

        // runs in the background: loads the video details, then has the UI thread load the related
        // videos (all videos when there are no details)
        protected VideoDetails loadDetails(HistoryEntry... params) {
            // params[0] is the item from onViewCreated; its URL identifies the video to fetch.
            currentVideo = YouTubeApi.fetchVideoDetails(getActivity(), params[0].getUrl());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Related videos are searched by the channel title, with the current video id
                    // added in loadVideos; a failed fetch searches with an empty query.
                    search(currentVideo != null ? currentVideo.getChannelTitle() : "");
                }
            });
            return currentVideo;
        }


        protected void showDetails(VideoDetails details) {
            // updating the UI with the loaded details
            super.onPostExecute(details);
            if (details != null) {
                titleView.setText(details.getTitle());
                viewCountView.setText(NumberFormatter.formatCount(details.getViewCount()));
                likeButton.setText(NumberFormatter.formatCount(details.getLikeCount()));
                dislikeButton.setText(NumberFormatter.formatCount(details.getDislikeCount()));
                Spanned spanned = null;
                // The single-argument fromHtml is used up to Android M; later versions take the
                // FROM_HTML_MODE_LEGACY flag.
                if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
                    spanned = Html.fromHtml(details.getDescription());
                }
                else {
                    spanned = Html.fromHtml(details.getDescription(), Html.FROM_HTML_MODE_LEGACY);
                }
                descriptionView.setText(spanned);
                // Makes links in the description clickable.
                descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            }
        }

        @Override
        protected VideoDetails doInBackground(HistoryEntry... historyEntries) {
            // doInBackground and onPostExecute only delegate, so the work lives in loadDetails and
            // showDetails.
            return loadDetails(historyEntries);
        }

        @Override
        protected void onPostExecute(VideoDetails details) {
            showDetails(details);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    //listener
    public interface ItemSelectListener {
        /**
         * Implemented by the host activity, as onAttach requires, and passed to the video list
         * adapter.
         */
        void onItemSelected(HistoryEntry item);
    }
}
