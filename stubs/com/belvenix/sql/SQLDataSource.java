// Stand-in for the host framework that loads the plug-in: DataSource definitions derived from a
// table's JDBC metadata.
package com.belvenix.sql;

import com.belvenix.datasource.DataSource;
import com.belvenix.store.DataStructCache;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SQLDataSource {

    /**
     * A DataSource of that serverType built from getConfigFromTable, cached under ID when cacheDS
     * is set; null when there is no such table.
     */
    public static DataSource fromTable(Connection conn, String tableName, String schema, String ID, String serverType,
                                       Object arg6, Object arg7, boolean cacheDS, Map overriddenFields) throws Exception {
        Map config = getConfigFromTable(conn, tableName, schema, ID, serverType, arg6, arg7, overriddenFields);
        if (config == null) return null;
        DataSource ds = DataSource.fromConfig(config, null);
        if (cacheDS) DataStructCache.addCachedObjectWithNoConfigFile(ID, ds);
        return ds;
    }

    /**
     * The config of a DataSource on the table of that name (in any case): ID, serverType,
     * tableName, schema, xmlFromConfig (it has no definition file) and a field per column, named
     * in lower case where the database stores identifiers in upper case, the primary key columns
     * marked; overriddenFields (keyed by field name) are merged over the derived fields. Null when
     * there is no such table.
     */
    public static Map getConfigFromTable(Connection conn, String tableName, String schema, String ID, String serverType,
                                         Object arg6, Object arg7, Map overriddenFields) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        String table = null, tableSchema = null;
        try (ResultSet rs = meta.getTables(null, null, null, new String[] {"TABLE", "VIEW"})) {
            while (table == null && rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(tableName)
                    && (schema == null || schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM")))) {
                    table = rs.getString("TABLE_NAME");
                    tableSchema = rs.getString("TABLE_SCHEM");
                }
            }
        }
        if (table == null) return null;
        Map fields = new LinkedHashMap();
        Map names = new LinkedHashMap();
        try (ResultSet rs = meta.getColumns(null, tableSchema, table, null)) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                String name = meta.storesUpperCaseIdentifiers() && column.equals(column.toUpperCase())
                    ? column.toLowerCase() : column;
                Map field = new LinkedHashMap();
                field.put("name", name);
                field.put("type", "YES".equals(rs.getString("IS_AUTOINCREMENT")) ? "sequence" : fieldType(rs.getInt("DATA_TYPE")));
                fields.put(name, field);
                names.put(column, name);
            }
        }
        try (ResultSet rs = meta.getPrimaryKeys(null, tableSchema, table)) {
            while (rs.next()) ((Map) fields.get(names.get(rs.getString("COLUMN_NAME")))).put("primaryKey", Boolean.TRUE);
        }
        if (overriddenFields != null) {
            for (Object o : overriddenFields.values()) {
                Map override = (Map) o;
                Map field = (Map) fields.get(override.get("name"));
                if (field == null) fields.put(override.get("name"), field = new LinkedHashMap());
                field.putAll(override);
            }
        }
        Map config = new LinkedHashMap();
        config.put("ID", ID);
        config.put("serverType", serverType);
        config.put("tableName", table);
        if (schema != null) config.put("schema", tableSchema);
        config.put("xmlFromConfig", "true");
        config.put("fields", new ArrayList(fields.values()));
        return config;
    }

    private static String fieldType(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                return "integer";
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                return "float";
            case Types.BIT: case Types.BOOLEAN:
                return "boolean";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return "datetime";
            default:
                return "text";
        }
    }
}
