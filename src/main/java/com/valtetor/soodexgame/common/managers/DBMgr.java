/*
 * Keeps the map's milestones in one SQLite table and answers single-column lookups on it. A single
 * shared instance is built by init with the application context and opened at once; getInstance
 * returns null until init has run. The first open runs onCreate, which fills the table from a
 * string-array resource. Lookups by id return a fallback when no row matches, and setMilestoneType
 * is the only write after seeding.
 */
package com.valtetor.soodexgame.common.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtetor.wordsearch2.R;

// the game's database: the map's milestones (page, position, the level whose win opens it, type 0
// valley / 1 building / 2 built)
public class DBMgr extends SQLiteOpenHelper {
    private static final String DB_NAME = "soodex.db";
    private static final int DB_VERSION = 1;
    private static DBMgr instance;
    private final Context context;

    private DBMgr(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    // one database per application
    public static void init(Context context) {
        // The helper is keyed to the application context, so init from any activity reuses it;
        // only a different application context closes and replaces it.
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) instance.close();
            instance = new DBMgr(context.getApplicationContext());
        }
        // Opening here forces onCreate on a fresh install, so the seeded rows exist before the
        // first query.
        instance.getWritableDatabase();
    }

    public static DBMgr getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE milestones (id INTEGER PRIMARY KEY, page INTEGER, x REAL, y REAL, level INTEGER, type INTEGER)");
        // MAPDATA_milestones: "id|page|x|y|level", every milestone starting as a valley
        for (String record : context.getResources().getStringArray(R.array.MAPDATA_milestones)) {
            // split takes a regex, so the pipe is escaped; a record with fewer than five fields
            // throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
            // NumberFormatException.
            String[] fields = record.split("\\|");
            ContentValues values = new ContentValues();
            values.put("id", Integer.parseInt(fields[0]));
            values.put("page", Integer.parseInt(fields[1]));
            values.put("x", Float.parseFloat(fields[2]));
            values.put("y", Float.parseFloat(fields[3]));
            values.put("level", Integer.parseInt(fields[4]));
            values.put("type", 0);
            db.insert("milestones", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // the types of the milestones firstId..lastId, one digit each
    public String getMilestones(int firstId, int lastId) {
        StringBuilder types = new StringBuilder();
        // The cursor closes with the try block. Digits come in id order, so ids 3 to 5 with types
        // 0, 1 and 2 give "012"; an id with no row adds nothing, which shortens the string rather
        // than leaving a gap.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT type FROM milestones WHERE id BETWEEN ? AND ? ORDER BY id",
                new String[]{String.valueOf(firstId), String.valueOf(lastId)})) {
            while (c.moveToNext()) types.append(c.getInt(0));
        }
        return types.toString();
    }

    public int getMilestoneType(int milestoneId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT type FROM milestones WHERE id = ?", new String[]{String.valueOf(milestoneId)})) {
            // -1 is returned when no milestone has this id.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    // the milestone's position on its page, in map units
    public float[] getMilestonePosition(int milestoneId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT x, y FROM milestones WHERE id = ?", new String[]{String.valueOf(milestoneId)})) {
            // With no matching row this is {0, 0}.
            return c.moveToFirst() ? new float[]{c.getFloat(0), c.getFloat(1)} : new float[2];
        }
    }

    // the level whose win opens the milestone, 0 for none
    public int getMilestoneLevel(int milestoneId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT level FROM milestones WHERE id = ?", new String[]{String.valueOf(milestoneId)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // the first and last milestone ids of a map page; {0, -1} when it has none
    public int[] getPageMilestoneIds(int page) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT MIN(id), MAX(id) FROM milestones WHERE page = ?", new String[]{String.valueOf(page)})) {
            // MIN and MAX still return one row when the page has no milestones, but with NULLs, so
            // the null check picks the empty range, in which last is below first.
            return c.moveToFirst() && !c.isNull(0) ? new int[]{c.getInt(0), c.getInt(1)} : new int[]{0, -1};
        }
    }

    public void setMilestoneType(int milestoneId, int type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        // An id with no row updates nothing and raises no error.
        getWritableDatabase().update("milestones", values, "id = ?", new String[]{String.valueOf(milestoneId)});
    }
}
