/*
 * Shows an animated splash for at least 3 seconds while it checks Bluetooth support, runtime
 * permissions and whether Bluetooth is on, then starts BluetoothLeService and opens MainActivity.
 * onCreate loads the stored devices into App.devices, appends a placeholder entry, records
 * startTime and calls startIfReady. When a condition is missing, a dialog leads to the permission
 * request or the enable-Bluetooth request. Both result callbacks call startIfReady again, so the
 * check repeats until it passes or the user cancels.
 */
package com.renvovio.huaxingqiang.view;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvovio.huaxingqiang.R;
import com.renvovio.huaxingqiang.service.BluetoothLeService;
import com.renvovio.safedoor.util.DeviceStorage;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {

    private ImageView splashImage;
    /**
     * Set in onCreate just before the first readiness check. finishSplash measures the 3-second
     * minimum from here.
     */
    private long startTime = 0;
    private Handler handler;
    /**
     * Message code that reruns finishSplash once the remaining splash time has passed.
     */
    private final int nextMessageWhat = 1;
    private final int permissionRequestCode = 100;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Either finishes the splash or shows the dialog again. It is called from onCreate and from
     * both result callbacks, so each refusal brings the dialog back.
     */
    private void startIfReady() {
        boolean perm = checkPermissions(false);
        boolean bt   = isBluetoothEnabled();
        if (perm && bt) {
            finishSplash();
        } else {
            showPermissionDialog();
        }
    }
    private boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.isEnabled();
    }
    /**
     * Enforces at least 3000 ms since startTime. At 1200 ms elapsed it posts message 1 to run 1800
     * ms later; that message calls back here, and the elapsed time now passes the check.
     */
    private void finishSplash() {
        long elapsedTime = System.currentTimeMillis() - startTime;
        if (elapsedTime >= 3000) {
            startService(new Intent(SplashActivity.this, BluetoothLeService.class));
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else {
            handler.sendEmptyMessageDelayed(nextMessageWhat, 3000 - elapsedTime);
        }
    }
    private void showPermissionDialog() {
        LayoutInflater inflater = LayoutInflater.from(SplashActivity.this);
        View layout = inflater.inflate(R.layout.alert_dialog_check_distance, null);
        TextView tvTitle = layout.findViewById(R.id.tv_check_result);
        TextView tvEnter = layout.findViewById(R.id.enter_text);
        Button btnCancel = layout.findViewById(R.id.btn_cancel);
        Button btnEnter = layout.findViewById(R.id.btn_confirm);
        TextView tvTime = layout.findViewById(R.id.tv_time);
        ThemedDialog dialog = new ThemedDialog(this, R.style.MyDialogStyle);

        tvTime.setVisibility(View.GONE);
        dialog.setCanceledOnTouchOutside(false);
        tvEnter.setText(R.string.tv_tips);
        tvTitle.setText(R.string.tv_permission_content);
        int paddingOfDp10 = dpToPx(SplashActivity.this, 10);
        tvTitle.setPadding(paddingOfDp10, paddingOfDp10, paddingOfDp10, paddingOfDp10);
        // Cancel closes the splash entirely.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Permissions are checked first. If any are missing, they are requested and the
                // result callback decides the next step. Only with all permissions granted does it
                // ask to enable Bluetooth or finish the splash.
                boolean perm = checkPermissions(false);
                System.out.println("123mtr："+perm);
                if (perm) {
                    boolean bt = isBluetoothEnabled();
                    System.out.println("123mtr  2："+bt);
                    if (!bt) {
                        requestBluetoothEnable();
                    } else {
                        finishSplash();
                    }
                } else {
                    checkPermissions(true);
                }
            }
        });
        dialog.show();
        dialog.setContentView(layout);
    }
    public static int dpToPx(Context context, int dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: density 2.75 and 10 dp give
        // 27.5 + 0.5 = 28.
        return (int)(getDensity(context) * dip + 0.5);
    }
    public static float getDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }
    /**
     * return false : 与要求相比，一个或多个权限不足
     * return true : 已满足
     */
    public boolean checkPermissions(boolean request) {

        List<String> permissions = new ArrayList<>();

        // Below API 23 nothing is checked, so the list stays empty and the method returns true.
        // API 23 to 30 need the two location permissions, and API 31 and up need the three
        // Bluetooth ones.
        int api = Build.VERSION.SDK_INT;
        if (api >= Build.VERSION_CODES.M && api < Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        if (api >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
        }

        // With request set, only the missing permissions are asked for. The return value still
        // reflects the state before the request.
        if (request && !permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                    permissionRequestCode);
        }
        return permissions.isEmpty();
    }

    /**
     * Does nothing on API 31 and up without BLUETOOTH_CONNECT, with no adapter, or when Bluetooth
     * is already on. In those cases onActivityResult is not called, so startIfReady does not run
     * again from here.
     */
    private void requestBluetoothEnable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (bluetoothAdapter == null) {
            return;
        }
        boolean enabled = bluetoothAdapter.isEnabled();
        if (!enabled) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the enable request. The readiness check reruns whatever the user chose, so a
        // refusal shows the dialog again.
        if (requestCode == 1) {
            startIfReady();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not read, because startIfReady rechecks the permissions itself.
        if (requestCode == permissionRequestCode) {
            startIfReady();
        }
    }

    /**
     * Missing BLE or a missing adapter only shows a toast here. bluetoothAdapter then stays null
     * and isBluetoothEnabled returns false, so startIfReady keeps showing the dialog.
     */
    private void checkBluetoothSupport() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.tv_ble_not_support), Toast.LENGTH_SHORT).show();
        }
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.tv_bluetooth_not_support), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Runs on the main looper. Returning false lets the Handler's own handleMessage run as
        // well, which does nothing here.
        handler = new Handler(Looper.getMainLooper(),new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case nextMessageWhat:
                        finishSplash();
                        break;
                }
                return false;
            }
        });
        splashImage = findViewById(R.id.frist_lock);
        splashImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.anim_start_loading));
        AnimationDrawable anim = (AnimationDrawable)splashImage.getDrawable();
        anim.start();

        checkBluetoothSupport();

        // App.devices holds the stored devices followed by one extra entry with address "000" and
        // index -1, labelled with the add-device text.
        App.devices = DeviceStorage.loadAllDevices(this);
        DeviceInfo add = new DeviceInfo(getString(R.string.tv_add_device),"000",-1);
        App.devices.add(add);

        startTime = System.currentTimeMillis();
        startIfReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending messages stops a delayed finishSplash from starting the service and
        // MainActivity after this activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
