/*
 * Lists the browsing history stored in the cache with the newest entry first, and returns the URL
 * of a tapped entry to the caller as the activity result. onCreate binds the list view and calls
 * loadHistory, which rebuilds historyItems and installs a fresh HistoryAdapter over it. The click
 * listener and the adapter both read from that shared list by position. Clearing goes through a
 * confirmation dialog that overwrites the cache and then reloads the list.
 */
package com.alvetix.dukiplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebHistoryItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvetix.dukiplayer.dialog.ConfirmDialog;
import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.core.util.ThemeUtils;
import com.alvetix.dukiplayer.model.HistoryEntry;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserHistory extends AppCompatActivity {
    private ListView historyList = null;
    /**
     * Rebuilt by each loadHistory call; list positions index straight into it, so it must match
     * what the adapter shows.
     */
    private ArrayList<HistoryEntry> historyItems = null;

    /**
     * A JSON, IO or class error is printed and swallowed; if it happens partway through the loop,
     * the adapter is never set and the list keeps whatever it showed before.
     */
    private void loadHistory() {
        historyItems = new ArrayList<>();
        try {
            JSONArray history = CacheUtils.readCache("brsrhst");
            if (history != null) {
                // Walks the array from its end, so the entry stored last is shown at the top; with
                // three stored entries, index 2 becomes row 0.
                for (int i = history.length() - 1; i >= 0; i--) {
                    JSONObject obj = history.getJSONObject(i);
                    historyItems.add(new HistoryEntry(obj.get("page_title").toString(),
                            obj.get("page_url").toString(),
                            obj.get("visited_date").toString(),
                            obj.get("visited_time").toString()));
                }
            }

            HistoryAdapter adapter = new HistoryAdapter(this, R.layout.history_item, historyItems);
            historyList.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void closeHistory(View v) {
        finish();
    }

    public void deleteHistory(View v) {
        ConfirmDialog confirm = new ConfirmDialog(this, R.string.confirm_history_clean, 4);
        confirm.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                try {
                    // Writes an object holding an empty filesArr array as the new cache content,
                    // then reloads so the list and adapter show the cleared state before the toast
                    // appears.
                    JSONArray history = new JSONArray();
                    JSONObject obj = new JSONObject().put("filesArr", history);
                    CacheUtils.writeCache(obj.toString(), "brsrhst");
                    loadHistory();
                    Toast.makeText(BrowserHistory.this, R.string.history_cleared, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRename(int id, String name) {
                /* Ignored */
            }

            @Override
            public void onDelete(int id) {
                /* Ignored */
            }
        });
        confirm.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);

        // Fix the orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_browser_history);

        // Must be assigned before loadHistory, which sets the adapter on it.
        historyList = (ListView) findViewById(R.id.list_history);
        loadHistory();

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                Intent intent = new Intent();
                // historyItems is assigned at the start of loadHistory, so the URL is read by the
                // clicked position from the same list the adapter draws.
                if (historyItems != null) {
                    intent.putExtra("HISTORY_ITEM_SELECTED", historyItems.get(position).getUrl());
                }

                // Result code 200 carries the URL under HISTORY_ITEM_SELECTED; the intent is
                // returned even if no URL was added to it.
                setResult(200, intent);
                finish();
            }
        });
    }

    /**
     * Declared for WebHistoryItem but fed HistoryEntry objects. getView reads from items instead of
     * getItem, so the base element type is never cast.
     */
    class HistoryAdapter extends ArrayAdapter<WebHistoryItem> {
        int layoutResId;
        ArrayList<HistoryEntry> items;

        // The raw list type lets the history entries be handed to the adapter's base list
        HistoryAdapter(Context context, int layoutResourceId, ArrayList data) {
            super(context, layoutResourceId, data);
            layoutResId = layoutResourceId;
            items = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are refilled rather than inflated again; a new row is inflated only
            // when there is none to reuse, and all four fields are set either way so no stale text
            // remains.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
            }

            HistoryEntry item = items.get(position);

            TextView title = (TextView) row.findViewById(R.id.history_title);
            TextView url = (TextView) row.findViewById(R.id.history_url);
            TextView date = (TextView) row.findViewById(R.id.history_date);
            TextView time = (TextView) row.findViewById(R.id.history_time);

            title.setText(item.getTitle());
            url.setText(item.getUrl());
            date.setText(item.getDate());
            time.setText(item.getTime());

            return row;
        }
    }
}
