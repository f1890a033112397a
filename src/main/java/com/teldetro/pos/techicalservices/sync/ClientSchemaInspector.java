package com.teldetro.pos.techicalservices.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teldetro.pos.techicalservices.AndroidDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientSchemaInspector {
    private static final String TAG = "POS_SYNC";

    private final AndroidDatabase dbHelper;

    /**
     * Wraps the application context, so the helper's lifetime is not tied to the context passed
     * in.
     */
    public ClientSchemaInspector(Context context) {
        this.dbHelper = new AndroidDatabase(context.getApplicationContext());
    }

    /**
     * The map is keyed by clientTableName, so a duplicate name in the list is inspected again and
     * the later result replaces the earlier one. An empty map means none of the tables exist.
     */
    public Map<String, ClientTableSchema> inspectTables(List<SyncTableDefinition> tables) {
        Log.d(TAG, "ClientSchemaReadStarted");
        Map<String, ClientTableSchema> result = new HashMap<String, ClientTableSchema>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        for (SyncTableDefinition table : tables) {
            ClientTableSchema schema = inspectTable(db, table.clientTableName);
            if (schema != null) result.put(table.clientTableName, schema);
        }
        Log.d(TAG, "ClientSchemaReadCompleted tables=" + result.keySet().toString());
        return result;
    }

    /**
     * Returns null when the table is absent. Rows come back in column-declaration order, so
     * primaryKeyColumns follows that order too. For columns a, b with PRIMARY KEY(b, a), the list
     * is [a, b], while the ordinals are 2 and 1.
     */
    private ClientTableSchema inspectTable(SQLiteDatabase db, String clientTableName) {
        if (!tableExists(db, clientTableName)) {
            Log.d(TAG, "ClientSchemaSkipped table=" + clientTableName + " reason=missing");
            return null;
        }
        ClientTableSchema schema = new ClientTableSchema(clientTableName);
        schema.createSql = readCreateSql(db, clientTableName);
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + quote(clientTableName) + ")", null);
            int nameIdx = c.getColumnIndex("name");
            int typeIdx = c.getColumnIndex("type");
            int notNullIdx = c.getColumnIndex("notnull");
            int defaultIdx = c.getColumnIndex("dflt_value");
            int pkIdx = c.getColumnIndex("pk");
            while (c.moveToNext()) {
                ClientTableSchema.Column column = new ClientTableSchema.Column();
                column.name = c.getString(nameIdx);
                column.type = c.getString(typeIdx);
                column.notNull = c.getInt(notNullIdx) == 1;
                // This is null when the column has no default; otherwise it is the default's SQL
                // text as written.
                column.defaultValue = c.getString(defaultIdx);
                column.primaryKeyOrdinal = c.getInt(pkIdx);
                schema.columns.add(column);
                if (column.isPrimaryKey()) schema.primaryKeyColumns.add(column.name);
            }
        } finally {
            close(c);
        }
        return schema;
    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor c = null;
        try {
            // Only type='table' matches, so a view or index with this name counts as missing.
            c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
            return c.moveToFirst();
        } finally {
            close(c);
        }
    }

    private String readCreateSql(SQLiteDatabase db, String tableName) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
            // Returns an empty string when no row is found, matching ClientTableSchema's default
            // createSql.
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            close(c);
        }
    }

    private String quote(String identifier) {
        // Doubles each closing bracket, so a]b becomes [a]]b].
        return "[" + identifier.replace("]", "]]" ) + "]";
    }

    private void close(Cursor c) {
        if (c != null) c.close();
    }
}
