/*
 * Logs each ad-consent status callback and, when the status really changes, stores 0 under
 * "last_config_update" in the app's default shared preferences.
 */
package com.norrato.cribbage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;

class ConsentListener implements ConsentStatusChangeListener {

	final CribbageApp app;

	ConsentListener(CribbageApp app) {
		super();
		this.app = app;
	}

	@Override
	public void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus, boolean canCollectPersonalInformation) {
		CribbageApp.log("onConsentStateChange oldConsentStatus:"+oldConsentStatus+" newConsentStatus:"+newConsentStatus+" canCollectPersonalInformation:"+canCollectPersonalInformation);
		// Callbacks whose old and new status are equal leave preferences untouched.
		if (oldConsentStatus != newConsentStatus) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getBaseContext());
			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putLong("last_config_update", 0L);
			// commit() writes synchronously, so the zeroed value is persisted before the callback
			// returns.
			prefsEdit.commit();
        }
    }
}
