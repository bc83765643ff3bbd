/*
 * Handles the stats list opened from FriendMenuClickListener, using that owner's activity, info
 * and id.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.Intent;

class ViewStatsItemClickListener
        implements DialogInterface.OnClickListener {
    final FriendMenuClickListener owner;

    ViewStatsItemClickListener(FriendMenuClickListener f) {
        owner = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // The flags are cleared before ShowStatsActivity opens, and the log reads them
                // afterward, so both values it records are false.
                owner.activity.mustDisconnect = false;
                owner.activity.mustStopPing = false;
                owner.activity.log(
                        "*** ViewStats - Disconnect/Ping State Changed - mustDisconnect:" +
                                owner.activity.mustDisconnect + " mustStopPing:" + owner.activity.mustStopPing );
                Intent intent = new Intent(owner.activity, ShowStatsActivity.class);
                // The player's info travels under the loadPlayer key, and request code 99
                // identifies this launch when the result comes back.
                intent.putExtra("loadPlayer", owner.info);
                owner.activity.startActivityForResult(intent, 99);
                break;
            case 1:
                // Versus and ratings requests are sent only when connection exists and is
                // connected; otherwise nothing happens, and index 3 (Cancel) matches no case.
                if ((owner.activity.connection != null) && (owner.activity.connection.isConnected())) {
                    owner.activity.connection.sendPlayerVersusStatRequest(owner.id);
                }
                break;
            case 2:
                if ((owner.activity.connection != null) && (owner.activity.connection.isConnected())) {
                    owner.activity.connection.sendPlayerRatingsRequest(owner.id);
                }
                break;
        }
    }
}
