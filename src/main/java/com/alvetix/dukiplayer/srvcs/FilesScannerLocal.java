/*
 * A started service that scans storage for video files and caches the list as JSON. Each start
 * cancels any running ScanTask and begins a new one. onPreExecute, on the main thread, loads the
 * extension set and picks root folders from the stored storage type; doInBackground walks those
 * roots recursively and turns each matching file into a JSON object with a sequential videoId;
 * onPostExecute writes the list to the "data" cache and broadcasts, but only when it differs from
 * JsonArrayStore.cachedData. A separate thread then drops liked entries whose files are gone and
 * stops the service.
 */
package com.alvetix.dukiplayer.srvcs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.core.util.JsonArrayUtils;
import com.alvetix.dukiplayer.core.util.StorageUtils;
import com.alvetix.dukiplayer.util.JsonArrayStore;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesScannerLocal extends Service {

    /**
     * Made anew by each scan, so slot 1 is set only when storage type 3 asks for it; scanDirectory
     * skips null slots.
     */
    private static File rootDirs[] = new File[2];
    /**
     * Set on each start before the task is created, because onPreExecute and fileToJson use it.
     */
    private Context appContext = null;
    /**
     * Filled by onPreExecute on the main thread, then read by isVideoFile on the background
     * thread.
     */
    private static Set<String> extensions;
    /**
     * The task of the latest start. A cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so a replaced scan writes no cache and sends no broadcast.
     */
    private ScanTask scanTask = null;

    /* Check whether the filename ends with one of the video extensions */
    private static boolean isVideoFile(File file) {

        // Only regular files match. The name is lowercased, so "Clip.MP4" becomes "clip.mp4" and
        // matches ".mp4"; a stored extension with capitals can never match.
        if (file.isFile()) {
            String lcName = file.getName().toLowerCase();
            for (String ext : extensions)
                if (lcName.endsWith(ext)) return true;
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * With START_STICKY the system may recreate the service after killing it. The intent is
     * unused, so a restart with a null intent just scans again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = getApplicationContext();
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        scanTask = new ScanTask();
        // From Honeycomb on, the thread pool keeps this scan from queuing behind other AsyncTasks
        // on the serial executor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            scanTask.execute();
        }
        return START_STICKY;
    }

    public class ScanTask extends AsyncTask<Void, File, JSONArray> {
        /**
         * Starts at -1 so the first pre-increment gives videoId 0. Ids then run without gaps
         * across all roots of one scan.
         */
        int nextVideoId = -1;
        /**
         * Stays null until the first video is found, so a scan that finds none returns null.
         */
        private JSONArray scannedVideos = null;

        /* Scan through all files in a directory looking for video files */
        private void scanDirectory(File folder) {
            // A null folder is an unset root slot.
            if (folder != null && !isCancelled()) {
                // Each call lists its own folder, so a scan running beside this one cannot swap it.
                File[] listedFiles = folder.listFiles();

                // listFiles gives null for a folder that cannot be read, which is then skipped.
                if (listedFiles != null)
                    for (File file : listedFiles) {
                        if (file != null)
                            if (file.isDirectory()) {
                                scanDirectory(file);
                            } else {
                                if (isVideoFile(file)) {

                                    if (scannedVideos == null) scannedVideos = new JSONArray();
                                    try {
                                        // A JSONException skips only this file, and the scan goes
                                        // on.
                                        JSONObject jsonObject = CacheUtils.fileToJson(appContext, file);
                                        jsonObject.put("videoId", ++nextVideoId);
                                        scannedVideos.put(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Cancellation is checked after each file and before each folder, so
                                // a scan cancelled by a newer start stops traversing.
                                if (isCancelled()) break;
                            }
                    }
            }
        }

        @Override
        protected void onPreExecute() {
            Set<String> defaultExtensions = new HashSet<>();
            defaultExtensions.add(".mp4");
            defaultExtensions.add(".fmp4");
            defaultExtensions.add(".3gp");
            // The defaults apply only when the preference key is absent; a stored set replaces
            // them entirely.
            extensions = PreferenceManager.getDefaultSharedPreferences(appContext).getStringSet("pref_extensions", defaultExtensions);

            /* Initialise the list of video files */
            nextVideoId = -1;
            // Any storage type other than 0 to 3 leaves both slots null, so the scan finds
            // nothing.
            rootDirs = new File[2];
            String rootAddress;
            if (StorageUtils.getStorageType(appContext) == 0) {
                rootAddress = StorageUtils.getExternalStoragePath();
                rootDirs[0] = new File(rootAddress + "/");
            } else if (StorageUtils.getStorageType(appContext) == 1) {
                if (!StorageUtils.hasSecondaryFiles()) {
                    // With no secondary files, the stored type falls back to 0 for later scans.
                    StorageUtils.setStorageType(appContext, 0);
                }
                rootAddress = StorageUtils.getSecondaryStoragePath();
                rootDirs[0] = new File(rootAddress + "/");
            } else if (StorageUtils.getStorageType(appContext) == 2) {
                rootAddress = StorageUtils.getWhatsAppPath();
                rootDirs[0] = new File(rootAddress + "/");
            } else if (StorageUtils.getStorageType(appContext) == 3) {
                // Type 3 fills both slots, external first, so secondary files get the higher ids.
                rootAddress = StorageUtils.getExternalStoragePath();
                rootDirs[0] = new File(rootAddress + "/");

                rootAddress = StorageUtils.getSecondaryStoragePath();
                rootDirs[1] = new File(rootAddress + "/");
            }

            super.onPreExecute();
        }

        protected JSONArray scanRoots(Void... args) {

            if (rootDirs == null) {
                return null;
            }
            // Each root is scanned in slot order into the same result array and id counter.
            for (File rootDir : rootDirs) scanDirectory(rootDir);

            return scannedVideos;
        }

        @Override
        protected void onProgressUpdate(File... file) {
            addVideo(file);
        }

        protected void saveResults(JSONArray filesArr) {
            try {
                // The cache is written and the broadcast sent only when the result's JSON text
                // differs from that of JsonArrayStore.cachedData.
                if (JsonArrayStore.cachedData == null || !JsonArrayStore.cachedData.toString().equals(String.valueOf(filesArr))) {
                    // The list is wrapped under "filesArr", the same key pruneLikedVideos uses for
                    // the liked cache.
                    JSONObject jsonObject = new JSONObject().put("filesArr", filesArr);
                    CacheUtils.writeCache(jsonObject.toString(), "data");
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.alvetix.dukiplayer.local.USER_ACTION");
                    sendBroadcast(broadcastIntent);
                    super.onPostExecute(filesArr);
                }
            } catch (Exception e) {
                e.printStackTrace();
                super.onPostExecute(filesArr);
            } finally {
                // Runs whether the list changed, stayed the same or failed to save, so each
                // completed scan ends with the liked check and stopSelf.
                pruneLikedVideos();
            }

            super.onPostExecute(filesArr);
        }

        protected void addVideo(File... files) {
            super.onProgressUpdate(files);
            if (scannedVideos == null) scannedVideos = new JSONArray();
            try {
                JSONObject jsonObject = CacheUtils.fileToJson(appContext, files[0]);
                jsonObject.put("videoId", ++nextVideoId);
                scannedVideos.put(jsonObject);
            } catch (JSONException jex) {
                jex.printStackTrace();
            }
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            return scanRoots(voids);
        }

        @Override
        protected void onPostExecute(JSONArray filesArr) {
            saveResults(filesArr);
        }
    }

    private void pruneLikedVideos() {
        // Runs on its own thread and replaces JsonArrayStore.cachedLiked.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Read from the "liked" cache only when it is not already in memory. If it is
                    // still null, nothing is checked, but the service still stops.
                    if (JsonArrayStore.cachedLiked == null) JsonArrayStore.cachedLiked = CacheUtils.readCache("liked");
                    if (JsonArrayStore.cachedLiked != null) {
                        // With 5 entries and the one at index 1 gone, the loop checks 4, 3 and 2
                        // before it removes 1, so no checked entry shifts.
                        int likedCount = JsonArrayStore.cachedLiked.length();
                        // Walk backwards so removing an entry does not shift the ones still to be checked
                        for (int i = likedCount - 1; i >= 0; i--) {
                            JSONObject json = JsonArrayStore.cachedLiked.getJSONObject(i);
                            // An entry without "path" throws JSONException, which ends the pruning
                            // for all entries and leaves the cache file as it was.
                            String videoPath = json.getString("path");
                            if (!new File(videoPath).exists()) {
                                JsonArrayStore.cachedLiked = JsonArrayUtils.removeJsonItem(JsonArrayStore.cachedLiked, i);
                            }
                        }
                        // The file is rewritten only when at least one entry was removed.
                        if (likedCount != JsonArrayStore.cachedLiked.length()) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("filesArr", JsonArrayStore.cachedLiked);
                            CacheUtils.writeCache(jsonObject.toString(), "liked");
                            System.out.println("123Liked Video updating data...");
                        }
                        System.out.println("123Liked Video updating completed...");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println("123Liked Video Error3..." + e);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    System.out.println("123Stopping service...");
                    // In finally, so the service stops even when reading or parsing the liked
                    // cache fails.
                    stopSelf();
                    System.out.println("123Service Stopped...");
                }
                System.out.println("123Liked Video San completed...");
            }
        }.start();
    }
}
