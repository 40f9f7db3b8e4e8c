package com.zenrirex.data;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * A table: its name, its columns ("name TYPE ...", the name first) and the database it lives in.
 */
public abstract class TableDefinition {
    public final String name;
    private final String[] columns;

    public TableDefinition(String name, String... columns) {
        this.name = name;
        this.columns = columns;
    }

    public abstract SQLiteOpenHelper openHelper(Context context);

    public String[] getColumnNames() {
        String[] names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].split(" ")[0];
        }
        return names;
    }

    public String getCreateSql() {
        return "CREATE TABLE " + name + " (" + TextUtils.join(", ", columns) + ")";
    }
}
