/*
 * Handles each advert answer in a fixed order. It stores the advert through KATSharedPreferences
 * and calls the app's KATEvent if one is given. Only when isApplicationOpen is false does it also
 * save the advert's assets and post a system notification whose tap opens the app's launch
 * activity.
 */
package com.ralrolio.sdk.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralrolio.sdk.utils.KATSharedPreferences;

/**
 * Takes the advert the backend answered an event with: stores it, hands it to the app's KATEvent
 * and, while the app is closed, announces it with a notification.
 */
public class KATBackendResponseManager {

    /**
     * The same id is used for every advert, so each new notification replaces the one before it.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;

    public KATBackendResponseManager(Context context) {
        this.context = context;
    }

    /**
     * A null advert means the backend had nothing for the event, and nothing is done.
     */
    public void checkBackEndResponse(int action, boolean isApplicationOpen, KATAdvert advert, KATEvent event) {
        if (advert == null) {
            return;
        }
        KATSharedPreferences.saveAdvertResponse(context, advert);
        // A null event is allowed; storing and the notification still happen.
        if (event != null) {
            event.onAdvertReceived(action, advert);
        }
        if (!isApplicationOpen) {
            KATSharedPreferences.saveNotiResponse(context, advert.getAssets());
            showNotification(advert);
        }
    }

    private void showNotification(KATAdvert advert) {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(advert.getTitle())
                .setContentText(advert.getMessage())
                .setAutoCancel(true);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This is null when the package has no launch activity, and the notification then has no
        // tap action. FLAG_UPDATE_CURRENT keeps a single PendingIntent and refreshes it each time.
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
