// Stand-in for the Facebook SDK's GraphResponse: it only ever carries an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return null;
    }
}
