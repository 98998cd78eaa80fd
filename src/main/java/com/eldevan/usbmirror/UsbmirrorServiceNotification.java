/*
 * Builds and posts the foreground service notification and turns taps on it into a callback. The
 * constructor stores the notification fields and registers a click receiver. buildNotification
 * creates the low-importance channel on Android O and later when it is missing, attaches a
 * broadcast PendingIntent for the click action and posts the notification under the stored id.
 * release unregisters the receiver, which sits in a static field, so one registration is shared by
 * every instance in the process.
 */
package com.eldevan.usbmirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public final class UsbmirrorServiceNotification
{
    public interface NotificationCallback
    {
        void click();
    }

    /**
     * As an inner class it reads the callback of the instance that created it; a click with a null
     * callback does nothing.
     */
    public class NotificationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ACTION_USBMIRROR_NOTIFICATION_CLICKED)) {
                NotificationCallback callback = notificationCallback;

                if (callback != null) {
                    callback.click();
                }
            }
        }
    }

    public static String ACTION_USBMIRROR_NOTIFICATION_CLICKED = "com.usbmirror.action.notification.clicked";

    /**
     * Shared by all instances: only the first to register installs a receiver, any instance's
     * release removes it, and the next constructor then registers a new one bound to its own
     * context and callback.
     */
    public static NotificationReceiver mNotificationReceiver = null;

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private Integer notificationId = null;
    private Integer notificationIcon = null;
    private String notificationTitle = null;
    private String notificationText = null;
    private String notificationChannelId = null;
    private String notificationChannelName = null;
    private String notificationChannelDescription = null;
    private NotificationCallback notificationCallback = null;

    public UsbmirrorServiceNotification(Context context, Integer id, Integer icon, String title, String text, String channelId, String channelName, String channelDescription, NotificationCallback callback)
    {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = id;
        notificationIcon = icon;
        notificationTitle = title;
        notificationText = text;
        notificationChannelId = channelId;
        notificationChannelName = channelName;
        notificationChannelDescription = channelDescription;
        notificationCallback = callback;

        registerReceiver();
    }

    public void release()
    {
        unregisterReceiver();
    }

    private boolean channelExists()
    {
        return mNotificationManager.getNotificationChannel(notificationChannelId) != null;
    }

    private void createChannel()
    {
        NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(notificationChannelDescription);
        mNotificationManager.createNotificationChannel(channel);
    }

    /**
     * The SDK check comes first and short-circuits, so getNotificationChannel, which exists only
     * from Android O, is never called on older versions.
     */
    private boolean shouldCreateChannel()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelExists();
    }

    private void registerReceiver()
    {
        if (mNotificationReceiver == null) {
            mNotificationReceiver = new NotificationReceiver();

            IntentFilter filter = new IntentFilter(ACTION_USBMIRROR_NOTIFICATION_CLICKED);

            ContextCompat.registerReceiver(mContext, mNotificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterReceiver()
    {
        if (mNotificationReceiver != null) {
            mContext.unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    public Notification buildNotification(){
        if (shouldCreateChannel()) {
            createChannel();
        }

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, notificationChannelId);

        Intent clickIntent = new Intent(ACTION_USBMIRROR_NOTIFICATION_CLICKED);
        // The request code is 0 and the intent is always the same, so every build gets a matching
        // PendingIntent that broadcasts ACTION_USBMIRROR_NOTIFICATION_CLICKED.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(mContext, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(clickPendingIntent);

        // With setOnlyAlertOnce, posting again under the same id alerts only the first time.
        notificationBuilder
                .setSmallIcon(notificationIcon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

        Notification notification = notificationBuilder.build();
        // The notification is posted here and also returned, so a caller that passes it to
        // startForeground with the same id updates the one already shown.
        mNotificationManager.notify(notificationId, notification);

        return notification;
    }
}
