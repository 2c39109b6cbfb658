/*
 * Creates and opens the SQLite database DeviceInfo.db at schema version 1. onCreate runs once,
 * when the file is first created, and builds a single DeviceInfo table with these columns: Name,
 * Address and OpenMode as text with an empty default, three NOT NULL integer columns, and an
 * AUTOINCREMENT _id primary key.
 */
package com.renvovio.huaxingqiang.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceInfoHelper extends SQLiteOpenHelper {

    public DeviceInfoHelper(Context context) {
        super(context, "DeviceInfo.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        StringBuilder sbCreateTable = new StringBuilder();
        sbCreateTable.append("CREATE TABLE DeviceInfo");
        sbCreateTable.append("(");
        sbCreateTable.append("Name TEXT DEFAULT ").append("\"").append("\"").append(",");
        sbCreateTable.append("Address TEXT DEFAULT ").append("\"").append("\"").append(",");
        sbCreateTable.append("OpenMode TEXT DEFAULT ").append("\"").append("\"").append(",");
        // _Index, Distance and ConnectAble have no default, so every insert must supply them or it
        // fails the NOT NULL check.
        sbCreateTable.append("_Index INTEGER NOT NULL").append(",");
        sbCreateTable.append("Distance INTEGER NOT NULL").append(",");
        sbCreateTable.append("ConnectAble INTEGER NOT NULL").append(",");
        sbCreateTable.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
        sbCreateTable.append(")");
        sqLiteDatabase.execSQL(sbCreateTable.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        //do nothing
    }
}
