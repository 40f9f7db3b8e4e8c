/*
 * Holds the column lists of siddurlib's tables as TableDefinition objects, each tied to SiddurDb
 * as its open helper.
 */
package com.zenrirex.siddurlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrirex.data.TableDefinition;

/**
 * The tables of siddurlib's database (SiddurDb).
 */
public class Tables {
    public static class rb_location {
        public static TableDefinition definition() {
            // Column order here is the order of the table's CREATE statement. SiddurDb's query
            // reads its columns by name, so that query doesn't depend on this order.
            return new TableDefinition("rb_location", "id INTEGER PRIMARY KEY", "selected INTEGER",
                    "gpsBased INTEGER", "type INTEGER", "custom INTEGER", "name TEXT", "address TEXT",
                    "city TEXT", "state TEXT", "country TEXT", "timeZone TEXT", "latitude REAL",
                    "longitude REAL", "elevation REAL", "inIsrael INTEGER", "candleLightingOffset INTEGER") {
                @Override
                public SQLiteOpenHelper openHelper(Context context) {
                    // Each call returns a new SiddurDb, so whoever asks for a helper also closes
                    // it.
                    return new SiddurDb(context);
                }
            };
        }
    }
}
