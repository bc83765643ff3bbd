/*
 * Receives alarm broadcasts and posts the Notification carried in the intent. A stage counter
 * stored under RESUME_GAME_NOTIFICATION_SUBMITTED in default shared preferences drives a reminder
 * sequence. At stage 1 or 2 it posts only for users who have played neither mode and whose use
 * count is at most 2; it then advances the stage and schedules the next alarm. Any other stage
 * posts without conditions.
 */
package com.norrato.cribbage;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID_EXTRA = "notification-id";
    public static String NOTIFICATION_EXTRA = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        CribbageApp application = (CribbageApp)context.getApplicationContext();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application.getBaseContext());
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // With nothing stored the stage reads as 0, which matches neither 1 nor 2 and takes the
        // final branch.
        int submissionStage = sp.getInt("RESUME_GAME_NOTIFICATION_SUBMITTED", 0);
        if(submissionStage==1) {
            // If this check fails, nothing is posted and the stage stays at 1, and this receiver
            // schedules no further alarm.
            if(application.hasNotPlayedSinglePlayer(application) && application.hasNotPlayedMultiplayer() && application.getUseCount()<=2) {
                // only notify users who have not played yet and rarely use the app
                Notification notification = intent.getParcelableExtra(NOTIFICATION_EXTRA);
                // A missing id extra falls back to 0.
                int id = intent.getIntExtra(NOTIFICATION_ID_EXTRA, 0);
                notificationManager.notify(id, notification);
                application.trackEvent("GAME", "SHOW", "RESUME_GAME_NOTIFICATION", 0, false);

                // resubmit alarm to be delivered again (6 days)
                SharedPreferences.Editor editor = sp.edit();
                // The stage is written before the next alarm is set, so the next delivery takes
                // the stage-2 branch.
                editor.putInt("RESUME_GAME_NOTIFICATION_SUBMITTED",2);
                editor.apply();

                PendingIntent pendingIntent = application.getGameNotificationPendingIntent(1002);
                // 6*24*60*60000 is 518,400,000 ms, six days, which fits in int. The
                // elapsed-realtime clock counts time since boot, and the WAKEUP type wakes the
                // device when the alarm fires.
                long futureInMillis = SystemClock.elapsedRealtime() + (6 * 24 * 60 * 60000);
                AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
                application.trackEvent("GAME", "SEND", "RESUME_GAME_NOTIFICATION", 1, false);
            }
        } else if(submissionStage==2) {
            // As at stage 1, failing this check leaves the stage at 2 and schedules nothing.
            if(application.hasNotPlayedSinglePlayer(application) && application.hasNotPlayedMultiplayer() && application.getUseCount()<=2) {
                // only notify users who have not played yet and rarely use the app
                Notification notification = intent.getParcelableExtra(NOTIFICATION_EXTRA);
                int id = intent.getIntExtra(NOTIFICATION_ID_EXTRA, 0);
                notificationManager.notify(id, notification);
                application.trackEvent("GAME", "SHOW", "RESUME_GAME_NOTIFICATION", 1, false);

                // resubmit alarm to be delivered again (1 week)
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("RESUME_GAME_NOTIFICATION_SUBMITTED",3);
                editor.apply();

                PendingIntent pendingIntent = application.getGameNotificationPendingIntent(1003);
                // Seven days is 604,800,000 ms, still within int range.
                long futureInMillis = SystemClock.elapsedRealtime() + (7 * 24 * 60 * 60000);
                AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
                application.trackEvent("GAME", "SEND", "RESUME_GAME_NOTIFICATION", 2, false);
           }
        } else {
            Notification notification = intent.getParcelableExtra(NOTIFICATION_EXTRA);
            int id = intent.getIntExtra(NOTIFICATION_ID_EXTRA, 0);
            notificationManager.notify(id, notification);
            // Ids above 2000 count as return-to-game notifications and leave the stage unchanged.
            // Ids of 2000 or less count as the last resume-game reminder.
            if (id > 2000) {
                application.trackEvent("GAME", "SHOW", "RETURN_TO_GAME_NOTIFICATION", 0, false);
            } else {
                application.trackEvent("GAME", "SHOW", "RESUME_GAME_NOTIFICATION", 2, false);

                SharedPreferences.Editor editor = sp.edit();
                // Stage 20 matches neither 1 nor 2, so any later delivery comes back to this
                // branch and posts without conditions.
                editor.putInt("RESUME_GAME_NOTIFICATION_SUBMITTED", 20);
                editor.apply();
            }
        }
    }
}
