// The app's own consent dialog, which sits in MoPub's package beside the MoPub stand-in: it shows the
// consent page that the home screen loads from the assets.
package com.mopub.common.privacy;

import android.content.Context;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

public class CribbageConsentDialogController {
    private final Context context;

    public CribbageConsentDialogController(Context context) {
        this.context = context;
    }

    public void showConsentDialog(String html) {
        new AlertDialog.Builder(context).setMessage(Html.fromHtml(html)).setPositiveButton(android.R.string.ok, null).show();
    }
}
