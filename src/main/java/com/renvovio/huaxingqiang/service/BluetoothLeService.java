/*
 * Runs the Bluetooth LE link to saved door locks as a bound Android service. scanCallback
 * auto-connects to a stored, switched-on lock whose signal is strong enough. gattCallback then
 * discovers services, enables notifications and sends a connect check carrying the phone's MAC,
 * and handleData turns the lock's notified answers into listener calls. A link counts as connected
 * only after the lock accepts that check, and until then isConnecting blocks further scan hits.
 * State is shared with the app through App.devices, App.getInstance, the static selectedDevice and
 * DeviceFragment.isSearching; while isSearching is set, service discovery and answer handling are
 * skipped.
 */
package com.renvovio.huaxingqiang.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.renvovio.huaxingqiang.view.App;
import com.renvovio.huaxingqiang.view.DeviceFragment;
import com.renvovio.huaxingqiang.view.DeviceInfo;
import com.renvovio.safedoor.util.DeviceStorage;
import com.renvovio.safedoor.util.JniClient;

import java.util.List;

/**
 * 蓝牙服务：扫描、连接门锁，收发命令帧，并把 GATT 事件以广播发出
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {
    public final static String ACTION_GATT_CONNECTED = "com.renvovio.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.renvovio.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.renvovio.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.renvovio.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_READ_RSSI = "com.renvovio.bluetooth.le.ACTION_GATT_READ_RSSI";
    public final static String EXTRA_DATA = "com.renvovio.bluetooth.le.EXTRA_DATA";

    /**
     * Set to the lock whose connect check succeeded; it is static so other code can read it, and a
     * disconnect does not clear it.
     */
    public static DeviceInfo selectedDevice;
    /**
     * True only between the lock accepting the connect check and the next GATT disconnect, not
     * merely while the GATT link is up.
     */
    public boolean connected = false;
    /**
     * Set by a qualifying scan hit and cleared by the check answer, a user-deleted answer, a
     * failed connect or any disconnect; while set, scan results are ignored.
     */
    public boolean isConnecting = false;

    private String logTag = "BluetoothLeService >>>";
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * At most one GATT client is held: connect closes the previous one before replacing it, and
     * closeGatt nulls it.
     */
    private BluetoothGatt bluetoothGatt;
    private Handler handler = new Handler(Looper.getMainLooper());

    private ConnectionListener connectionListener;
    private PasswordListener passwordListener;
    private RssiListener rssiListener;
    private UserListener userListener;

    /**
     * Reads the signal once a second and reposts itself even while no GATT client exists, so the
     * loop ends only through setRssiPolling(false) or onDestroy.
     */
    private final Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothGatt != null) {
                bluetoothGatt.readRemoteRssi();
            }
            handler.postDelayed(this, 1000);
        }
    };

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results are ignored while the search screen is active or a link is up or being
            // set up.
            if (DeviceFragment.isSearching || connected || isConnecting) {
                return;
            }
            int position = indexOf(device.getAddress());
            if (position < 0) {
                return;
            }
            // With a stored distance of -80, an advertised -60 passes the test below and -90 does
            // not, since readings nearer zero are stronger.
            DeviceInfo info = App.devices.get(position);
            // 开关打开并且信号不弱于校验过的距离才自动连接
            if (info.getConnectable() == 1 && rssi >= info.getRssi()) {
                System.out.println(logTag + "connect " + info.getAddress() + " rssi=" + rssi);
                // Scanning stops and isConnecting is set before connecting so later scan results
                // cannot start a second attempt; if connectGatt fails, the flag is reset and
                // scanning resumes.
                bluetoothAdapter.stopLeScan(this);
                isConnecting = true;
                if (!connect(info.getAddress())) {
                    isConnecting = false;
                    closeGatt();
                    scanDevices(true);
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // With the search screen open the link stays up but no services are discovered, so
                // no connect check is sent.
                if (!DeviceFragment.isSearching) {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
                // Cleared on every disconnect, so a connection attempt that never completes also
                // ends the pending state.
                isConnecting = false;
                // Flags, notification, broadcast and listener run only if the lock had accepted
                // the check; selectedDevice is non-null then because onConnectChecked sets it
                // together with connected.
                if (connected) {
                    connected = false;
                    for (int i = 0; i < App.devices.size(); i++) {
                        App.devices.get(i).setConnected(false);
                    }
                    App.getInstance().showNotification(selectedDevice.getName(), false);
                    sendBroadcast(new Intent("com.renvovio.huaxingqiang.view.BLUETOOTH_DISCONNECT"));
                    if (connectionListener != null) {
                        connectionListener.onConnectionChanged(indexOf(selectedDevice.getAddress()));
                    }
                }
                // 连接断开后继续扫描已保存的门锁
                scanDevices(true);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            if (DeviceFragment.isSearching) {
                return;
            }
            // Notifications are enabled before the check is sent so the lock's answer arrives
            // through onCharacteristicChanged and is parsed in handleData.
            BluetoothGattCharacteristic notify = findCharacteristic("NOTIFY");
            if (notify != null) {
                setCharacteristicNotification(notify, true);
            }
            writeCommand(JniClient.NORMAL_CONNECT_CHECK, getMacBytes());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            // Every notification is broadcast raw, even during a search; it is parsed only outside
            // one.
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, data);
            sendBroadcast(intent);
            if (!DeviceFragment.isSearching) {
                handleData(gatt.getDevice().getAddress(), data);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Each reading goes both to the single listener and out as a broadcast under the
            // "read_rssi" extra.
            if (rssiListener != null) {
                rssiListener.onRssiChanged(rssi);
            }
            Intent intent = new Intent(ACTION_GATT_READ_RSSI);
            intent.putExtra("read_rssi", rssi);
            sendBroadcast(intent);
        }
    };

    /**
     * 门锁的应答：[0xbb, 长度, 结果, 命令类型, 数据..., 0x0a]
     */
    private void handleData(String address, byte[] data) {
        // Frames shorter than five bytes or not starting with 0xbb are dropped; result and type
        // are read unsigned, so 0xf1 compares as 241 rather than -15.
        if (data == null || data.length < 5 || data[0] != (byte) 0xbb) {
            return;
        }
        int result = data[2] & 0xff;
        switch (data[3] & 0xff) {
            case JniClient.NORMAL_CONNECT_CHECK:
                // A result from 1 to 10 is the user id the lock assigns this phone.
                if (result >= 1 && result <= 10) {
                    onConnectChecked(address, result);
                } else if (result == 0xf1) {
                    // 该用户已被删除权限
                    int position = indexOf(address);
                    // The lock is removed from storage and from App.devices before disconnecting,
                    // so the scan that the disconnect restarts no longer matches it.
                    DeviceStorage.deleteDevice(this, address);
                    if (position >= 0) {
                        App.devices.remove(position);
                    }
                    isConnecting = false;
                    disconnect();
                    if (connectionListener != null) {
                        connectionListener.onDeviceDeleted();
                    }
                }
                break;
            case JniClient.TYPE_OPEN_NORMAL_LOCK:
            case JniClient.TYPE_OPEN_SECOND:
                if (connectionListener != null) {
                    // These listeners get the raw signed result byte, not the unsigned value.
                    connectionListener.onData(data[2]);
                }
                break;
            case JniClient.TYPE_CHANGE_PASSWORD:
                if (passwordListener != null) {
                    passwordListener.onResult(result);
                }
                break;
            case JniClient.TYPE_ADD_USER:
                if (userListener != null) {
                    userListener.onAddUserResult(result);
                }
                break;
            case JniClient.TYPE_GET_USER:
                if (userListener == null) {
                    break;
                }
                // On success the user id is at index 4 and the note runs from index 5 up to but
                // not including the last byte: a 9-byte frame yields a 3-byte note from indices 5
                // to 7. A success frame of only five bytes is reported as onPasswordError(0). The
                // note is decoded with the platform default charset.
                if (result == 0 && data.length >= 6) {
                    userListener.onUserReceived(data[4], new String(data, 5, data.length - 6));
                } else {
                    userListener.onPasswordError(result);
                }
                break;
            case JniClient.TYPE_DELETE_USER:
                if (userListener != null) {
                    userListener.onDeleteUserResult(result);
                }
                break;
            case JniClient.TYPE_CHANGE_NAME:
                if (userListener != null) {
                    userListener.onChangeNameResult(result);
                }
                break;
            default:
                break;
        }
    }

    /**
     * If the address is no longer in App.devices nothing changes and isConnecting stays set;
     * otherwise only the matched entry is marked connected, the user id is recorded and the saved
     * mode is applied ("open" sends the first open command, "lock" the second, any other mode
     * nothing).
     */
    private void onConnectChecked(String address, int userId) {
        int position = indexOf(address);
        if (position < 0) {
            return;
        }
        DeviceInfo device = App.devices.get(position);
        connected = true;
        isConnecting = false;
        selectedDevice = device;
        ConnectionState.currentUserId = userId;
        for (int i = 0; i < App.devices.size(); i++) {
            App.devices.get(i).setConnected(i == position);
        }
        App.getInstance().showNotification(device.getName(), true);
        sendBroadcast(new Intent("com.renvovio.huaxingqiang.view.BLUETOOTH_CONNECT"));
        if (connectionListener != null) {
            connectionListener.onConnectionChanged(position);
        }
        // 和模式按钮一样应用保存的模式
        if ("open".equals(device.getMode())) {
            writeOpenFirst();
        } else if ("lock".equals(device.getMode())) {
            writeConfirmCommand();
        }
    }

    /**
     * Exact string match, but the loop stops one short of the end, so the last entry of
     * App.devices is never matched; a miss returns -1.
     */
    private int indexOf(String address) {
        for (int i = 0; i < App.devices.size() - 1; i++) {
            if (App.devices.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the fixed fallback when GattUtils yields null or empty, then parses the first six
     * colon-separated fields as hex, so "02:01:01:01:01:01" becomes 02 01 01 01 01 01. Fewer than
     * six fields throws ArrayIndexOutOfBoundsException, and a non-hex field throws
     * NumberFormatException.
     */
    private byte[] getMacBytes() {
        String macStr = GattUtils.getMacAddress(this);
        if (TextUtils.isEmpty(macStr)) {
            macStr = "02:01:01:01:01:01";
        }
        String[] macArray = macStr.split(":");
        byte[] mac = new byte[6];
        for (int i = 0; i < mac.length; i++) {
            mac[i] = (byte) Integer.parseInt(macArray[i], 16);
        }
        return mac;
    }

    /**
     * Writes the low 24 bits big-endian into the first three bytes and leaves the extra bytes
     * zero; 123456 (0x01E240) gives 01 E2 40, and higher bits are dropped.
     */
    private static byte[] passwordBytes(int password, int extra) {
        byte[] bytes = new byte[3 + extra];
        bytes[0] = (byte) (password >> 16);
        bytes[1] = (byte) (password >> 8);
        bytes[2] = (byte) password;
        return bytes;
    }

    /**
     * Returns the first match across all discovered services in order, or null when there is no
     * GATT client.
     */
    private BluetoothGattCharacteristic findCharacteristic(String property) {
        List<BluetoothGattService> services = getSupportedGattServices();
        if (services == null) {
            return null;
        }
        for (BluetoothGattService gattService : services) {
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                if (GattUtils.getProperty(characteristic.getProperties()).equals(property)) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    private void writeCommand(int type, byte[] payload) {
        // The frame is five bytes longer than the payload and is filled by JniClient.java2cEx from
        // the payload and type before being written.
        byte[] frame = new byte[payload.length + 5];
        JniClient.java2cEx(frame, payload, 0, 0, type);
        writeData(frame);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((App) getApplication()).setService(this);
        initialize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanDevices(false);
        setRssiPolling(false);
        closeGatt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Fetches the adapter once; false means the device has no Bluetooth service or adapter, and
     * scanning and connecting then do nothing.
     */
    public boolean initialize() {
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                bluetoothAdapter = manager.getAdapter();
            }
        }
        return bluetoothAdapter != null;
    }

    /**
     * true means only that the attempt started; the outcome arrives in onConnectionStateChange.
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        closeGatt();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Keeps the client, so the disconnect is reported through onConnectionStateChange, which
     * restarts scanning.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void discoverServices() {
        if (bluetoothGatt != null) {
            bluetoothGatt.discoverServices();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt != null) {
            bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
    }

    /**
     * Without a client, or before services are discovered, there is no WRITE characteristic and
     * the data is silently dropped.
     */
    public void writeData(byte[] data) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("WRITE");
        if (characteristic == null) {
            return;
        }
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * true: 扫描已保存的门锁并自动连接; false: 停止扫描
     */
    public void scanDevices(boolean enable) {
        // The same scanCallback object is passed to start and stop, which lets stopLeScan end the
        // scan started here.
        if (bluetoothAdapter == null) {
            return;
        }
        if (enable) {
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    public void writeOpenFirst() {
        writeCommand(JniClient.TYPE_OPEN_NORMAL_LOCK, new byte[0]);
    }

    public void writeConfirmCommand() {
        writeCommand(JniClient.TYPE_OPEN_SECOND, new byte[0]);
    }

    public void writeChangePassword(int oldPassword, int newPassword) {
        // Six bytes, old password then new: 123456 to 654321 gives 01 E2 40 09 FB F1.
        byte[] payload = passwordBytes(oldPassword, 3);
        System.arraycopy(passwordBytes(newPassword, 0), 0, payload, 3, 3);
        writeCommand(JniClient.TYPE_CHANGE_PASSWORD, payload);
    }

    public void requestAddUser(int password) {
        writeCommand(JniClient.TYPE_ADD_USER, passwordBytes(password, 0));
    }

    public void writeGetUser(int password) {
        writeCommand(JniClient.TYPE_GET_USER, passwordBytes(password, 0));
    }

    public void writeDeleteUser(int password, int uid) {
        // Four bytes: the password, then the low byte of uid.
        byte[] payload = passwordBytes(password, 1);
        payload[3] = (byte) uid;
        writeCommand(JniClient.TYPE_DELETE_USER, payload);
    }

    public void writeChangeName(int uid, String note) {
        // uid's low byte, then the note in the platform default charset; an empty note gives a
        // one-byte payload.
        byte[] noteBytes = note.getBytes();
        byte[] payload = new byte[noteBytes.length + 1];
        payload[0] = (byte) uid;
        System.arraycopy(noteBytes, 0, payload, 1, noteBytes.length);
        writeCommand(JniClient.TYPE_CHANGE_NAME, payload);
    }

    public void setRssiPolling(boolean enable) {
        // Removing first keeps repeated enable calls from starting a second chain; the first read
        // comes one second after enabling.
        handler.removeCallbacks(rssiRunnable);
        if (enable) {
            handler.postDelayed(rssiRunnable, 1000);
        }
    }

    /**
     * Each slot holds one listener; setting another replaces it, and null stops those callbacks.
     */
    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setPasswordListener(PasswordListener listener) {
        this.passwordListener = listener;
    }

    public void setRssiListener(RssiListener listener) {
        this.rssiListener = listener;
    }

    public void setUserListener(UserListener listener) {
        this.userListener = listener;
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public static class ConnectionState {
        /**
         * User id from 1 to 10 from the last accepted check; only onConnectChecked writes it, and
         * it keeps its value after a disconnect.
         */
        private static int currentUserId;

        public static int getCurrentUserId() {
            return currentUserId;
        }
    }

    public interface ConnectionListener {
        void onData(byte data);

        void onConnectionChanged(int position);

        void onDeviceDeleted();
    }

    public interface PasswordListener {
        void onResult(int res);
    }

    public interface RssiListener {
        void onRssiChanged(int rssi);
    }

    public interface UserListener {
        void onAddUserResult(int state);

        void onDeleteUserResult(int state);

        void onChangeNameResult(int state);

        void onPasswordError(int state);

        void onUserReceived(int uid, String note);
    }
}
