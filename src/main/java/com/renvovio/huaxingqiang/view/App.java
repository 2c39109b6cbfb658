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
    public static BluetoothLeService service;
    private static App instance;
    public static List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    private String logTag = "App>>>";
    //广播参数
    public static String notificationAction = "com.renvovio.huaxingqiang.ACTION_NOTIFICATION_BUTTON";

    @Override
    public void onCreate() {
        super.onCreate();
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

    public PendingIntent buildPendingIntent(int flag) {

        Intent back = new Intent();
        return PendingIntent.getActivity(this, 1, back, flag);
    }

    public void setService(BluetoothLeService service) {
        this.service = service;
    }


    /**
     * 弹出Notification
     */
    public void showNotification(String name, boolean isConnect) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 自定义布局
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.custom_notification);

        // 需要在自定义布局中显示的内容，在这里传递参数
        view.setTextViewText(R.id.tv_name, name);
        view.setTextViewText(R.id.tv_con_status, getString(isConnect ? R.string.tv_ble_online : R.string.tv_ble_offline));
        Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
        intent.setAction(notificationAction); // 响应的动作名称自定义，如MYACTION
        intent.putExtra("button_id", 1); // 参数

        PendingIntent btn_open1Intent = null;// 开锁
        PendingIntent btn_openSecondIntent = null;// 确认锁
        PendingIntent btn_cancelIntent = null;// 取消

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            btn_open1Intent = PendingIntent.getBroadcast(App.this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            btn_open1Intent = PendingIntent.getBroadcast(App.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        view.setOnClickPendingIntent(R.id.btn_unlock, btn_open1Intent);
        intent.putExtra("button_id", 2); // 参数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            btn_openSecondIntent = PendingIntent.getBroadcast(App.this, 2, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            btn_openSecondIntent = PendingIntent.getBroadcast(App.this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        view.setOnClickPendingIntent(R.id.btn_lock, btn_openSecondIntent);


        intent.putExtra("button_id", 3); // 参数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            btn_cancelIntent = PendingIntent.getBroadcast(App.this, 3, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            btn_cancelIntent = PendingIntent.getBroadcast(App.this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        view.setOnClickPendingIntent(R.id.btn_cancel, btn_cancelIntent);
        Notification notify;

        Bitmap LargeBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();

        int notify_flag = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notify_flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            notify_flag = 2 | PendingIntent.FLAG_IMMUTABLE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getPackageName();
            NotificationChannel channel = new NotificationChannel(channelId, "PushService", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mNotificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId);
            notify = builder.setCustomContentView(view)
                    .setContentIntent(buildPendingIntent(notify_flag))
                    .setWhen(System.currentTimeMillis())
                    .setTicker("")
                    .setOngoing(true)
                    .setContentText("")
                    .setContentTitle("")
                    .setLargeIcon(LargeBitmap)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
        } else {
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                    .setCustomContentView(view)
                    .setContentIntent(buildPendingIntent(notify_flag))
                    .setWhen(System.currentTimeMillis())
                    .setTicker("")
                    .setPriority(0)
                    .setOngoing(true)
                    .setContentText("")
                    .setContentTitle("")
                    .setLargeIcon(LargeBitmap)
                    .setSmallIcon(R.mipmap.ic_launcher);
            notify = notification.build();
        }
        notify.flags = Notification.FLAG_ONGOING_EVENT; // 常驻通知，点击的时候不消失
        mNotificationManager.notify(1, notify);

        Log.e(logTag, "showNotification name=" + name + ">>isConnected " + isConnect);
    }
}
