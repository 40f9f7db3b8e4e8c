package com.zenrirex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * Saves an object as one row of a table: each column takes the object's public field of the same
 * name (fields it lacks are left out). A row with the same primary key is replaced.
 */
public class TableWriter {
    private final TableDefinition definition;

    public TableWriter(TableDefinition definition) {
        this.definition = definition;
    }

    public long save(Context context, Object row) {
        ContentValues values = new ContentValues();
        for (String column : definition.getColumnNames()) {
            Object value;
            try {
                Field field = row.getClass().getField(column);
                value = field.get(row);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(column, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).longValue());
            } else {
                values.put(column, value.toString());
            }
        }
        SQLiteOpenHelper helper = definition.openHelper(context);
        try {
            return helper.getWritableDatabase().insertWithOnConflict(definition.name, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            helper.close();
        }
    }
}
