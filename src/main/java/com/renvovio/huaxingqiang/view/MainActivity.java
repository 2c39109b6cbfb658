/*
 * Main screen with three tabs (device, users, settings) that swap fragments into one container,
 * and a tab bar that slides in when a BLE device is connected and out when it is not. Connection
 * state arrives in two ways: BLUETOOTH_CONNECT and BLUETOOTH_DISCONNECT broadcasts received only
 * while the activity is resumed, and a check in onResume against App.service and App.devices.
 * onCreate prompts the user to open location settings when location is off. initViews acquires a
 * partial wake lock that onDestroy releases. The back key must be pressed twice within two seconds
 * before the system handles it.
 */
package com.renvovio.huaxingqiang.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renvovio.huaxingqiang.R;
import com.renvovio.huaxingqiang.service.BluetoothLeService;

public class MainActivity extends Activity implements View.OnClickListener {
    private FragmentManager fragmentManager;
    private DeviceFragment deviceFragment;
    private UserListFragment userFragment;
    private SettingFragment settingFragment;
    private RadioGroup tabGroup;
    private RadioButton deviceTab;
    private RadioButton userTab;
    private RadioButton settingTab;
    private PowerManager.WakeLock wakeLock;
    /**
     * Counts onDestroy calls on this instance so the wake lock is released only once.
     */
    private int destroyCount = 0;
    private static String logTag = "MainActivity >>>";
    /**
     * True between onPause and onResume; the disconnect handler checks it so that it does not
     * switch fragments while the activity is in the background.
     */
    private boolean paused = false;
    private Toast toast;
    /**
     * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
     * activity is in front.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            System.out.println("123mtr: 蓝牙-->" + action);
            // On disconnect the tab bar is hidden, and when the activity is in front it is also
            // sent back to the device tab.
            if (action.equals("com.renvovio.huaxingqiang.view.BLUETOOTH_DISCONNECT")) {
                updateTabBar(false);
                if (!paused) {
                    // If the device tab was already checked, setChecked fires no change event, so
                    // the explicit switchFragment call is what makes sure the device fragment is
                    // shown.
                    deviceTab.setChecked(true);
                    switchFragment(R.id.rb_device);
                }
            } else if (action.equals("com.renvovio.huaxingqiang.view.BLUETOOTH_CONNECT")) {
                updateTabBar(true);
            }

        }

    };

    private int exitPressCount = 0;
    private Handler handler = new Handler();

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (!isLocationEnabled()) {
            showLocationDialog();
        }
        initViews();
        bindTabListener();
    }

    /**
     * The three fragments are created once in initViews and reused; each call commits a new
     * replace on the same container, and unknown ids are ignored.
     */
    private void switchFragment(int id) {
        switch (id) {
            case R.id.rb_device:
                fragmentManager.beginTransaction().replace(R.id.lt_view, deviceFragment).commit();
                break;
            case R.id.rb_user:
                fragmentManager.beginTransaction().replace(R.id.lt_view, userFragment).commit();
                break;
            case R.id.rb_setting:
                fragmentManager.beginTransaction().replace(R.id.lt_view, settingFragment).commit();
                break;
            default:
                break;
        }
    }

    private IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvovio.huaxingqiang.view.BLUETOOTH_CONNECT");
        intentFilter.addAction("com.renvovio.huaxingqiang.view.BLUETOOTH_DISCONNECT");

        return intentFilter;
    }

    private void initViews() {
        tabGroup = findViewById(R.id.rg_tab);
        deviceTab = findViewById(R.id.rb_device);
        userTab = findViewById(R.id.rb_user);
        settingTab = findViewById(R.id.rb_setting);
        fragmentManager = getFragmentManager();
        deviceFragment = new DeviceFragment();
        userFragment = new UserListFragment();
        settingFragment = new SettingFragment();
        // This runs before bindTabListener, so the setChecked below does not trigger a second
        // replace through the listener.
        fragmentManager.beginTransaction().replace(R.id.lt_view, deviceFragment).commit();
        deviceTab.setChecked(true);

        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; it is acquired with
        // no timeout and held until onDestroy.
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ble_lock:" + "My Tag");
        wakeLock.acquire();
    }

    private void bindTabListener() {
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                switchFragment(checkId);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println(logTag + ">>>>>>>onDestroy");
        destroyCount++;
        // Releasing a wake lock that is no longer held throws, so only the first onDestroy of this
        // instance releases it.
        if (destroyCount == 1) {
            wakeLock.release();
        }

    }

    /**
     * The bar is animated only when its visibility actually changes. Showing it slides it up from
     * one bar height below into place; hiding it slides it down by its own height. Both take 500
     * ms, and the visibility is set right after the animation starts.
     */
    private void updateTabBar(boolean enable) {
        if (enable) {
            if (tabGroup.getVisibility() == View.GONE) {
                TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                        .RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0);
                ta.setDuration(500);
                tabGroup.startAnimation(ta);
                tabGroup.setVisibility(View.VISIBLE);
            }
        } else {
            if (tabGroup.getVisibility() == View.VISIBLE) {
                TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1);
                ta.setDuration(500);
                tabGroup.startAnimation(ta);
                tabGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Not cancelable, so the dialog closes only through one of its two buttons.
     */
    private void showLocationDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.tv_tip_unopened_location).setMessage(R.string.tv_tip_open_location_service)
                .setNegativeButton(R.string.tv_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton(R.string.tv_go_setting, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationSettings();
                        dialog.cancel();
                    }

                }).setCancelable(false).show();
    }

    private void openLocationSettings() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no activity handles the location settings action, startActivity throws and the
        // general settings screen is opened instead.
        try {
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            intent.setAction(Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }


    private void showToast(String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns false when the LOCATION_MODE setting is missing; any other mode except
     * LOCATION_MODE_OFF counts as enabled.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            LocationManager service = (LocationManager) this.getApplicationContext().getSystemService(LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED)
                service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onPause() {

        super.onPause();
        paused = true;
        unregisterReceiver(bluetoothReceiver);
        System.out.println(logTag + ">>>>>>>onPause");
    }

    @Override
    protected void onResume() {

        super.onResume();
        paused = false;
        registerReceiver(bluetoothReceiver, buildIntentFilter());
        // While the service reports a connection, the list is scanned for the selected device's
        // address; entries before the match are marked disconnected, and the match is marked
        // connected and shows the bar. Example: for devices A, B and C with B selected, A is
        // marked disconnected, B connected, and the method returns.
        if (App.devices != null && App.devices.size() > 1) {
            if (App.service.connected) {
                String address = BluetoothLeService.selectedDevice.getAddress();
                for (int i = 0; i < App.devices.size() - 1; i++) {
                    if (App.devices.get(i).getAddress().equals(address)) {
                        App.devices.get(i).setConnected(true);
                        updateTabBar(true);
                        return;
                    } else {
                        updateTabBar(false);
                        App.devices.get(i).setConnected(false);
                    }
                }
            } else {
                updateTabBar(false);
            }

        } else {
            updateTabBar(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 第一次按返回键只提示，2秒内再按才交给系统处理
            if (exitPressCount == 0) {
                exitPressCount++;
                showToast(getString(R.string.tv_tip_exist_app));
                // Resets the counter after 2000 ms, so a later back press starts a new
                // double-press check.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPressCount = 0;
                    }
                }, 2000);
                return false;
            }

        }

        return super.onKeyDown(keyCode, event);
    }
}
