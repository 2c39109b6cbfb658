/*
 * Starts the app with a SecurityDoorLock already stored and lets the service find it. It then
 * checks App.service.connected, the selected device, App.devices and what the main screen shows.
 * Each test varies the lock's signal strength, stored mode or user list. A lock within its
 * distance connects and one past it waits, an "open" entry is unlocked on connect, and a lock that
 * no longer lists this phone is removed from storage. A lost link goes offline until the lock is
 * back in range.
 */
package com.renvovio.huaxingqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renvovio.huaxingqiang.service.BluetoothLeService;
import com.renvovio.huaxingqiang.view.App;
import com.renvovio.huaxingqiang.view.MainActivity;
import com.renvovio.safedoor.util.DeviceStorage;

import lock.SecurityDoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A stored lock in range and within its distance connects on its own; deleted users and lost links. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void aStoredLockWithinItsDistanceConnectsAndShowsConnected() throws Exception {
        Host.knownLock("home", -60);
        MainActivity main = Host.start();
        Host.idle(2000);

        assertTrue(App.service.connected);
        assertEquals(Host.LOCK, BluetoothLeService.selectedDevice.getAddress());
        assertTrue(App.devices.get(0).isConnected());
        // The normal connect check answers slot + 1, so an id of 1 means this phone holds slot 0.
        assertEquals(1, BluetoothLeService.ConnectionState.getCurrentUserId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rg_tab).getVisibility());
        assertEquals(main.getString(R.string.tv_ble_online), Host.text(main, R.id.tv_con_status));
    }

    @Test
    public void aLockPastItsDistanceWaitsUntilItComesCloser() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -90);
        Host.start();
        Host.idle(2000);
        assertFalse(App.service.connected);

        // Moving the lock to -70 is picked up by its next advertisement, within 500 ms, so one
        // second is enough.
        lock.setInRange(-70);
        Host.idle(1000);
        assertTrue(App.service.connected);
    }

    @Test
    public void anOpenModeLockIsUnlockedOnConnect() throws Exception {
        // With the stored "open" entry the lock receives its open command after connecting, which
        // clears its locked flag.
        SecurityDoorLock lock = Host.knownLock("open", -60);
        MainActivity main = Host.start();
        Host.idle(2000);
        assertFalse(lock.isLocked());
        assertEquals(main.getString(R.string.tv_lock_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLockThatDeletedThisUserIsRemoved() throws Exception {
        Host.prepareDevice();
        // The phone stores this lock, but the lock has no users, so its normal connect check finds
        // no match and answers 0xf1. The app then removes the stored entry and stays disconnected.
        Host.storeLock(Host.LOCK, "home", -80);
        new SecurityDoorLock(Host.LOCK).setInRange(-60);
        MainActivity main = Host.start();
        Host.idle(2000);

        assertFalse(App.service.connected);
        // Only the extra entry is left in the list, and the device page falls back to its
        // add-device title.
        assertEquals(1, App.devices.size());
        assertTrue(DeviceStorage.loadAllDevices(main).isEmpty());
        assertEquals(main.getString(R.string.tv_add_device), Host.text(main, R.id.tv_title));
    }

    @Test
    public void aLostLinkGoesOfflineEverywhere() throws Exception {
        SecurityDoorLock lock = Host.knownLock("home", -60);
        MainActivity main = Host.start();
        Host.idle(2000);
        // dropLink reports a disconnection and stops advertising, and while out of range the lock
        // also stops passing RSSI reads on.
        lock.dropLink();
        Host.idle(100);

        assertFalse(App.service.connected);
        assertFalse(App.devices.get(0).isConnected());
        assertEquals(View.GONE, main.findViewById(R.id.rg_tab).getVisibility());
        assertEquals(main.getString(R.string.tv_ble_offline), Host.text(main, R.id.tv_con_status));

        // setInRange restarts advertising because the lock was out of range, so the service finds
        // it again and reconnects.
        lock.setInRange(-70);
        Host.idle(1000);
        assertTrue(App.service.connected);
        assertEquals(main.getString(R.string.tv_ble_online), Host.text(main, R.id.tv_con_status));
    }
}
