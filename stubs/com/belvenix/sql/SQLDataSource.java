// Stand-in for the host framework that loads the plug-in: DataSource definitions derived from a
// table's JDBC metadata.
package com.belvenix.sql;

import com.belvenix.datasource.DataSource;
import java.sql.Connection;
import java.util.Map;

public class SQLDataSource {

    public static DataSource fromTable(Connection conn, String tableName, String schema, String ID, String serverType,
                                       Object arg6, Object arg7, boolean cacheDS, Map overriddenFields) throws Exception {
        throw new UnsupportedOperationException("fromTable");
    }

    public static Map getConfigFromTable(Connection conn, String tableName, String schema, String ID, String serverType,
                                         Object arg6, Object arg7, Object arg8) throws Exception {
        throw new UnsupportedOperationException("getConfigFromTable");
    }
}
