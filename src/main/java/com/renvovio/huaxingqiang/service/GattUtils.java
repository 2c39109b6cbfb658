/*
 * Turns Android GATT integer constants into readable names and reads the phone's Wi-Fi MAC
 * address. The lookups share no state and can be called in any order; each compares its argument
 * against single constants and falls back to "UNKNOWN".
 */
package com.renvovio.huaxingqiang.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * GATT 常量的名称，以及手机的 MAC 地址
 */
public class GattUtils {

    /**
     * Any value other than primary or secondary, including an unexpected int, yields "UNKNOWN".
     */
    public static String getServiceType(int type) {
        switch (type) {
            case BluetoothGattService.SERVICE_TYPE_PRIMARY:
                return "PRIMARY";
            case BluetoothGattService.SERVICE_TYPE_SECONDARY:
                return "SECONDARY";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The switch matches the whole value, so a combined permission mask never hits a case and
     * returns "UNKNOWN"; test each bit separately to name all of them.
     */
    public static String getPermission(int permission) {
        switch (permission) {
            case BluetoothGattCharacteristic.PERMISSION_READ:
                return "READ";
            case BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED:
                return "READ_ENCRYPTED";
            case BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM:
                return "READ_ENCRYPTED_MITM";
            case BluetoothGattCharacteristic.PERMISSION_WRITE:
                return "WRITE";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED:
                return "WRITE_ENCRYPTED";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM:
                return "WRITE_ENCRYPTED_MITM";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED:
                return "WRITE_SIGNED";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM:
                return "WRITE_SIGNED_MITM";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Properties are bit flags, and only a value equal to one flag is named: PROPERTY_READ (0x02)
     * gives "READ", but READ|NOTIFY (0x02|0x10 = 0x12) matches no case and returns "UNKNOWN".
     */
    public static String getProperty(int property) {
        switch (property) {
            case BluetoothGattCharacteristic.PROPERTY_BROADCAST:
                return "BROADCAST";
            case BluetoothGattCharacteristic.PROPERTY_READ:
                return "READ";
            case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE:
                return "WRITE_NO_RESPONSE";
            case BluetoothGattCharacteristic.PROPERTY_WRITE:
                return "WRITE";
            case BluetoothGattCharacteristic.PROPERTY_NOTIFY:
                return "NOTIFY";
            case BluetoothGattCharacteristic.PROPERTY_INDICATE:
                return "INDICATE";
            case BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE:
                return "SIGNED_WRITE";
            case BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS:
                return "EXTENDED_PROPS";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * 手机 Wi-Fi 的 MAC 地址，未知时为空
     */
    public static String getMacAddress(Context context) {
        // The service is taken from the application context, and the cast result may be null,
        // which the next line checks before use.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // A missing manager, missing connection info or missing address all become the empty
        // string, so callers should test for emptiness rather than null.
        if (info == null || info.getMacAddress() == null) {
            return "";
        }
        return info.getMacAddress();
    }
}
