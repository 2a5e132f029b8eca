package com.valtetor.soodexgame.common.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// the game's database (map data); init creates the file on first start
public class DBMgr extends SQLiteOpenHelper {
    private static final String DB_NAME = "soodex.db";
    private static final int DB_VERSION = 1;
    private static DBMgr instance;

    private DBMgr(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static void init(Context context) {
        if (instance == null) instance = new DBMgr(context.getApplicationContext());
        instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
