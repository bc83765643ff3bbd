// Stand-in for the Facebook SDK's GraphRequest: the Graph API can't be reached here, so every request
// answers its callback with an error.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.callback = callback;
    }

    public GraphRequestAsyncTask executeAsync() {
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(callback);
        task.execute();
        return task;
    }
}
