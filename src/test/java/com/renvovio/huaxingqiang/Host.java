package com.renvovio.huaxingqiang;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.renvovio.huaxingqiang.service.BluetoothLeService;
import com.renvovio.huaxingqiang.service.GattUtils;
import com.renvovio.huaxingqiang.view.DeviceFragment;
import com.renvovio.huaxingqiang.view.DeviceInfo;
import com.renvovio.huaxingqiang.view.MainActivity;
import com.renvovio.huaxingqiang.view.UserListFragment;
import com.renvovio.safedoor.util.DeviceStorage;

import java.time.Duration;

import lock.SecurityDoorLock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The host's part of a run: what Android and the phone do for the app under Robolectric. */
public class Host {
    /**
     * The address every test lock uses.
     */
    public static final String LOCK = "AA:BB:CC:DD:EE:01";

    /** Permissions granted, Bluetooth LE there and on, location on; no lock connected yet. */
    public static Application prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Static fields are reset so nothing from an earlier test carries over.
        BluetoothLeService.selectedDevice = null;
        DeviceFragment.isSearching = false;
        // a new process starts with the password that the users tab asks the lock with first
        ReflectionHelpers.setStaticField(UserListFragment.class, "defaultPassword", 123456);
        return app;
    }

    /** A lock stored as the app stores an added one. */
    public static DeviceInfo storeLock(String address, String mode, int distance) {
        DeviceInfo device = new DeviceInfo("Security door", address, mode, 1, distance, 1, 0);
        DeviceStorage.addDevice(RuntimeEnvironment.getApplication(), device);
        return device;
    }

    /** A lock stored at distance -80 whose users include this phone, in range at this signal strength. */
    public static SecurityDoorLock knownLock(String mode, int rssi) {
        prepareDevice();
        // Stored at -80; a lock in range at -60 is stronger, so the scan auto-connects to it.
        storeLock(LOCK, mode, -80);
        SecurityDoorLock lock = new SecurityDoorLock(LOCK);
        // The phone's MAC is added as a user, so the connect check passes.
        lock.addUser(GattUtils.getMacAddress(RuntimeEnvironment.getApplication()), "me");
        lock.setInRange(rssi);
        return lock;
    }

    /** Starts the app and lets it connect to the lock in range. */
    public static MainActivity startConnected() throws Exception {
        MainActivity main = start();
        // Time for the scan, connect and connect check.
        idle(2000);
        return main;
    }

    /** Launches the launcher activity, lets the splash pass, and starts the service and activity it started. */
    public static MainActivity start() throws Exception {
        Application app = prepareDevice();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();
        waitSplash();
        startService(shadowOf(app).getNextStartedService());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Creates the service that the app started and lets activities bind to it. */
    public static BluetoothLeService startService(Intent intent) {
        // Created by hand; binding is routed to this instance, so activities share it.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, BluetoothLeService.class), service.onBind(intent));
        return service;
    }

    /** The splash counts its 3 s on the wall clock, and its message on the main looper. */
    public static void waitSplash() throws InterruptedException {
        // The real sleep covers the splash's wall-clock wait; the idle then delivers its message.
        Thread.sleep(3000);
        idle(3000);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets time pass on the main looper, with room for the app's background threads. */
    public static void idle(long millis) throws InterruptedException {
        // Main-looper time moves in 100 ms steps with 10 ms of real sleep each: idle(1000) is 10
        // steps and about 110 ms real.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Thread.sleep(10);
        // Runs whatever is due at the final time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
