// Stand-in for MoPub's PersonalInfoManager: consent is not required here.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public Boolean gdprApplies() {
        return Boolean.FALSE;
    }

    public boolean canCollectPersonalInformation() {
        return false;
    }

    public boolean shouldShowConsentDialog() {
        return false;
    }
}
