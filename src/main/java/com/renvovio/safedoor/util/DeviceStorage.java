/*
 * Keeps saved devices in the DeviceInfo table of the database opened by DeviceInfoHelper. Adding,
 * listing, updating and deleting each open their own helper and database connection and close it
 * before returning, so no state is shared between calls. Delete and update find rows by Address,
 * while a listing returns every row with its _id.
 */
package com.renvovio.safedoor.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvovio.huaxingqiang.view.DeviceInfo;
import com.renvovio.huaxingqiang.view.DeviceInfoHelper;

import java.util.ArrayList;

public class DeviceStorage {

	/**
	 * Every row whose Address equals the argument is removed. If no row matches, nothing happens.
	 */
	public static void deleteDevice(Context context,String address){
		DeviceInfoHelper helper = new DeviceInfoHelper(context);
		SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
		sqLiteDatabase.execSQL("DELETE FROM DeviceInfo where Address=?", new Object[]{address});
		sqLiteDatabase.close();
	}
	/**
	 * The Range lint is suppressed because getColumnIndex can return -1. The reads below assume
	 * each named column exists.
	 */
	@SuppressLint("Range")
	public static ArrayList<DeviceInfo> loadAllDevices(Context context){
		ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
		DeviceInfoHelper helper = new DeviceInfoHelper(context);
		SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query("DeviceInfo", null, null, null, null, null, null);
		// The cursor starts before the first row, so an empty table yields an empty list.
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex("Name"));
			String address = cursor.getString(cursor.getColumnIndex("Address"));
			String mode = cursor.getString(cursor.getColumnIndex("OpenMode"));
			int index = cursor.getInt(cursor.getColumnIndex("_Index"));
			int distance = cursor.getInt(cursor.getColumnIndex("Distance"));
			int connectAble = cursor.getInt(cursor.getColumnIndex("ConnectAble"));
			int id  = cursor.getInt(cursor.getColumnIndex("_id"));
			DeviceInfo device = new DeviceInfo(name, address, mode,index,distance,connectAble,id);
			deviceList.add(device);
		}
		cursor.close();
		sqLiteDatabase.close();
		return deviceList;
	}

	public static void addDevice(Context context, DeviceInfo deviceInfo){
		DeviceInfoHelper helper = new DeviceInfoHelper(context);
		SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Name", deviceInfo.getName());
		values.put("Address", deviceInfo.getAddress());
		values.put("OpenMode", deviceInfo.getMode());
		// The type goes into _Index and the rssi into Distance, which loadAllDevices passes back
		// as the index and distance constructor arguments.
		values.put("_Index", deviceInfo.getType());
		values.put("Distance", deviceInfo.getRssi());
		values.put("ConnectAble", deviceInfo.getConnectable());
		sqLiteDatabase.insert("DeviceInfo", null, values);
		sqLiteDatabase.close();
	}

	public static void updateDevice(Context context, DeviceInfo deviceInfo){
		DeviceInfoHelper helper = new DeviceInfoHelper(context);
		SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
		// Every row with this Address is changed, while _Index and _id keep their stored values.
		sqLiteDatabase.execSQL("UPDATE DeviceInfo set Name=?,OpenMode=?,Distance=?,ConnectAble=? where Address=?",
				new Object[]{deviceInfo.getName(),deviceInfo.getMode(),deviceInfo.getRssi(),deviceInfo.getConnectable(),deviceInfo.getAddress()});
		sqLiteDatabase.close();
	}
}
