/*
 * Checks the ongoing notification against a SecurityDoorLock from Host.knownLock at signal
 * strength -60. It reads the notification's name and status texts after the connection, then
 * checks what each button does to the lock's locked flag or to the notification itself. Button
 * taps reach the app as broadcasts to NotificationReceiver carrying a button_id extra, sent either
 * through the inflated remote views or directly. The last test sends the adapter's state-change
 * broadcasts and reads App.service.connected.
 */
package com.renvovio.huaxingqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvovio.huaxingqiang.view.App;
import com.renvovio.huaxingqiang.view.MainActivity;
import com.renvovio.huaxingqiang.view.NotificationReceiver;

import lock.SecurityDoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notification's buttons drive the connected lock; Bluetooth turned off and on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void theNotificationButtonsReachTheLock() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        MainActivity main = Host.start();
        // Two seconds let the scan find the lock, which advertises every 500 ms while in range,
        // and let the connection and its checks finish before the notification is read.
        Host.idle(2000);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system's part of a tap: it sends the button's PendingIntent. Android keeps a copy of the Intent
        // for each of the three, Robolectric the one Intent that showNotification reuses, so the request code,
        // which showNotification gives as each button's id, is put back here.
        View view = shadowOf(manager).getNotification(1).contentView.apply(main, new FrameLayout(main), (v, intent, response) -> {
            main.sendBroadcast(new Intent(shadowOf(intent).getSavedIntent()).putExtra("button_id", shadowOf(intent).getRequestCode()));
            return true;
        });
        // The name is the lock's Bluetooth device name, and the status shows the online text once
        // connected.
        assertEquals("Security door", ((TextView) view.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(main.getString(R.string.tv_ble_online), ((TextView) view.findViewById(R.id.tv_con_status)).getText().toString());

        // The unlock tap ends in the lock's open command, which clears its locked flag. The lock
        // tap sets the flag again, and cancel removes the notification entirely.
        view.findViewById(R.id.btn_unlock).performClick();
        Host.idle(100);
        assertFalse(lock.isLocked());
        view.findViewById(R.id.btn_lock).performClick();
        Host.idle(100);
        assertTrue(lock.isLocked());
        view.findViewById(R.id.btn_cancel).performClick();
        Host.idle(100);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void unlockingFromTheNotificationWorksOnAnotherTab() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        // The lock is connected before the switch to the users tab, so the unlock comes from the
        // receiver alone, with the device page no longer showing.
        MainActivity main = Host.startConnected();
        main.findViewById(R.id.rb_user).performClick();
        Host.idle(100);
        // button_id 1 leads to an unlock, as the lock's state after it shows.
        main.sendBroadcast(new Intent(main, NotificationReceiver.class).setAction(App.notificationAction).putExtra("button_id", 1));
        Host.idle(100);
        assertFalse(lock.isLocked());
    }

    @Test
    public void bluetoothOffDisconnectsAndOnScansAgain() throws Exception {
        Host.knownLock("home", -60);
        MainActivity main = Host.start();
        Host.idle(2000);
        // Turning the adapter off through its state broadcast drops the connection.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.idle(100);
        assertFalse(App.service.connected);

        // Turning the adapter back on restarts scanning. The lock is still in range and
        // advertising every 500 ms, so two seconds are enough to reconnect.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.idle(2000);
        assertTrue(App.service.connected);
    }
}
