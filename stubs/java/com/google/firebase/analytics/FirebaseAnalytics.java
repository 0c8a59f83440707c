// Stand-in for the analytics service's FirebaseAnalytics (com.google.firebase.analytics): one
// instance per process that keeps, in order, the events it was given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<Pair<String, Bundle>>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Kept here in memory; the real class uploads them.
     */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Pair<String, Bundle>(name, params == null ? null : new Bundle(params)));
    }

    // The events logged so far, oldest first, as (name, parameters) pairs.
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<Pair<String, Bundle>>(events);
    }
}
