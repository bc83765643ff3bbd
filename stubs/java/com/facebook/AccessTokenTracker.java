// Stand-in for the Facebook SDK's AccessTokenTracker: with nobody signed in the token never changes.
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
