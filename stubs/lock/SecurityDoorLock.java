// Stand-in for the "Security door" BLE lock, a device that is not to be had here (see the class comment).
package lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the "Security door" BLE lock, a device that is not to be had here.
 *
 * A BLE peripheral on Robolectric's Bluetooth shadows: while in range it is reported to the app's
 * running LE scans at the signal strength that the run sets; on connectGatt it takes the
 * BluetoothGatt, offers one service with a WRITE and a NOTIFY characteristic, reads each frame
 * written ([0xaa, length, type, payload..., checksum, 0x0a], as the libIndoorOut stand-in builds
 * them) and answers by notification, on the main looper, with [0xbb, length, result, type, data..., 0x0a]
 * from its own state: admin password, up to ten users by phone MAC with a note each, add mode,
 * locked or not.
 */
public class SecurityDoorLock {
    private static final int MAX_USERS = 10;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattService service = new BluetoothGattService(
            UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

    private int password = 123456;
    private final String[] macs = new String[MAX_USERS];
    private final String[] notes = new String[MAX_USERS];
    private boolean addModeRequested = false;
    private boolean locked = true;

    private boolean inRange = false;
    private int rssi = -60;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inRange) {
                return;
            }
            for (BluetoothAdapter.LeScanCallback callback :
                    new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, rssi, new byte[0]);
            }
            handler.postDelayed(this, 500);
        }
    };

    public SecurityDoorLock(String address) {
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Security door");
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Puts the lock in range at this signal strength, or changes the strength. */
    public void setInRange(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
        if (!inRange) {
            inRange = true;
            handler.post(advertise);
        }
    }

    /** Drops the link to the phone, as a lock going out of range does. */
    public void dropLink() {
        inRange = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** Adds a phone as a user, as the lock's own keypad would. */
    public void addUser(String mac, String note) {
        int slot = indexOf(null);
        macs[slot] = mac;
        notes[slot] = note;
    }

    /** Sets the admin password, as the lock's own keypad would. */
    public void setPassword(int password) {
        this.password = password;
    }

    /** Puts the lock in add mode, as its own keypad would. */
    public void enterAddMode() {
        addModeRequested = true;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getPassword() {
        return password;
    }

    public String getNote(int uid) {
        return notes[uid];
    }

    public String getMac(int uid) {
        return macs[uid];
    }

    public boolean isAddMode() {
        return addModeRequested || Arrays.stream(macs).allMatch(m -> m == null);
    }

    private int indexOf(String mac) {
        for (int i = 0; i < MAX_USERS; i++) {
            if (mac == null ? macs[i] == null : mac.equals(macs[i])) {
                return i;
            }
        }
        return -1;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] frame = c.getValue().clone();
                appCallback.onCharacteristicWrite(g, c, status);
                if (shadowOf(g).isConnected()) {
                    handler.post(() -> answer(g, frame));
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
                if (inRange) {
                    appCallback.onReadRemoteRssi(g, value, status);
                }
            }
        });
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        shadowGatt.setRssi(rssi);
        handler.post(() -> {
            if (inRange) {
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }

    private void answer(BluetoothGatt g, byte[] frame) {
        int length = frame.length;
        int type = length > 2 ? frame[2] & 0xff : 0;
        int sum = 0;
        for (int i = 0; i < length - 2; i++) {
            sum += frame[i] & 0xff;
        }
        if (length < 5 || frame[0] != (byte) 0xaa || frame[1] != length || frame[length - 1] != 0x0a
                || frame[length - 2] != (byte) sum) {
            notify(g, 0xf5, type);
            return;
        }
        byte[] payload = Arrays.copyOfRange(frame, 3, length - 2);
        switch (type) {
            case 0xa1: { // first connect check: the phone's MAC
                String mac = mac(payload);
                int uid = indexOf(mac);
                if (uid >= 0) {
                    notify(g, 0xe0 + uid + 1, type);
                } else if (!isAddMode()) {
                    notify(g, 0xf4, type);
                } else if (indexOf(null) < 0) {
                    notify(g, 0xf0, type);
                } else {
                    uid = indexOf(null);
                    macs[uid] = mac;
                    notes[uid] = "user" + (uid + 1);
                    addModeRequested = false;
                    notify(g, uid + 1, type);
                }
                break;
            }
            case 0xa2: { // normal connect check
                int uid = indexOf(mac(payload));
                notify(g, uid >= 0 ? uid + 1 : 0xf1, type);
                break;
            }
            case 0x0b: // open
                locked = false;
                notify(g, 0, type);
                break;
            case 0x65: // lock
                locked = true;
                notify(g, 0, type);
                break;
            case 0x02: { // change admin password: old, new
                int oldPassword = password(payload, 0);
                int newPassword = password(payload, 3);
                if (oldPassword != password) {
                    notify(g, 2, type);
                } else if (newPassword == password) {
                    notify(g, 1, type);
                } else {
                    password = newPassword;
                    notify(g, 0, type);
                }
                break;
            }
            case 0x03: // add user: enter add mode
                if (password(payload, 0) != password) {
                    notify(g, 2, type);
                } else {
                    addModeRequested = true;
                    notify(g, 0, type);
                }
                break;
            case 0x06: // get users
                if (password(payload, 0) != password) {
                    notify(g, 2, type);
                    break;
                }
                for (int uid = 0; uid < MAX_USERS; uid++) {
                    if (macs[uid] != null) {
                        byte[] note = notes[uid].getBytes();
                        byte[] data = new byte[note.length + 1];
                        data[0] = (byte) uid;
                        System.arraycopy(note, 0, data, 1, note.length);
                        notify(g, 0, type, data);
                    }
                }
                break;
            case 0x04: { // delete user: password, uid
                int uid = payload[3];
                if (password(payload, 0) != password) {
                    notify(g, 2, type);
                } else if (uid < 0 || uid >= MAX_USERS || macs[uid] == null) {
                    notify(g, 1, type);
                } else {
                    macs[uid] = null;
                    notes[uid] = null;
                    notify(g, 0, type);
                }
                break;
            }
            case 0x05: { // change a user's note: uid, note
                int uid = payload[0];
                if (uid < 0 || uid >= MAX_USERS || macs[uid] == null) {
                    notify(g, 1, type);
                } else if (payload.length - 1 > 10) {
                    notify(g, 2, type);
                } else {
                    notes[uid] = new String(payload, 1, payload.length - 1);
                    notify(g, 0, type);
                }
                break;
            }
            default:
                notify(g, 0xf5, type);
                break;
        }
    }

    private static String mac(byte[] payload) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            mac.append(i == 0 ? "" : ":").append(String.format("%02x", payload[i] & 0xff));
        }
        return mac.toString();
    }

    private static int password(byte[] payload, int offset) {
        return (payload[offset] & 0xff) << 16 | (payload[offset + 1] & 0xff) << 8 | payload[offset + 2] & 0xff;
    }

    private void notify(BluetoothGatt g, int result, int type, byte... data) {
        byte[] value = new byte[data.length + 5];
        value[0] = (byte) 0xbb;
        value[1] = (byte) value.length;
        value[2] = (byte) result;
        value[3] = (byte) type;
        System.arraycopy(data, 0, value, 4, data.length);
        value[value.length - 1] = 0x0a;
        notifyCharacteristic.setValue(value);
        appCallback.onCharacteristicChanged(g, notifyCharacteristic, value);
    }
}
