/*
 * Wraps the YouTube Data API for the player behind one static client, built on first use from a
 * root URL read from preferences. searchVideos asks for up to 32 matching video ids and hands
 * them, joined by commas, to fetchVideos. fetchVideos loads the title, thumbnail, duration and
 * channel of each video into HistoryEntry objects. fetchVideoDetails loads statistics and text for
 * one video, fetchVideoCategories lists categories for the SIM's country, and formatDuration turns
 * the API's ISO 8601 durations into clock text. The fetch methods other than fetchVideoCategories
 * catch failures of their requests and return null instead of throwing.
 */
package com.alvetix.dukiplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.alvetix.dukiplayer.model.VideoDetails;
import com.alvetix.dukiplayer.model.HistoryEntry;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Joiner;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YouTubeApi {
    /**
     * Built by initYouTube when a fetch method finds it null and reused afterwards, so the root
     * URL preference is read once per process.
     */
    private static YouTube youTube;

    // Turns an ISO 8601 duration such as "PT1H2M3S" into "1:02:03"
    public static String formatDuration(String duration) {
        // A null duration throws inside the try, is caught, and null is returned.
        try {
            // A single digit after a larger unit is padded to two.
            duration = duration.substring(2).replaceAll("([HM])(\\d)(?=[MS])", "$10$2");
            // Each unit letter is replaced by ":" when a smaller unit follows it, and by ":00"
            // for each missing smaller field, so the minutes and seconds fields are still shown.
            duration = duration.replaceAll("H", duration.contains("M") ? ":" : duration.contains("S") ? ":00:" : ":00:00");
            // For "PT1H5S" the padding gives "1H05S" and the H step gives "1:00:05S"; this step
            // changes nothing because no M remains, and the S step then gives "1:00:05".
            duration = duration.replaceAll("M", duration.contains("S") ? ":" : ":00");
            // Only a seconds-only value is three characters or fewer here: "45S" becomes "45 Sec",
            // while "3:05S" from "PT3M5S" just loses its S.
            duration = duration.replaceAll("S", duration.length() > 3 ? "" : " Sec");
            // A zero length, "PT0S", ends as "0 Sec" here and is shown as Live.
            if (duration.equalsIgnoreCase("0 Sec")) duration = "Live";
        } catch (Exception e) {
            // On any other failure the partly converted string is returned as it stands.
            e.printStackTrace();
        }

        return duration;
    }

    /**
     * Unlike the other fetch methods, this one lets an IOException from the request reach the
     * caller; it returns the category items, or null when no response comes back.
     */
    public static List fetchVideoCategories(Context context) throws IOException {
        if (youTube == null) {
            initYouTube(context);
        }
        HashMap params = new HashMap();

        params.put("part", "snippet");

        try {
            // The region is the SIM country upper-cased; if reading it throws, for example when
            // there is no telephony service, US is used instead.
            params.put("regionCode", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            params.put("regionCode", "US");
        }

        YouTube.VideoCategories.List videoCategories =
                youTube.videoCategories().
                        list(params.get("part").toString());
        videoCategories.setKey("YOUR_YOUTUBE_API_KEY");

        if (params.containsKey("regionCode") && params.get("regionCode") != "") {
            videoCategories.setRegionCode(params.get("regionCode").toString());
        }

        VideoCategoryListResponse categoryListResponse = videoCategories.execute();
        return categoryListResponse != null ? categoryListResponse.getItems() : null;
    }

    /**
     * A null listID asks for the most popular chart; otherwise listID is one video id or several
     * joined by commas, as searchVideos passes them.
     */
    public static List<HistoryEntry> fetchVideos(Context context, String listID) {
        List<HistoryEntry> extractedUrls = null;

        try {
            if (youTube == null) {
                initYouTube(context);
            }
            HashMap parameters = new HashMap();
            parameters.put("part", "id,snippet,contentDetails");

            if (listID != null) {
                parameters.put("id", listID);
            } else {
                parameters.put("chart", "mostPopular");
            }

            YouTube.Videos.List videosListByIdRequest =
                    youTube.videos().
                            list(parameters.get("part").toString());
            videosListByIdRequest.setKey("YOUR_YOUTUBE_API_KEY");

            if (parameters.containsKey("chart") && parameters.get("chart") != "") {
                videosListByIdRequest.setChart(parameters.get("chart").toString());
            }

            if (parameters.containsKey("id") && parameters.get("id") != "") {
                videosListByIdRequest.setId(parameters.get("id").toString());
            }

            if (parameters.containsKey("regionCode") && parameters.get("regionCode") != "") {
                videosListByIdRequest.setRegionCode(parameters.get("regionCode").toString());
            }

            if (parameters.containsKey("videoCategoryId") && parameters.get("videoCategoryId") != "") {
                videosListByIdRequest.setVideoCategoryId(parameters.get("videoCategoryId").toString());
            }
            // Limits the response to the fields the loop below reads.
            videosListByIdRequest.setFields("items(id,contentDetails/duration,snippet/categoryId,snippet/title,snippet/channelTitle,snippet/thumbnails/default/url)");

            VideoListResponse response = videosListByIdRequest.execute();
            List<Video> videoList = response.getItems();

            extractedUrls = new ArrayList<HistoryEntry>();

            int nos = 0;
            for (Video video : videoList) {
                HistoryEntry entry = new HistoryEntry();

                // A video is carried in a HistoryEntry: its url holds the video id, its date the
                // thumbnail url and its time the channel title.
                entry.setTitle(video.getSnippet().getTitle());
                entry.setDate(video.getSnippet().getThumbnails().getDefault().getUrl());
                entry.setDuration(YouTubeApi.formatDuration(video.getContentDetails().getDuration()));
                entry.setTime(video.getSnippet().getChannelTitle());
                entry.setUrl(video.getId());

                extractedUrls.add(entry);

                // A null entry follows every 16 videos
                nos++;
                // For 32 videos the list holds 34 items, with nulls at indices 16 and 33, so
                // callers must allow null elements.
                if (nos%16 == 0) {
                    extractedUrls.add(null);
                    nos = 0;
                }
            }
        } catch (Exception e) {
            System.out.println(e);
            // Any failure, such as a video without a default thumbnail, drops the partial list and
            // returns null.
            extractedUrls = null;
        }

        return extractedUrls;
    }

    /**
     * Searches for up to 32 videos and returns them through fetchVideos, so the result has the
     * same HistoryEntry layout with null separators; familyFriendly selects strict safe search.
     * Null is returned when the search gives no response or fails.
     */
    public static List<HistoryEntry> searchVideos(Context context, String category, String query, boolean familyFriendly, String relatedVideoId) {
        if (youTube == null) {
            initYouTube(context);
        }
        try {
            HashMap params = new HashMap();

            params.put("part", "id,snippet");
            params.put("maxResults", "32");
            params.put("q", query);
            params.put("videoCategoryId", category);
            params.put("type", "video");
            params.put("safeSearch", familyFriendly ? "strict" : "none");
            params.put("relatedVideoId", relatedVideoId);
            params.put("key", "YOUR_YOUTUBE_API_KEY");

            try {
                // Same SIM-country region with the US fallback as in fetchVideoCategories.
                params.put("regionCode", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase());
            } catch (Exception e) {
                e.printStackTrace();
                params.put("regionCode", "US");
            }

            YouTube.Search.List search = youTube.search().
                    list(params.get("part").toString());
            // Only the video ids are asked for here; fetchVideos loads the rest in a second
            // request.
            search.setFields("items(id/videoId)");

            // "32" is parsed to a long because the API takes maxResults as a number.
            if (params.containsKey("maxResults"))
                search.setMaxResults(Long.parseLong(params.get("maxResults").toString()));

            if (params.containsKey("q") && params.get("q") != "") {
                search.setQ(params.get("q").toString());
            }

            if (params.containsKey("type") && params.get("type") != "") {
                search.setType(params.get("type").toString());
            }

            if (params.containsKey("safeSearch") && params.get("safeSearch") != "") {
                search.setSafeSearch(params.get("safeSearch").toString());
            }

            if (params.containsKey("relatedVideoId") && params.get("relatedVideoId") != "") {
                search.setRelatedToVideoId(params.get("relatedVideoId").toString());
            }

            if (params.containsKey("videoCategoryId") && params.get("videoCategoryId") != "") {
                search.setVideoCategoryId(params.get("videoCategoryId").toString());
            }

            if (params.containsKey("key") && params.get("key") != "") {
                search.setKey(params.get("key").toString());
            }

            if (params.containsKey("regionCode") && params.get("regionCode") != "") {
                search.setRegionCode(params.get("regionCode").toString());
            }

            SearchListResponse searchResponse = search.execute();

            if (searchResponse != null) {
                List<SearchResult> searchResultList = searchResponse.getItems();
                List<String> videoIds = new ArrayList<String>();
                for (SearchResult searchResult : searchResultList) {
                    videoIds.add(searchResult.getId().getVideoId());
                }
                // For ids a, b and c this calls fetchVideos with "a,b,c"; its null on failure is
                // passed straight back.
                return fetchVideos(context, Joiner.on(',').join(videoIds));
            }
        } catch (GoogleJsonResponseException e) {
            // Caught ahead of IOException, its superclass, so service errors report the API's
            // error code and message.
            System.err.println(e + "============>=========>======>4 There was a service error: " + e.getDetails().getCode() + " : "
                    + e.getDetails().getMessage());
        } catch (IOException e) {
            System.err.println(e + "============>=========>======>5 There was an IO error: " + e.getCause() + " : " + e.getMessage());
        } catch (Throwable t) {
            // Any other failure is printed and falls through to the null return.
            t.printStackTrace();
        }
        return null;
    }

    /**
     * A null url asks for the chart rather than one video. Any failure is logged, shown as a toast
     * on the main thread and returns null, as does an answer with no video.
     */
    public static VideoDetails fetchVideoDetails(final Context context, String url) {
        VideoDetails details = null;

        try {
            if (youTube == null) {
                initYouTube(context);
            }
            HashMap parameters = new HashMap();
            parameters.put("part", "snippet,contentDetails,statistics");

            if (url != null) {
                parameters.put("id", url);
            } else {
                parameters.put("chart", "mostPopular");
            }

            YouTube.Videos.List videosListByIdRequest =
                    youTube.videos().
                            list(parameters.get("part").toString());
            videosListByIdRequest.setKey("YOUR_YOUTUBE_API_KEY");

            if (parameters.containsKey("chart") && parameters.get("chart") != "") {
                videosListByIdRequest.setChart(parameters.get("chart").toString());
            }

            if (parameters.containsKey("id") && parameters.get("id") != "") {
                videosListByIdRequest.setId(parameters.get("id").toString());
            }
            // Restricts the response to the listed fields; the loop reads the title, description,
            // publish time, channel, view, like and dislike counts and id from them.
            videosListByIdRequest.setFields("items(id,contentDetails/licensedContent,statistics/viewCount,statistics/likeCount,statistics/dislikeCount,statistics/favoriteCount,snippet/title,snippet/channelTitle,snippet/description,snippet/publishedAt,snippet/liveBroadcastContent)");

            VideoListResponse response = videosListByIdRequest.execute();
            List<Video> videoList = response.getItems();

            // With no items, details stays null and the loop below does not run.
            details = videoList.isEmpty() ? null : new VideoDetails();

            // Each video overwrites the same fields, so only the last one is kept.
            for (Video video : videoList) {
                details.setTitle(video.getSnippet().getTitle());
                details.setDescription(video.getSnippet().getDescription());
                // The publish time is stored as its millisecond count from the epoch, written as a
                // decimal string.
                details.setPublishDate(video.getSnippet().getPublishedAt().getValue() + "");
                details.setChannelTitle(video.getSnippet().getChannelTitle());
                details.setViewCount(video.getStatistics().getViewCount());
                details.setLikeCount(video.getStatistics().getLikeCount());
                details.setDislikeCount(video.getStatistics().getDislikeCount());
                details.setVideoId(video.getId());
            }
        } catch (final Exception e) {
            System.err.println(e + "");
            // The toast is posted to the main looper so it shows on the UI thread even when the
            // request ran on a worker thread; e is final so the Runnable can read it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, e + "", Toast.LENGTH_SHORT).show();
                }
            });
            details = null;
        }

        return details;
    }

    /**
     * Builds the shared client with the root URL from pref_youtube_url, falling back to the
     * library default. The request initializer does nothing, so each request carries only what its
     * caller sets, such as the key.
     */
    private static void initYouTube(Context context) {
        youTube = new YouTube.Builder(new NetHttpTransport(),
                new JacksonFactory(), new HttpRequestInitializer() {
            public void initialize(HttpRequest request) throws IOException {

            }
        }).setRootUrl(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_youtube_url", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName("Duki Player").build();
    }
}
