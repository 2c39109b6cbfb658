/*
 * Handles two kinds of broadcast. Notification buttons from App.showNotification either send
 * unlock or lock-confirm commands through App.service while it is connected, or cancel all
 * notifications and take the service out of the foreground. Bluetooth adapter state changes clear
 * the service's connection flags when Bluetooth turns off and start a device scan when it turns
 * on.
 */
package com.renvovio.huaxingqiang.view;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * 广播接收者，点击通知栏之后做出相应的操作
 * */
public class NotificationReceiver extends BroadcastReceiver {
    private String logTag = "NotificationReceiver >>";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 获取Action
        if (intent.getAction().equals(App.notificationAction)) {
            // 接收参数
            int buttonId = intent.getIntExtra("button_id", 0);
            System.out.println(logTag + "ACTION_NOTIFICATION_BUTTON ID=" + buttonId);

            switch (buttonId) {
                case 1:
                    // Commands go out only while the service reports a connection; otherwise the
                    // press is ignored.
                    if (App.service.connected) {
                        App.service.writeOpenFirst();
                    }

                    break;
                case 2:
                    if (App.service.connected) {
                        App.service.writeConfirmCommand();
                    }
                    break;
                case 3:
                    // 取消所有通知
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    // The true argument also removes the service's foreground notification.
                    App.service.stopForeground(true);
                    break;
            }
        } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            // Adapter state changes are ignored until App.setService has stored a service.
            if (App.service == null) return;
            switch (state) {
                //正在关闭，并且将所有有效的蓝牙连接释放，成功释放后，发送STATE_OFF intent.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    System.out.println(logTag + ">>>mReceiver BluetoothAdapter STATE_TURNING_OFF");
                    break;
                //完全禁用，没有连接存在。 任何先前连接的设备都已被释放。
                case BluetoothAdapter.STATE_OFF:
                    // Clears both flags so that code reading them sees neither a connection nor a
                    // connection attempt after Bluetooth goes off.
                    App.service.isConnecting = false;
                    App.service.connected = false;
                    System.out.println(logTag + ">>>mReceiver BluetoothAdapter STATE_OFF");
                    break;
                //正在启用。
                case BluetoothAdapter.STATE_TURNING_ON:
                    System.out.println(logTag + ">>>mReceiver BluetoothAdapter STATE_TURNING_ON");
                    break;
                //已启用。
                case BluetoothAdapter.STATE_ON:
                    // A scan starts only when App.devices holds more than one entry.
                    if (App.devices.size() > 1) {
                        App.service.scanDevices(true);
                    }
                    System.out.println(logTag + ">>>mReceiver BluetoothAdapter STATE_ON");
                    break;
                default:
                    break;
            }
        }
    }
}
