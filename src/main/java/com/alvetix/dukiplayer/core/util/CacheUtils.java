/*
 * Stores JSON text as a serialized Java String in files under a dukiplayer/cache folder on
 * external storage and reads it back, and builds JSON objects from video records, files on disk
 * and history entries. writeCache and readCache must agree on format: readCache expects the text
 * to be a JSON object whose "filesArr" key holds an array, and returns that array. Reading goes
 * through a restricted ObjectInputStream that accepts only String data.
 */
package com.alvetix.dukiplayer.core.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import com.alvetix.dukiplayer.model.HistoryEntry;
import com.alvetix.dukiplayer.model.VideoFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheUtils {
    /**
     * Built once when the class loads and ends in a separator, so file names can be appended
     * directly.
     */
    private static final String cacheDir = Environment.getExternalStorageDirectory() +
            File.separator + "dukiplayer" + File.separator + "cache" + File.separator;
    public static void writeCache(String json, String fileName) throws IOException {
        File dir = new File(cacheDir);
        if (!dir.exists()){
            // If the folder cannot be made, createNewFile below fails with IOException.
            dir.mkdirs();
        }
        File file = new File(cacheDir + fileName);
        // An existing file makes createNewFile return false, so it is deleted and recreated to
        // start empty before writing.
        if (!file.createNewFile()) {file.delete();file.createNewFile();}
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
        try {
            oos.writeObject(json);
        } finally {
            oos.close();
        }
    }

    /**
     * Returns null when the file does not exist; a file whose JSON lacks "filesArr" makes
     * getJSONArray throw JSONException.
     */
    public static JSONArray readCache(String fileName) throws IOException, ClassNotFoundException, JSONException {
        String json = null;

        File fl = new File(cacheDir + fileName);
        if (fl.exists()){
            ObjectInputStream ois = openStringInput(fl);
            try {
                json = ois.readObject().toString();
            } finally {
                ois.close();
            }
        }

        JSONObject jObject = null;
        if (json != null) {
            jObject = new JSONObject(json);
        }
        JSONArray filesArr = null;
        if (jObject != null) {
            filesArr = jObject.getJSONArray("filesArr");
        }
        return filesArr;
    }

    private static ObjectInputStream openStringInput(File file) throws IOException {
        return new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Any class descriptor other than String, arrays included, is rejected before it
                // is loaded, so only string content can be read back.
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in cache file");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in cache file");
            }
        };
    }

    public static JSONObject videoFileToJson(VideoFile file) throws JSONException {
        JSONObject jsonObject = null;
        if (file == null) {
            // A null record gives null rather than an empty object.
            return null;
        }
        jsonObject = new JSONObject();
        jsonObject.put("videoId",file.getVideoId());
        jsonObject.put("path",file.getPath());
        jsonObject.put("name",file.getName());
        jsonObject.put("dirName",file.getDirName());
        jsonObject.put("ext",file.getExt());
        jsonObject.put("duration",file.getDuration());
        return jsonObject;
    }

    public static JSONObject fileToJson(Context context, File file) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("path",file.getAbsolutePath());
        jsonObject.put("name",file.getName());
        // The file must have a parent directory; getParentFile() returns null otherwise and this
        // line throws.
        jsonObject.put("dirName",file.getParentFile().getName());

        // Taken from the file name after its last dot, lowercased; a name with no dot has none.
        String ext = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase() : "";
        jsonObject.put("ext", ext);

        // MediaPlayer.create returns null when the file cannot be opened as media, which leads to
        // "N/A"; a created player is released right after its duration is read.
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(file.getAbsolutePath()));
        if (mp != null) {
            int duration = mp.getDuration();
            // Seconds are zero-padded: 125000 ms gives "2:05".
            jsonObject.put("duration", String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) duration),
                    TimeUnit.MILLISECONDS.toSeconds((long) duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration))
            ));

            mp.release();
        }else{
            jsonObject.put("duration", "N/A");
        }


        return jsonObject;
    }

    /**
     * Only the four history fields go into the object, under page_* and visited_* keys.
     */
    public static JSONObject pageVisitToJson(Context context, HistoryEntry pv) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page_title", pv.getTitle());
        jsonObject.put("page_url",pv.getUrl());
        jsonObject.put("visited_date",pv.getDate());
        jsonObject.put("visited_time",pv.getTime());
        return jsonObject;
    }

}
