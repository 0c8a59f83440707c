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
    public static JSONArray cachedFeed = null;
    public static JSONArray cachedRank = null;
    public static JSONArray cachedTags = null;
}
