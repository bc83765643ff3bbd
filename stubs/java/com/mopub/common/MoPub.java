// Stand-in for the MoPub ad SDK (an ad service that can't be had here): no ads, and the SDK is never
// initialised, so no consent is asked for.
package com.mopub.common;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    public static boolean isSdkInitialized() {
        return false;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return null;
    }
}
