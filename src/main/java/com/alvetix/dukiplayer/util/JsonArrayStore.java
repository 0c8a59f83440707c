package com.alvetix.dukiplayer.util;

import org.json.JSONArray;

/**
 * Static holder for cached JSON arrays.
 */

public class JsonArrayStore {
    /**
     * The three arrays start as null and are shared process-wide; readers must treat null as
     * nothing cached yet.
     */
    public static JSONArray cachedRecent = null;
    public static JSONArray cachedData = null;
    public static JSONArray cachedLiked = null;
}
