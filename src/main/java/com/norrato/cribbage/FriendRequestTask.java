/*
 * Posts one message to the game server's friend-request endpoint on a background thread while a
 * "Sending..." dialog blocks the screen. onPreExecute shows the dialog, doInBackground posts the
 * first argument through postRequest, and onPostExecute closes the dialog and hands the server's
 * number to the subclass's processResult unless the task was cancelled. Pressing back while the
 * dialog is up closes it, cancels the task and reports -1 at once. The progressDialog field is
 * shared by these callbacks and the key listener, and dismissProgress clears it so that a later
 * dismissal does nothing.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public abstract class FriendRequestTask extends AsyncTask<String, Integer, Integer>
{
	/**
	 * Null whenever no dialog is showing; onPreExecute only creates one while it is null.
	 */
	private ProgressDialog progressDialog;
	private Context context;
	
	public FriendRequestTask(Context context)
	{
		this.context = context;
		progressDialog = null;
	}
	
	/**
	 * The field is cleared even if dismiss throws, so repeated calls from the back key and from
	 * onPostExecute skip the dialog.
	 */
	private void dismissProgress()
	{
		try
		{
			if(progressDialog!=null)
			{
				try 
				{
					progressDialog.dismiss();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				progressDialog = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number after the first "|" of the last response line containing "processed" in
	 * any case, so "Processed|42" gives 42. It stays 0 for an empty message, a non-200 reply, no
	 * such line, or an exception before any match.
	 */
	private synchronized int postRequest(String msg)
	{
		int retVal = 0;
		Log.d("CribbagePro_FriendReq", "postRequest...");
		HttpURLConnection conn = null;
		try
		{
			if(msg!=null && msg.length()>0)
			{
				StringBuffer dataToPass = new StringBuffer();
				// The form body is "msg=<msg>&", encoded with the platform default charset.
				dataToPass.append("msg=")
					.append(msg)
					.append("&");

				byte[] data = dataToPass.toString().getBytes();
				URL myURL = new URL("https://www.game-server.example/controller_25.php?v=2.7.18&m=freq");
				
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
				
				if(conn.getResponseCode() == 200)
				{
					String temp = null;
					InputStream myisr;
					temp = conn.getContentEncoding();
					
					if(temp != null && temp.equalsIgnoreCase("gzip")){
						myisr = new GZIPInputStream(conn.getInputStream());
					}else if(temp != null && temp.equalsIgnoreCase("deflate")){
						// Inflater(true) reads raw deflate data that has no zlib header.
						myisr = new  InflaterInputStream(conn.getInputStream(), new Inflater(true));
					}else{
						myisr= conn.getInputStream();
					}

					BufferedReader myin = new BufferedReader(new InputStreamReader(myisr), 8 * 1024);
					while((temp = myin.readLine())!=null)
					{
						if(temp.toLowerCase().contains("processed"))
						{
							Log.d("CribbagePro_FriendReq", "Request POSTED response:"+temp);
							String[] values = temp.split("\\|");
							retVal = Integer.parseInt(values[1]);
						}
						else
						{
							Log.d("CribbagePro_FriendReq", "Request response:"+temp);
						}
					}
					myin.close();
				}
				conn.disconnect();
			}
		}
		catch(IncompatibleClassChangeError e)
		{
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(conn!=null)
			{
				try 
				{
					conn.disconnect();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		return retVal;
	}
	
	@Override
	protected void onPreExecute()
	{
		if(progressDialog==null)
		{
			//show progress dialog
			progressDialog = ProgressDialog.show(context, null, "Sending...");
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{     
				@Override        
				public boolean onKey(DialogInterface dialog, int keyCode,  KeyEvent event) 
				{            
					// Calling cancel here makes onPostExecute skip processResult, so -1 is the
					// only result reported for a cancelled request. Returning false leaves the key
					// event unconsumed.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{                
						Log.d("CribbagePro_FriendReq", "Cancel friend request...");
						dismissProgress();	
						cancel(true);
						processResult(-1);
					}                
					return false;            
				}           
			});
		}
	}
	//only the first item is used
	@Override
	protected Integer doInBackground(String... data)
	{
		Log.d("CribbagePro_FriendReq", "Uploading friend request...");
		// Only data[0] is sent; a null or missing first argument returns 0 without any network
		// call.
		String msg = (data!=null && data.length>0?data[0]:null);
		if(msg!=null)
		{
			return postRequest(msg);
		}
		return 0;
	}
	
	@Override
    protected void onPostExecute(Integer result)
	{
		dismissProgress();
        if(!isCancelled())
        {
        	processResult(result);
        }
    }
	
	/**
	 * Runs on the UI thread with the server's number, 0 on failure, or -1 on cancel.
	 */
	protected abstract void processResult(Integer result);	
}
