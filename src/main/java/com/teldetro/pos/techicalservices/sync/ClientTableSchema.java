/*
 * Plain holder for one local table's schema as read from SQLite: its CREATE SQL, its ordered
 * columns and its primary-key column names.
 */
package com.teldetro.pos.techicalservices.sync;

import java.util.ArrayList;
import java.util.List;

public class ClientTableSchema {

    public static class Column {
        public String name;
        public String type;
        public boolean notNull;
        public String defaultValue;
        public int primaryKeyOrdinal;

        /**
         * An ordinal of 0 means the column is not part of the key; 1 and up give its position
         * within the key.
         */
        public boolean isPrimaryKey() {
            return primaryKeyOrdinal > 0;
        }
    }

    public final String tableName;
    public String createSql = "";
    public final List<Column> columns = new ArrayList<Column>();
    public final List<String> primaryKeyColumns = new ArrayList<String>();

    public ClientTableSchema(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Matches names case-insensitively and returns the first match, or null.
     */
    public Column getColumn(String columnName) {
        for (Column column : columns) {
            if (column.name.equalsIgnoreCase(columnName)) return column;
        }
        return null;
    }
}
