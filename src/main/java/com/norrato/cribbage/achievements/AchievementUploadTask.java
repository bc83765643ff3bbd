/*
 * Uploads locally queued achievement rows to a game server in the background and deletes the rows
 * that the server confirms. doInBackground finds the stored player id and, when it is positive,
 * passes it to postAchievements. That method reads every row of the achievements_upload table into
 * memory and closes the database. It then POSTs the rows one at a time as form fields, retrying
 * only while the response code stays -1 and six seconds since the method began have not passed.
 * GUIDs the server confirms go to removeAchievements, and the task's result is the confirmed GUIDs
 * that could not be deleted, or null.
 */
package com.norrato.cribbage.achievements;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Takes no input parameters; the result is a list of GUID strings or null.
 */
public class AchievementUploadTask extends AsyncTask<Void, Integer, ArrayList<String>> {

    /**
     * The strong reference that every method in this class uses to reach the database, preferences
     * and application object.
     */
    protected Context context;
    protected WeakReference<Context> contextRef;

    public AchievementUploadTask(Context context) {
        this.context = context;
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Returns null when no row is confirmed; otherwise it returns whatever removeAchievements
     * returns for the confirmed GUIDs.
     */
    private ArrayList<String> postAchievements(long playerId) throws IOException {

        // Start time for the retry budget below; it is shared by all achievements, not reset for
        // each one.
        final long before = System.currentTimeMillis();

        ArrayList<String> guids = new ArrayList<String>();

        Log.d("CribbagePro_PostAch", "Check for achievements to POST...");

        ArrayList<HashMap<String, Object>> achievements = new ArrayList<HashMap<String, Object>>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        HttpURLConnection conn = null;
        URL url = null;
        byte[] postData = null;
        String name = null;
        int achievementId = 0;
        int statusCode = -1;
        int loopCounter = 0;
        try {
            CribbageApp app = (CribbageApp) context.getApplicationContext();

            db = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);

            cursor = db.query("achievements_upload", null, null, null, null, null, null);
            if (cursor != null) {
                // On an empty table moveToFirst fails and isFirst is false, so no row is read.
                cursor.moveToFirst();
                if (cursor.isFirst()) {
                    do {
                        final String[] columnNames = cursor.getColumnNames();
                        HashMap<String, Object> dbData = new HashMap<String, Object>();
                        for (int i = 0; i < columnNames.length; i++) {
                            // dt, GUID and hg are read as strings and every other column as an
                            // int; the posting loop below applies the same split when it casts
                            // each value back.
                            if (!columnNames[i].equals("dt") && !columnNames[i].equals("GUID") && !columnNames[i].equals("hg")) {
                                dbData.put(columnNames[i], cursor.getInt(i));
                            } else {
                                dbData.put(columnNames[i], cursor.getString(i));
                            }
                        }
                        achievements.add(dbData);
                    } while (cursor.moveToNext());
                }
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
                // Nulling after a normal close stops the finally block from closing the cursor
                // again; the database handle below is handled the same way.
                cursor = null;
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e2) {
                }
                db = null;
            }

            Log.d("CribbagePro_PostAch", "Done checking for achievements to post.");

            int achievementsToPost = achievements.size();

            if (achievementsToPost > 0) {
                for (int i = 0; i < achievements.size(); i++) {
                    // Each achievement after the first waits 750 ms after the previous connection
                    // is dropped.
                    if (i > 0) {
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            conn = null;
                        }
                        System.gc();

                        try {
                            Log.d("CribbagePro_PostAch", "Sleeping between achievements...");
                            Thread.sleep(750);
                        } catch (InterruptedException e) {
                        }
                    }

                    Log.d("CribbagePro_PostAch", "Trying to POST an achievement...");
                    HashMap<String, Object> achievement = achievements.get(i);
                    // HashMap key order is unspecified, so the order of fields in the body can
                    // differ from the table's column order.
                    final String[] columnNames = achievement.keySet().toArray(new String[achievement.keySet().size()]);
                    StringBuilder sb = new StringBuilder();
                    sb.append("playerId=");
                    sb.append(playerId);
                    sb.append("&");
                    name = (String) achievement.get("GUID");
                    // If no achievementId column exists, unboxing the null throws, and the outer
                    // catch ends posting for all remaining rows.
                    achievementId = (Integer) achievement.get("achievementId");
                    for (int j = 0; j < columnNames.length; j++) {
                        sb.append(columnNames[j]);
                        sb.append("=");
                        if (columnNames[j].equals("dt") || columnNames[j].equals("GUID") || columnNames[j].equals("hg")) {
                            String value = (String) achievement.get(columnNames[j]);
                            // Only the string columns are URL-encoded; ints are appended as
                            // digits. Example body:
                            // playerId=42&achievementId=7&GUID=ab%2Bc&dt=...&, always ending with
                            // a trailing ampersand.
                            sb.append(URLEncoder.encode(value));
                        } else {
                            Integer value = (Integer) achievement.get(columnNames[j]);
                            sb.append(value);
                        }
                        sb.append("&");
                    }
                    postData = sb.toString().getBytes();
                    // The player id is sent both in this query string and in the POST body.
                    url = new URL("https://www.game-server.example/controller_23.php?v=2.6.15&m=ach&" + "playerId=" + playerId + "&" + "onlineVersion=" + Integer.toString(app.isOnlineVersion() ? 1 : 0) + "&" + "useCount=" + Integer.toString(app.getUseCount()) + "&" + "sdkInt=" + Integer.toString(app.getSdkInt()) + "&" + "store=" + "G");
                    long elapsed = 0;
                    statusCode = -1;
                    // Resetting elapsed to 0 ensures every achievement gets at least one attempt,
                    // even when six seconds have already passed since the method began.
                    loopCounter = 0;
                    // Retry until a response code arrives or six seconds have passed since the task started
                    while ((statusCode < 0) && (elapsed < (1000 * 6))) {
                        Log.d("CribbagePro_PostAch", "Fetching achievements response:" + statusCode + " loopCounter:" + loopCounter);
                        if (loopCounter > 0) {
                            if (conn != null) {
                                try {
                                    conn.disconnect();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                System.gc();
                                conn = null;
                            }

                            try {
                                Log.d("CribbagePro_PostAch", "Sleeping between connection attempts...");
                                Thread.sleep(750);
                            } catch (InterruptedException e) {
                            }
                        }
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                        conn.setUseCaches(false);
                        conn.connect();
                        OutputStream os = conn.getOutputStream();
                        os.write(postData);
                        os.flush();
                        os.close();

                        // getResponseCode returns -1 when the reply is not valid HTTP, which is
                        // the only case that keeps the loop going. Example: a -1 at 2.1 s leads to
                        // a new attempt after 750 ms, but a -1 at 6.3 s ends the loop and the row
                        // is logged as not posted.
                        statusCode = conn.getResponseCode();
                        final long after = System.currentTimeMillis();
                        loopCounter++;
                        elapsed = after - before;
                    }
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        InputStream is;
                        String ce = conn.getContentEncoding();
                        // Inflater(true) expects raw deflate data without a zlib header.
                        if (ce != null && ce.equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(conn.getInputStream());
                        } else if (ce != null && ce.equalsIgnoreCase("deflate")) {
                            is = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
                        } else {
                            is = conn.getInputStream();
                        }
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
                        String line = null;
                        while ((line = rd.readLine()) != null) {
                            String l = line.toLowerCase();
                            // Lowercasing lets any casing of "processed" match. Every matching
                            // line adds the GUID once, so a reply with two such lines adds it
                            // twice.
                            if (l.contains("processed")) {
                                Log.d("CribbagePro_PostAch", "Achievement POSTED:" + name + " id:" + achievementId);
                                guids.add(name);
                            } else {
                                Log.d("CribbagePro_PostAch", "Achievement POSTED RESPONSE:" + line);
                            }
                        }
                        rd.close();
                    } else {
                        Log.d("CribbagePro_PostAch", "Achievement NOT POSTED RESPONSE:" + statusCode);
                    }
                    // Disconnecting here means the check at the top of the next iteration normally
                    // finds conn already null.
                    if (conn != null) {
                        try {
                            conn.disconnect();
                            conn = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchFieldError e) {
            e.printStackTrace();
        } finally {
            // The cursor and database are still open here only if an error was thrown before the
            // normal close above.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e2) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Because this follows the catch blocks, GUIDs confirmed before an error are still deleted
        // even though later rows were never posted.
        return guids.size() > 0 ? removeAchievements(guids, context) : null;
    }

    /**
     * Returns the GUIDs whose rows were not deleted, or null when all were deleted. Example: for
     * [A, B] where only A matches a row, the result is [B]. A GUID listed twice is deleted the
     * first time, and its second delete matches nothing, so one copy stays in the result.
     */
    public static ArrayList<String> removeAchievements(ArrayList<String> guids, Context context) {
        Log.d("CribbagePro_PostAch", "Removing posted achievements after sleep...");
        try {
            Thread.sleep(250);
        } catch (Exception e2) {
        }
        int rowsToRemove = guids.size();
        // Works on a copy so that removing entries does not disturb the loop over guids. If
        // opening the database throws, the full copy is returned.
        ArrayList<String> newGuids = new ArrayList<String>(guids);
        SQLiteDatabase db = null;
        int deleted = 0;
        try {
            db = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
            for (int i = 0; i < guids.size(); i++) {
                String guid = guids.get(i);
                // The GUID is bound as a parameter rather than concatenated into the where clause.
                int num = db.delete("achievements_upload", "GUID=?", new String[]{guid});
                if (num <= 0) {
                    Log.d("CribbagePro_PostAch", "Achievement NOT REMOVED:" + guid);
                } else {
                    newGuids.remove(guid);
                    deleted++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        Log.d("CribbagePro_PostAch", "removeAchievements rowsToRemove:" + rowsToRemove + " rowsRemoved:" + deleted);
        if (newGuids.size() > 0) {
            return newGuids;
        } else {
            return null;
        }
    }

    @Override
    protected ArrayList<String> doInBackground(Void... arrayOfVoid) {
        Log.d("CribbagePro_PostAch", "Uploading achievements...");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long playerId;
        try {
            // getLong throws when the value was stored as an int. The fallback reads it as an int
            // and rewrites it as a long, so later runs take the first path.
            playerId = prefs.getLong("playerId", 0);
        } catch (Exception e) {
            playerId = prefs.getInt("playerId", 0);
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("playerId");
                editor.putLong("playerId", playerId);
                editor.commit();
            } catch (Exception e2) {
            }
        }

        Log.d("CribbagePro_PostAch", "Check for achievements with playerId:" + playerId);

        // A player id of 0, the default when the key is absent, skips the upload, and the task
        // returns null.
        if (playerId > 0) {
            try {
                ArrayList<String> guids = postAchievements(playerId);
                if (guids != null && guids.size() > 0) {
                    return guids;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
