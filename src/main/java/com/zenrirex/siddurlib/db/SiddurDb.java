/*
 * Opens siddurlib.db at version 1 and creates the rb_location table from its Tables definition.
 * Two static helpers each open their own helper instance and close it before returning.
 * selectLocation marks one row as selected, and getSelectedLocation reads back that row, or else
 * the lowest id, into an RBLocation.
 */
package com.zenrirex.siddurlib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrirex.location.RBLocation;

/**
 * siddurlib's SQLite database. Its schema is made from the definitions in Tables.
 */
public class SiddurDb extends SQLiteOpenHelper {

    public SiddurDb(Context context) {
        super(context, "siddurlib.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Tables.rb_location.definition().getCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void selectLocation(Context context, int id) {
        SiddurDb helper = new SiddurDb(context);
        try {
            // One statement sets selected to 1 on the matching row and 0 on all others, so at most
            // one row is marked. An unknown id clears every mark.
            helper.getWritableDatabase().execSQL(
                    "UPDATE rb_location SET selected = CASE WHEN id = ? THEN 1 ELSE 0 END", new Object[]{id});
        } finally {
            helper.close();
        }
    }

    /**
     * The selected location; when none is selected (saving a row again clears its mark), the first
     * saved one. Null when there is none.
     */
    public static RBLocation getSelectedLocation(Context context) {
        SiddurDb helper = new SiddurDb(context);
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT id, name, timeZone, latitude, longitude, "
                + "elevation, inIsrael, candleLightingOffset FROM rb_location ORDER BY selected DESC, id LIMIT 1", null);
        try {
            // An empty table gives null.
            if (!cursor.moveToFirst()) return null;
            RBLocation location = new RBLocation();
            location.id = cursor.getInt(0);
            location.name = cursor.getString(1);
            location.timeZone = cursor.getString(2);
            location.latitude = cursor.getDouble(3);
            location.longitude = cursor.getDouble(4);
            location.elevation = cursor.getDouble(5);
            location.inIsrael = cursor.getInt(6) != 0;
            // Unlike elevation, the candle-lighting offset keeps SQL NULL as a Java null, which
            // ZmanimFragment treats as "use the default".
            location.candleLightingOffset = cursor.isNull(7) ? null : cursor.getInt(7);
            return location;
        } finally {
            cursor.close();
            // The cursor is closed before its helper, on both the return and the exception paths.
            helper.close();
        }
    }
}
