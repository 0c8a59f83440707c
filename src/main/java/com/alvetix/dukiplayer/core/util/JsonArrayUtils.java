/*
 * Removes one element from a JSONArray: on KitKat and later in place, returning the same array,
 * and on earlier versions by copying the others into a new array, so callers must use the returned
 * array.
 */
package com.alvetix.dukiplayer.core.util;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayUtils {
    public static JSONArray removeJsonItem(JSONArray jArray, int index) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // An index with no element leaves the contents unchanged on both paths.
            jArray.remove(index);
        } else {
            // Without JSONArray.remove, copy every element except the one at index
            JSONArray newjsonArray = new JSONArray();
            for (int l = jArray.length(), i = 0; i < l; i++) {
                if (index != i) {
                    newjsonArray.put(jArray.get(i));
                }
            }
            return newjsonArray;
        }
        return jArray;
    }
}
