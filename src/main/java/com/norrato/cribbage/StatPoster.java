/*
 * Uploads locally stored game stats to a remote server in the background. doInBackground takes the
 * Context from each Stat, resolves the saved player id and, when it is positive and the device is
 * valid, calls postStats. postStats copies every row with uploaded=0 from the stats table, closes
 * the database, then POSTs each row not played against a human as form fields, one connection per
 * row. Row ids whose response mentions "processed" go to removePostedStats, which flags them and
 * deletes every flagged row.
 */
package com.norrato.cribbage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Stat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class StatPoster extends AsyncTask<Stat, Integer, Long> {
	/**
	 * Assigned per Stat in doInBackground before postStats runs; both database helpers open
	 * db_stats through it, so it must be set first.
	 */
	private Context context;

    /**
     * Synchronized on this instance, so calls on one poster run one at a time. Returns true
     * whenever it returns normally, because exceptions are logged and swallowed.
     */
    private synchronized boolean postStats(long playerId, String simSerial) {
        ArrayList<Integer> statPostedList = new ArrayList<Integer>();
        HttpURLConnection conn = null;
        SQLiteDatabase db = null;
        Cursor cur = null;

        try {
            Log.d("CribbagePro_PostStat","Check for stats to POST...");

            db = context.openOrCreateDatabase("db_stats", 0, null);

            String where = "uploaded=0";
            ArrayList<SimpleArrayMap> statList = new ArrayList<SimpleArrayMap>();
            cur = db.query("stats", null, where, null, null, null, null);

            if (cur != null) {
                // On an empty result isFirst() is false, so the row loop is skipped and nothing is
                // posted.
                cur.moveToFirst();

                if (cur.isFirst()) {
                    do {
                        String[] colNames = cur.getColumnNames();
                        SimpleArrayMap statRow = new SimpleArrayMap();

                        for(int i=0; i < colNames.length; i++) {
                            // The dt, hg and GUID columns are read as strings and every other
                            // column as an int; a new text column must be added here and to the
                            // matching check below.
                            if (!colNames[i].equals("dt") && !colNames[i].equals("hg") && !colNames[i].equals("GUID")) {
                                statRow.put(colNames[i], cur.getInt(i));
                            } else {
                                statRow.put(colNames[i], cur.getString(i));
                            }
                        }

                        statList.add(statRow);
                    } while (cur.moveToNext());
                }

                try{cur.close();}catch(Exception e){}
                cur = null;
            }

            // Rows are copied into statList first, so the database is closed before any network
            // work starts.
            try{db.close();}catch(Exception e){}
            db = null;

            Log.d("CribbagePro_PostStat","Done checking for stats to post.");

            if (statList.size() > 0) {
                for (int ii=0; ii < statList.size(); ii++) {
                    Log.d("CribbagePro_PostStat","Trying to POST a stat...");
                    SimpleArrayMap statRow = statList.get(ii);

                    // skip stats from games against human opponents
                    if ((Integer) statRow.get("opponentType") == OpponentType.HUMAN.ordinal()) {
                        continue;
                    }

                    StringBuffer sb = new StringBuffer();
                    sb.append("playerId=");
                    sb.append(playerId);
                    sb.append("&");
                    // statId must be an int column; it is the key later used to flag the row as
                    // uploaded.
                    int statId = (Integer) statRow.get("statId");

                    // Builds a form-encoded body such as playerId=42&statId=7&dt=…& with a
                    // trailing ampersand. It includes every column, statId and uploaded among
                    // them. Integers are appended as is, and only the three text columns are
                    // URL-encoded.
                    for (int i=0, max=statRow.size(); i < max; i++) {
                        String key = (String)statRow.keyAt(i);

                        sb.append(key);
                        sb.append("=");

                        if (!key.equals("dt") && !key.equals("hg") && !key.equals("GUID")) {
                            sb.append((Integer)statRow.get(key));
                        } else {
                            sb.append(URLEncoder.encode((String)statRow.get(key)));
                        }

                        sb.append("&");
                    }

                    byte[] data = sb.toString().getBytes();

                    final CribbageApp ca = (CribbageApp) context.getApplicationContext();

                    // The player id is sent again in the query string, with app details read from
                    // CribbageApp.
                    StringBuilder urlString = new StringBuilder("https://stats.example/controller_23.php?v=2.6.15&m=stats&playerId=")
                            .append(playerId).append("&")
                            .append("onlineVersion=").append(Integer.toString(ca.isOnlineVersion() ? 1 : 0)).append("&")
                            .append("useCount=").append(Integer.toString(ca.getUseCount())).append("&")
                            .append("sdkInt=").append(Integer.toString(ca.getSdkInt())).append("&")
                            .append("store=").append("G");

                    URL url = new URL(urlString.toString());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");

                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    // Asks for a compressed response; the decoder is chosen below from the
                    // returned Content-Encoding.
                    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    conn.setUseCaches(false);

                    conn.connect();

                    OutputStream os = conn.getOutputStream();
                    os.write(data);
                    os.flush();
                    os.close();

                    // A non-200 reply leaves the row unflagged, so it stays in the table and is
                    // sent again on a later run.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream;
                        String ce = conn.getContentEncoding();
                        if (ce != null && ce.equalsIgnoreCase("gzip")) {
                            responseStream = new GZIPInputStream(conn.getInputStream());
                        }
                        else if (ce != null && ce.equalsIgnoreCase("deflate")) {
                            // Inflater(true) reads raw deflate data with no zlib header or
                            // checksum.
                            responseStream = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
                        }
                        else {
                            responseStream = conn.getInputStream();
                        }

                        BufferedReader buffer = new BufferedReader(new InputStreamReader(responseStream), 8192);
                        String line;

                        while ((line = buffer.readLine()) != null) {
                            // The check is case-insensitive, so a line like "Stat Processed"
                            // counts. Each matching line adds the id again, and a repeated id only
                            // repeats the same update.
                            if (line.toLowerCase().contains("processed")) {
                                Log.d("CribbagePro_PostStat","Stat POSTED:" + statId);
                                statPostedList.add(statId);
                            }
                        }

                        buffer.close();
                    }

                    conn.disconnect();
                }
            }

            // After the normal path cur and db are already null, so in practice only conn is
            // released here.
            if (cur != null) {
                try{cur.close();}catch(Exception e){}
            }

            if (db != null) {
                try{db.close();}catch(Exception e){}
            }

            if (conn != null) {
                try{conn.disconnect();}catch(Exception e){e.printStackTrace();}
            }
        } catch (IncompatibleClassChangeError e) {
            e.printStackTrace();
            if (cur != null)
                try{cur.close();}catch(Exception ee){}
            if (db != null)
                try{db.close();}catch(Exception ee){}
            if (conn != null)
                try{conn.disconnect();}catch(Exception ee){ee.printStackTrace();}
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (cur != null)
                try{cur.close();}catch(Exception ee){}
            if (db != null)
                try{db.close();}catch(Exception ee){}
            if (conn != null)
                try{conn.disconnect();}catch(Exception ee){ee.printStackTrace();}
        } catch (Exception e) {
            e.printStackTrace();
            if (cur != null)
                try{cur.close();}catch(Exception ee){}
            if (db != null)
                try{db.close();}catch(Exception ee){}
            if (conn != null)
                try{conn.disconnect();}catch(Exception ee){ee.printStackTrace();}
        } catch (Error e) {
            if (cur != null)
                try{cur.close();}catch(Exception ee){}
            if (db != null)
                try{db.close();}catch(Exception ee){}
            if (conn != null)
                try{conn.disconnect();}catch(Exception ee){ee.printStackTrace();}
            throw e;
        }

        // Also runs after a swallowed exception, so rows posted before a failure partway through
        // the batch are still removed.
        if (statPostedList.size() > 0) {
            removePostedStats(statPostedList);
        }

        return true;
    }

    @Override
	protected Long doInBackground(Stat... stats) {
        long result = 0;
        
        for (Stat stat : stats) {
            Log.d("CribbagePro_PostStat", "Uploading stats...");

            context = stat.getCtx();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            try {
                // Defaults to 0 when no id is stored, and 0 skips posting below.
                result = pref.getLong("playerId", 0);
            } catch (Exception e) {
                // playerId may be stored as an int; read it that way and store it again as a long
                result = pref.getInt("playerId", 0);

                // If this rewrite fails it is ignored, and the int value read above is still used
                // for this run.
                try {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.remove("playerId");
                    edit.putLong("playerId", result);
                    edit.commit();
                } catch (Exception ee) {
                }
            }

            Log.d("CribbagePro_PostStat", "Check for stats with playerId:" + result + " validDevice:" + stat.isValidDevice());

            // Posting needs a positive player id and a Stat that reports a valid device.
            if (result > 0 && stat.isValidDevice()) {
                if (result > 0) {
                    postStats(result,stat.getSimSerial());
                }
            }
        }

        return null;
	}

    /**
     * Flags each id with uploaded=1 and then deletes every flagged row, including any flagged
     * earlier. On an exception the database is closed and the error logged; any other Error is
     * rethrown after closing.
     */
    private void removePostedStats(ArrayList<Integer> statList) {
        SQLiteDatabase db = null;

        try {
            Log.d("CribbagePro_PostStat", "Removing posted stats...");

            ContentValues values;
            db = context.openOrCreateDatabase("db_stats", 0, null);

            values = new ContentValues();
            values.put("uploaded", 1);

            for (int i=0,max=statList.size(); i < max; i++) {
                // The id is an int, so it goes into the where clause without quoting.
                String where = "statId=" + Integer.toString(statList.get(i));
                db.update("stats", values, where, null);
            }

            String where = "uploaded=1";
            db.delete("stats", where, null);

            if (db != null) {
                try{db.close();}catch(Exception e){}
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (db != null)
                try{db.close();}catch(Exception ee){}
        } catch (Error e) {
            if (db != null)
                try{db.close();}catch(Exception ee){}
            throw e;
        }
    }
}
