/*
 * Runs the add-device screen. It scans for a Bluetooth LE peripheral named "Security door",
 * connects through a bound BluetoothLeService, and stores the device once the lock reports a user
 * number. Control goes from the search button to the scan callback, then to GATT broadcasts
 * handled by gattReceiver, and through Handler messages that end the scan after 8 s (what 0) or
 * send the connect check 500 ms after service discovery (what 1). handleResponse parses the 5-byte
 * reply and either shows a tip or calls saveDevice, which returns the address as the activity
 * result.
 */
package com.renvovio.huaxingqiang.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovio.huaxingqiang.R;
import com.renvovio.huaxingqiang.service.BluetoothLeService;
import com.renvovio.huaxingqiang.service.GattUtils;
import com.renvovio.safedoor.util.DeviceStorage;
import com.renvovio.safedoor.util.JniClient;

import java.util.List;

public class SearchActivity extends Activity {
    
    /**
     * Set to true by saveDevice only when a new entry was actually stored. Because it is static,
     * it keeps its value across instances of this activity.
     */
    public static boolean deviceSaved = false;//设备是否已经被保存

    private Button searchButton;//搜索按钮
    private ImageView lockImage;//安全门图片
    private TextView titleView;//标题栏标题
    private ImageButton titleRightButton;//标题栏右边按钮
    private Handler handler;

    /**
     * Set by the first matching advertisement so later scan results are ignored. It is cleared on
     * timeout, on connect and on disconnect. While it is true, pressing the search button only
     * shows a connecting tip.
     */
    private boolean deviceFound = false;//是否已经搜索到了设备
    private String logTag = "SearchActivity ";//日志输出标志

    /**
     * Address of the matched peripheral. saveDevice stores it and returns it under the "address"
     * extra.
     */
    private String deviceAddress = "";//搜索到的设备的地址
    private boolean connected = false;//设备是否已经连接上了

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeService service;
    private Toast toast;

    AnimationDrawable searchAnimation;

    /**
     * Supplies the service instance that every connect, discover, write and disconnect call here
     * uses. If initialize fails, the screen closes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SearchActivity.this.service = ((BluetoothLeService.LocalBinder)binder).getService();
            if (!SearchActivity.this.service.initialize()) {
                Log.e(logTag, "Unable to initialize Bluetooth");
                finish();
            }
            System.out.println(logTag+">>>>onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.out.println(logTag+"  onServiceDisconnected");
            service = null;
        }
    };

    /**
     * Called for each advertisement. Devices with no name are skipped, and only the first one
     * whose name equals "Security door" is taken. Removing the pending timeout (what 0) and
     * stopping the scan before connecting keeps the 8-second timeout from resetting the UI during
     * the connection.
     */
    @SuppressLint("MissingPermission")
    private BluetoothAdapter.LeScanCallback scanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    String deviceName = device.getName();
                    String address = device.getAddress();
                    if(deviceName != null && !deviceFound){
                        if(deviceName.equals("Security door")) {
                            System.out.println(logTag + ">>>>搜索到蓝牙：" + deviceName);
                            deviceAddress = address;
                            deviceFound = true;
                            handler.removeMessages(0);
                            bluetoothAdapter.stopLeScan(scanCallback);
                            // A false result closes the GATT client right away. A true result
                            // means the outcome arrives later as a broadcast to gattReceiver.
                            if (!service.connect(address)) {
                                //连接失败
                                service.closeGatt();
                            }
                        }
                    }

                }
            };

    /**
     * Logs each discovered service and characteristic. It also enables notifications on every
     * characteristic for which GattUtils.getProperty returns exactly "NOTIFY". The connect check
     * is only sent 500 ms after this method returns.
     */
    private void logGattServices(List<BluetoothGattService> gattServices) {
        // A null list from the service is ignored.
        if (gattServices == null) return;

        System.out.println("SearchActivity gattServices.size=>>>>>>>>" + gattServices.size());
        for(BluetoothGattService gattService : gattServices) {
            int serviceType = gattService.getType();
            Log.e(logTag, "-->service type:" + GattUtils.getServiceType(serviceType));
            Log.e(logTag, "-->includedServices size:" + gattService.getIncludedServices().size());
            Log.e(logTag, "-->service uuid:" + gattService.getUuid());

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                Log.e(logTag, "---->char uuid:" + gattCharacteristic.getUuid());

                int permission = gattCharacteristic.getPermissions();
                Log.e(logTag, "---->char permission:" + GattUtils.getPermission(permission));

                int property = gattCharacteristic.getProperties();
                Log.e(logTag, "---->char property:" + GattUtils.getProperty(property));
                if(GattUtils.getProperty(property).equals("NOTIFY")){
                    //如果该属性为通知型
                    System.out.println(logTag+" setCharacteristicNotification()");
                    service.setCharacteristicNotification(gattCharacteristic, true);//使能notify
                }else if(GattUtils.getProperty(property).equals("WRITE")){
                }

                // Only non-empty cached values are logged, decoded with the platform default
                // charset.
                byte[] data = gattCharacteristic.getValue();
                if (data != null && data.length > 0) {
                    Log.e(logTag, "---->char value:" + new String(data));
                }
            }
        }

    }

    /**
     * Drives the connection from the service's broadcasts: connected leads to service discovery,
     * discovery leads to the delayed connect check, and data leads to handleResponse. Only the
     * actions listed in createIntentFilter reach it.
     */
    private final BroadcastReceiver gattReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renvovio.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // Clearing the flag on connect lets the search button start a new scan again.
                deviceFound = false;
                System.out.println(logTag+" >>> Connected");
                service.discoverServices();
            } else if ("com.renvovio.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                System.out.println(logTag+" >>> disConnected");
                deviceFound = false;
                connected = false;
            } else if ("com.renvovio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                System.out.println(logTag+" >>>>Discovered");
                logGattServices(service.getSupportedGattServices());
                // Message 1 reaches sendConnectCheck 500 ms later, after the notification enables
                // requested just above.
                handler.sendEmptyMessageDelayed(1, 500);
            } else if ("com.renvovio.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.renvovio.bluetooth.le.EXTRA_DATA");
                System.out.println(logTag+">>>>>DATA.length="+data.length);
                handleResponse(data);
            } else if ("com.renvovio.bluetooth.le.ACTION_GATT_READ_RSSI".equals(action)) {
                intent.getIntExtra("read_rssi", -120);
            }
        }
    };

    //处理返回来的数据
    private void handleResponse(byte[] data) {
        System.out.println("-----------------------------------------------");
        
        // Only frames of exactly 5 bytes shaped 0xbb, 0x05, status, any, 0x0a are handled, and
        // anything else is ignored silently. The fourth byte is never checked. For example, bb 05
        // f4 xx 0a shows the no-permission tip.
        if(data.length == 5 && data[0] == (byte)0xbb && data[1] == 0x05 && data[4] == 0x0a){
            int tipId;
            // The status is compared as a signed Java byte, which is why the labels are cast to
            // byte. The codes f1, f2, f3 and f5 are only logged.
            switch (data[2]){
                case (byte)0xf0:
                    System.out.println(logTag+">>设备端用户超过上限10个");
                    tipId = R.string.tv_device_too_much;
                    break;
                case (byte)0xf1:
                    System.out.println(logTag+">>该用户已被删除权限");
                    return;
                case (byte)0xf2:
                    System.out.println(logTag+">>门锁在添加设备模式");
                    return;
                case (byte)0xf3:
                    System.out.println(logTag+">>用户已经在列表");
                    return;
                case (byte)0xf4:
                    System.out.println(logTag+">>设备未打开权限");
                    tipId = R.string.tv_no_permission;
                    break;
                case (byte)0xf5:
                    System.out.println(logTag+">>数据错误");
                    return;
                case (byte)0xe0:
                case (byte)0xe1:
                case (byte)0xe2:
                case (byte)0xe3:
                case (byte)0xe4:
                case (byte)0xe5:
                case (byte)0xe6:
                case (byte)0xe7:
                case (byte)0xe8:
                case (byte)0xe9:
                case (byte)0xea:
                    // For 0xe0 to 0xea, the low nibble is the existing user's number: 0xe3 gives
                    // 3, 0xea gives 10 and 0xe0 gives 0.
                    int userNumber = data[2]&0x0f;
                    System.out.println(logTag+">>用户已存在，编号="+userNumber);
                    service.disconnect();
                    saveDevice(userNumber);
                    return;
                default:
                    // Any other value is read as a newly assigned user number and accepted only in
                    // 1..10. Bytes from 0x80 up are negative as Java bytes and fall below 1, so
                    // 0xf6 is -10 and is dropped, while 0x07 saves user 7.
                    if(data[2] > 10 || data[2] < 1){
                        return;
                    }
                    System.out.println(logTag + ">>设备添加成功，编号="+data[2]);
                    service.disconnect();
                    saveDevice(data[2]);
                    return;
            }
            // Reached only from 0xf0 and 0xf4, the two cases that set tipId.
            showToast(getString(tipId));
            return;
        }
    }

    /**
     * Finishes the screen when the phone lacks BLE or has no adapter. Otherwise it starts the
     * system enable-Bluetooth request with code 1, without first checking isEnabled.
     */
    @SuppressLint("MissingPermission")
    private void checkBluetooth() {

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.tv_ble_not_support), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.tv_bluetooth_not_support), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 1);
    }

    @SuppressLint("MissingPermission")
    private void setupSearchButton() {
        // The lock image's background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        searchAnimation = (AnimationDrawable)lockImage.getBackground();
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!deviceFound) {
                    if (bluetoothAdapter == null) {
                        return;
                    }
                    if (bluetoothAdapter.isEnabled()) {
                        // The button's current label holds the toggle state: the search label
                        // starts a scan, and any other label cancels it.
                        if (searchButton.getText().toString().equals(getString(R.string.tv_search))) {
                            searchButton.setText(R.string.tv_cancel_search);
                            searchAnimation.start();
                            // startLeScan runs on a new thread and its result is only logged, so a
                            // failed start ends only through the 8 s timeout.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean result = bluetoothAdapter.startLeScan(scanCallback);
                                    System.out.println(logTag+">>>>>>startLeScan="+result);
                                }
                            }).start();

                            // If no device matches within 8000 ms, message 0 stops the scan,
                            // resets the button and animation, clears deviceFound and shows a
                            // not-found tip.
                            handler.sendEmptyMessageDelayed(0,8000);

                        } else {
                            searchButton.setText(R.string.tv_search);
                            searchAnimation.stop();
                            // Cancelling also drops the pending timeout, so its not-found tip does
                            // not appear later.
                            handler.removeMessages(0);
                            bluetoothAdapter.stopLeScan(scanCallback);
                        }
                    } else {
                        showToast(getString(R.string.tv_open_bluetooth));
                    }
                }else{
                    showToast(getString(R.string.tv_connecting_device));
                }
            }
        });
    }

    private void bindViews() {
        searchButton = findViewById(R.id.btn_search);
        lockImage = findViewById(R.id.iv_lock);
        titleView = findViewById(R.id.tv_title);
        titleRightButton = findViewById(R.id.ib_title_right);
        titleView.setText(R.string.tv_add_device);
        titleRightButton.setVisibility(View.GONE);
    }

    /**
     * Lists the five service broadcast actions that gattReceiver branches on. An action left out
     * here never reaches the receiver.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvovio.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.renvovio.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.renvovio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.renvovio.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("com.renvovio.bluetooth.le.ACTION_GATT_READ_RSSI");
        return filter;
    }

    /**
     * Compares the scanned address with every stored device. It adds a new "Security door" entry
     * with the given user index only when no address matches. In both cases it cancels the scan
     * timeout, returns RESULT_OK with the address, and closes the screen, so a duplicate still
     * counts as success for the caller.
     */
    private void saveDevice(int index) {
        service.disconnect();
        boolean saved = true;

        List<DeviceInfo> list = DeviceStorage.loadAllDevices(this);
        for (int i = 0; i < list.size(); i++) {
            DeviceInfo device = list.get(i);
            if (device.getAddress().equals(deviceAddress)) {
                System.out.println(logTag+">>>>>设备已存在");
                saved = false;
                break;
            }
        }
        if (saved){//不存在才保存
            DeviceInfo deviceInfo = new DeviceInfo("Security door",deviceAddress,index);
            DeviceStorage.addDevice(this,deviceInfo);
            deviceSaved = true;
        }

        handler.removeMessages(0);
        System.out.println(logTag+"saveDevice  " +deviceAddress);
        Intent intent = new Intent();
        intent.putExtra("address",deviceAddress);
        this.setResult(RESULT_OK,intent);
        finish();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        bindViews();
        checkBluetooth();
        this.setupSearchButton();

        // Created after setupSearchButton; the click listener reads this field only when pressed,
        // by which time onCreate has returned. It uses the looper of onCreate's thread, so both
        // messages update views on the main thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 0:
                        System.out.println(logTag+">>>>case 0   >>>");
                        bluetoothAdapter.stopLeScan(scanCallback);
                        searchButton.setText(getString(R.string.tv_search));
                        searchAnimation.stop();
                        deviceFound = false;
                        showToast(getString(R.string.tv_unsearched_device));
                        break;
                    case 1:
                        sendConnectCheck();
                        break;
                }
            }
        };
    }

    /**
     * Cancels the previous toast first, so a new message replaces it instead of queueing behind
     * it.
     */
    private void showToast(String content){
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(this,content,Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Binding and registering in onResume and undoing both here keeps each call paired.
        // Broadcasts sent while the screen is paused do not reach this receiver.
        unbindService(serviceConnection);
        unregisterReceiver(gattReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.bindService(new Intent(this, BluetoothLeService.class),this.serviceConnection,BIND_AUTO_CREATE);
        registerReceiver(gattReceiver, createIntentFilter());
    }

    /**连接确认*/
    private void sendConnectCheck() {
        // Runs off the main thread. JniClient.java2cEx receives an 11-byte buffer, the MAC bytes
        // and FIRST_CONNECT_CHECK, and the same buffer is then written through the service.
        new Thread(){
            @Override
            public void run() {
                super.run();
                byte writeData[] = new byte[11];
                JniClient.java2cEx(writeData,getMacBytes(),0,0,JniClient.FIRST_CONNECT_CHECK);
                System.out.println(logTag+">>>>>>writeDataRunnable FIRST_CONNECT_CHECK");
                service.writeData(writeData);
            }
        }.start();
    }

    /**
     * Parses the colon-separated hex MAC from GattUtils into a 13-byte array. For six groups,
     * bytes 0 to 5 hold the address and bytes 6 to 12 stay zero. "ab" parses to 171 and casts to
     * the byte 0xab. A group that is not hex throws NumberFormatException.
     */
    public byte[] getMacBytes(){
        byte[] mac = new byte[13];
        String macStr = GattUtils.getMacAddress(getApplicationContext());
        // A fixed fallback address is used when the lookup returns null or empty text.
        if(TextUtils.isEmpty(macStr)){
            macStr = "02:01:01:01:01:01";
        }
        String[] macArray = macStr.split(":");
        for (int i=0;i<macArray.length;i++){
            String byteStr = macArray[i];
            mac[i] = (byte)Integer.parseInt(byteStr,16);
        }
        return mac;
    }
}
