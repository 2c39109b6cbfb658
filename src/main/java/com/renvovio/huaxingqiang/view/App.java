/*
 * Application subclass that holds process-wide state: the instance captured in onCreate, a static
 * BLE service reference set through setService, and a static device list. showNotification builds
 * a persistent notification from a custom layout that shows a device name and an online or offline
 * status. It wires the layout's three buttons to broadcasts for NotificationReceiver, each told
 * apart by a button_id extra and its own request code. Code that dereferences App.service relies
 * on setService having run first.
 */
package com.renvovio.huaxingqiang.view;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.renvovio.huaxingqiang.R;
import com.renvovio.huaxingqiang.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    /**
     * Static, so setService writing through an instance still updates the one reference that the
     * activities and NotificationReceiver read.
     */
    public static BluetoothLeService service;
    private static App instance;
    /**
     * Shared device list that MainActivity.onResume and NotificationReceiver read; it is created
     * once and never replaced in this class.
     */
    public static List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    private String logTag = "App>>>";
    //广播参数
    public static String notificationAction = "com.renvovio.huaxingqiang.ACTION_NOTIFICATION_BUTTON";

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns non-null only after this has run.
        setInstance();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void setInstance() {
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Wraps an Intent with no component or action in an activity PendingIntent with request code
     * 1; the caller supplies the flags, and the result becomes the notification's content intent.
     */
    public PendingIntent buildPendingIntent(int flag) {

        Intent back = new Intent();
        return PendingIntent.getActivity(this, 1, back, flag);
    }

    public void setService(BluetoothLeService service) {
        // Writes the static field through instance syntax, so the latest call replaces any earlier
        // service.
        this.service = service;
    }


    /**
     * 弹出Notification
     */
    public void showNotification(String name, boolean isConnect) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 自定义布局
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.custom_notification);

        // 需要在自定义布局中显示的内容，在这里传递参数
        view.setTextViewText(R.id.tv_name, name);
        // isConnect only picks which status string is shown; name is displayed as passed in.
        view.setTextViewText(R.id.tv_con_status, getString(isConnect ? R.string.tv_ble_online : R.string.tv_ble_offline));
        Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
        intent.setAction(notificationAction); // 响应的动作名称自定义，如MYACTION
        // NotificationReceiver maps button_id 1 to unlock, 2 to lock confirmation and 3 to cancel.
        intent.putExtra("button_id", 1); // 参数

        PendingIntent unlockIntent = null;// 开锁
        PendingIntent lockIntent = null;// 确认锁
        PendingIntent cancelIntent = null;// 取消

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The same Intent is reused for all three buttons with only the extra changed, so each
            // PendingIntent needs its own request code (1, 2, 3); PendingIntent matching ignores
            // extras, so equal codes would make the buttons share one.
            unlockIntent = PendingIntent.getBroadcast(App.this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            // Below S, FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
            // the same request code, so a rebuilt notification carries the current button_id.
            unlockIntent = PendingIntent.getBroadcast(App.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        view.setOnClickPendingIntent(R.id.btn_unlock, unlockIntent);
        intent.putExtra("button_id", 2); // 参数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            lockIntent = PendingIntent.getBroadcast(App.this, 2, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            lockIntent = PendingIntent.getBroadcast(App.this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        view.setOnClickPendingIntent(R.id.btn_lock, lockIntent);


        intent.putExtra("button_id", 3); // 参数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cancelIntent = PendingIntent.getBroadcast(App.this, 3, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            cancelIntent = PendingIntent.getBroadcast(App.this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        view.setOnClickPendingIntent(R.id.btn_cancel, cancelIntent);
        Notification notify;

        // The cast requires the launcher mipmap to load as a BitmapDrawable.
        Bitmap largeBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();

        // Chosen per SDK level and passed to buildPendingIntent for the content intent.
        int notifyFlag = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notifyFlag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            notifyFlag = 2 | PendingIntent.FLAG_IMMUTABLE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, so every call targets the same channel; creating
            // a channel that already exists does not reset its importance.
            String channelId = getPackageName();
            NotificationChannel channel = new NotificationChannel(channelId, "PushService", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.setShowBadge(false);
            // VISIBILITY_SECRET keeps this notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId);
            notify = builder.setCustomContentView(view)
                    .setContentIntent(buildPendingIntent(notifyFlag))
                    .setWhen(System.currentTimeMillis())
                    .setTicker("")
                    .setOngoing(true)
                    .setContentText("")
                    .setContentTitle("")
                    .setLargeIcon(largeBitmap)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
        } else {
            // Pre-O branch: there is no channel, so the priority set here takes the place of
            // channel importance.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                    .setCustomContentView(view)
                    .setContentIntent(buildPendingIntent(notifyFlag))
                    .setWhen(System.currentTimeMillis())
                    .setTicker("")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(true)
                    .setContentText("")
                    .setContentTitle("")
                    .setLargeIcon(largeBitmap)
                    .setSmallIcon(R.mipmap.ic_launcher);
            notify = notification.build();
        }
        // Plain assignment replaces every flag the builder set, leaving only FLAG_ONGOING_EVENT.
        notify.flags = Notification.FLAG_ONGOING_EVENT; // 常驻通知，点击的时候不消失
        // The fixed id 1 makes each call replace the previous notification instead of adding
        // another.
        notificationManager.notify(1, notify);

        Log.e(logTag, "showNotification name=" + name + ">>isConnected " + isConnect);
    }
}
