/*
 * Builds SplashActivity against the Robolectric application and reads what it starts next: the
 * Bluetooth service, then MainActivity. The stored lock is already in App.devices by then. With
 * the adapter off, a dialog comes first, and its confirm asks the system to enable Bluetooth; the
 * main screen follows once the result returns with the adapter on. Without Bluetooth support,
 * confirming starts nothing.
 */
package com.renvovio.huaxingqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.renvovio.huaxingqiang.service.BluetoothLeService;
import com.renvovio.huaxingqiang.view.App;
import com.renvovio.huaxingqiang.view.MainActivity;
import com.renvovio.huaxingqiang.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** The splash loads the stored locks, asks for Bluetooth when it is off, then starts the service and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void storedLockIsLoadedAndMainStartsAfterThreeSeconds() throws Exception {
        Application app = Host.prepareDevice();
        Host.storeLock(Host.LOCK, "home", -70);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // At 2800 ms the splash has not started anything yet, and Host.waitSplash then waits out
        // the rest of its delay.
        Host.idle(2800);
        assertNull(shadowOf(app).getNextStartedActivity());

        Host.waitSplash();
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The stored lock comes first, with an entry of type -1 appended after it.
        assertEquals(2, App.devices.size());
        assertEquals(Host.LOCK, App.devices.get(0).getAddress());
        assertEquals(-1, App.devices.get(1).getType());
    }

    @Test
    public void bluetoothOffAsksFirstAndStartsOnceItIsOn() throws Exception {
        Application app = Host.prepareDevice();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.tv_permission_content),
                ((TextView) dialog.findViewById(R.id.tv_check_result)).getText().toString());
        // While the dialog is open the splash starts nothing, even after three seconds.
        Host.idle(3000);
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog.findViewById(R.id.btn_confirm).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled before the result is delivered, so the splash sees Bluetooth on
        // when it handles the result.
        shadowOf(splash.get()).receiveResult(request, Activity.RESULT_OK, null);
        Host.waitSplash();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutBluetoothConfirmStartsNothing() throws Exception {
        Application app = Host.prepareDevice();
        // With Bluetooth unsupported the splash still shows its dialog, but confirming it leads
        // nowhere.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Host.waitSplash();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
