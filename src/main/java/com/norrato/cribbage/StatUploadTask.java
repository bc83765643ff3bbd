/*
 * Uploads locally stored game statistics that are not yet marked uploaded, with one HTTP POST per
 * row, then deletes the rows the server acknowledged. For each Stat argument, doInBackground takes
 * its context and the player id from default preferences. It calls postStats when the id is
 * positive and the device is valid. postStats copies every row with uploaded=0 from the "stats"
 * table into maps and closes the database before any network work. It skips human-opponent rows,
 * posts the remaining columns as form fields, and collects the statIds whose reply says
 * "processed". removePostedStats then marks those rows and deletes them. The context is held
 * weakly, so each step checks it is still present.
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
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class StatUploadTask extends AsyncTask<Stat, Integer, Long>
{
	/**
	 * Set by doInBackground before each postStats call; null until the first Stat is handled.
	 */
	private WeakReference<Context> contextRef;

    /**
     * Returns false only when playerId is not positive, and true otherwise, whether or not any
     * upload succeeded.
     */
    private synchronized boolean postStats(long playerId, String sim)
	{
		boolean retVal = true;
    	if(playerId <= 0) return false;
    	Log.d("CribbagePro_PostStat","Check for stats to POST...");
		SQLiteDatabase db = null;
		Cursor mycur = null;
		ArrayList<SimpleArrayMap> rows = null;
		ArrayList<Integer> postedStatIds = null;
		HttpURLConnection conn = null;
		try
		{
			if(contextRef.get()!=null)
			{
		        db =  contextRef.get().openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
		        mycur =db.query("stats", null, "uploaded=0", null, null, null, null);
				rows = new ArrayList<SimpleArrayMap>();
				if(mycur!=null)
				{
					mycur.moveToFirst();
					SimpleArrayMap row;
					// On an empty cursor moveToFirst fails and isFirst is false, so no rows are
					// read.
					if(mycur.isFirst())
					{
						do
						{
							String[] colNames = mycur.getColumnNames();
							row = new SimpleArrayMap();
							for(int i =0; i< colNames.length; i++)
							{
								// dt, hg and GUID are read as strings and every other column as an
								// int. The same three names are URL-encoded below, so both lists
								// must change together.
								if(colNames[i].equals("dt") || colNames[i].equals("hg") || colNames[i].equals("GUID"))
									row.put(colNames[i], mycur.getString(i));
								else
									row.put(colNames[i], mycur.getInt(i));
							}
							rows.add(row);
						}while(mycur.moveToNext());
					}
				}
				try
				{
					if(mycur!=null) mycur.close();
				}
				catch(Exception e){}
				mycur = null;

				try
				{
					// The database is closed before the network loop, so no connection stays open
					// during the slow uploads.
					if(db!=null) db.close();
				}
				catch(Exception e){}
				db = null;
			}
	    	Log.d("CribbagePro_PostStat","Done checking for stats to post.");
			//need to post a stat
			if(rows!=null && rows.size()>0)
			{
				if(contextRef.get()!=null)
				{
					SimpleArrayMap rr;
					int statId;
					postedStatIds = new ArrayList<Integer>();
					for(int i =0; i<rows.size(); i++)
					{
				    	Log.d("CribbagePro_PostStat","Trying to POST a stat...");
						rr= rows.get(i);
						// A row without an int opponentType throws here. The catch below then ends
						// the whole loop, but stats already acknowledged are still removed.
						int oppType = (Integer)rr.get("opponentType");
						//Never upload human vs human stats
						if(oppType == OpponentType.HUMAN.ordinal() || oppType == OpponentType.HUMAN_COMPETITIVE.ordinal())
						{
							continue;
						}
						StringBuffer dataToPass = new StringBuffer();

						// Each row becomes "playerId=12&statId=7&hg=a+b&" and so on, with columns
						// in the map's internal key order rather than table order.
						dataToPass.append("playerId=").append(playerId).append("&");
						
						statId = (Integer)rr.get("statId");
						int colCount = rr.size();
						String colname = null;
						
						for(int k = 0; k<colCount; k++)
						{
							colname = (String)rr.keyAt(k);
							dataToPass.append(colname).append("=");
							if(colname.equals("dt") || colname.equals("hg") || colname.equals("GUID") )
							{
								// URLEncoder.encode with one argument uses the platform default
								// charset and turns spaces into "+".
								dataToPass.append(URLEncoder.encode((String)rr.get(colname)));
							}
							else
							{
								dataToPass.append((Integer)rr.get(colname));
							}
							dataToPass.append("&");
						}
						byte[] data = dataToPass.toString().getBytes();
						// The application context must be a CribbageApp, or the cast throws and
						// ends the loop.
						CribbageApp ctx = (CribbageApp)contextRef.get().getApplicationContext();
						URL myURL = new URL("https://www.game-server.example/controller_25.php?v=2.7.18&m=stats&playerId="+playerId + "&"
								+ "onlineVersion=" + Integer.toString(ctx.isOnlineVersion()?1:0) + "&"
								+ "useCount=" + Integer.toString(ctx.getUseCount()) + "&"
								+ "sdkInt=" + Integer.toString(ctx.getSdkInt()) + "&"
								+ "store=" + "G");
						conn = (HttpURLConnection)myURL.openConnection();
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setDoInput(true);
						conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
						conn.setUseCaches(false);
						conn.connect();
						OutputStream out = conn.getOutputStream();
						out.write(data);
						out.flush();
						out.close();

						// On a non-200 reply the statId is not recorded, so the row stays with
						// uploaded=0 and is sent again on a later run.
						if(conn.getResponseCode() == 200)
						{
							String temp = null;
							InputStream myisr;
							temp = conn.getContentEncoding();
							
							if(temp != null && temp.equalsIgnoreCase("gzip")){
								myisr = new GZIPInputStream(conn.getInputStream());
							}else if(temp != null && temp.equalsIgnoreCase("deflate")){
								myisr = new  InflaterInputStream(conn.getInputStream(), new Inflater(true));
							}else{
								myisr= conn.getInputStream();
							}

							BufferedReader myin = new BufferedReader(new InputStreamReader(myisr), 8 * 1024);
							while((temp = myin.readLine())!=null)
							{
								// Every matching line adds the statId, so a reply with two such
								// lines records it twice; the repeated update is harmless.
								if(temp.toLowerCase().contains("processed"))
								{
						        	Log.d("CribbagePro_PostStat","Stat POSTED:"+statId);
									//Store the id of the stat that was just posted
									postedStatIds.add(statId);
								}
							}
							myin.close();
						}
						// A new connection is opened for each row; conn keeps only the last one
						// for the finally block.
						conn.disconnect();
					}
				}
			}
		}
		catch(IncompatibleClassChangeError e)
		{
			e.printStackTrace();
		}catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(mycur!=null) mycur.close();
			}
			catch(Exception e){}

			try
			{
				if(db!=null) db.close();
			}
			catch(Exception e){}

			try
			{
				if(conn!=null) conn.disconnect();
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		//stats posted before a failure are still removed
		if(postedStatIds!=null && postedStatIds.size()>0)
		{
			removePostedStats(postedStatIds);
		}
		return retVal;
	}

	/**
	 * Sets uploaded=1 on each given id, then deletes every row with uploaded=1, which also clears
	 * rows marked earlier. If the context is gone, nothing changes and the rows are uploaded again
	 * later.
	 */
	private void removePostedStats(ArrayList<Integer> postedStatIds)
	{
		Log.d("CribbagePro_PostStat","Removing posted stats...");
		SQLiteDatabase db = null;
        try
        {
        	if(contextRef.get()!=null)
	        {
	        	db = contextRef.get().openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
		        //remove all the stats we successfully posted
				ContentValues cv = new ContentValues();
				cv.put("uploaded", 1);
		        for(int i = 0; i<postedStatIds.size(); i++)
		        {
		        	db.update("stats", cv, "statId="+Integer.toString(postedStatIds.get(i)), null);
		        }
				db.delete("stats","uploaded=1", null);
	        }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
		}
        finally
        {
			try
			{
				if(db!=null) db.close();
			}
			catch(Exception e){}
		}
    }

	@Override
	protected Long doInBackground(Stat... stats) 
	{
		Stat initData = null;
		for(int i = 0; i<stats.length; i++)
		{
	    	Log.d("CribbagePro_PostStat","Uploading stats...");
			initData = stats[i];
			// Replaced for every Stat, so each postStats call uses that Stat's context.
			contextRef = new WeakReference<Context>(initData.getCtx());
	        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
			long playerId = 0;
			try
			{
				// The default 0 means no registered player, which skips the upload below.
				playerId = setting.getLong("playerId", 0);
			}
			catch(Exception e)
			{
				//playerId may be stored as an int; rewrite it as a long
				playerId = setting.getInt("playerId", 0);
				try
				{
					SharedPreferences.Editor prefsEditor = setting.edit();
					prefsEditor.remove("playerId");
					prefsEditor.putLong("playerId", playerId);
					// commit writes synchronously, which is acceptable on this background thread.
					// If it fails, the int value read above is still used for this run.
					prefsEditor.commit();
				}
				catch(Exception e2)
				{
				}
			}
			Log.d("CribbagePro_PostStat","Check for stats with playerId:"+playerId
					+ " validDevice:"+initData.isValidDevice());
			if(playerId > 0 && initData.isValidDevice())
			{
				postStats(playerId, initData.getSimSerial());
			}
		}
		// Always null; callers get no count from the Long result.
		return null;
	}
}
