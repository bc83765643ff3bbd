// Stand-in for the Facebook SDK's GraphRequestAsyncTask: answers with an error on the UI thread.
package com.facebook;

import android.os.AsyncTask;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, GraphResponse> {
    private final GraphRequest.Callback callback;

    GraphRequestAsyncTask(GraphRequest.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected GraphResponse doInBackground(Void... params) {
        return new GraphResponse(new FacebookException("The Graph API is not available"));
    }

    @Override
    protected void onPostExecute(GraphResponse response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
