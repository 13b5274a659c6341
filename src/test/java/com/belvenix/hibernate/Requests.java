/*
 * Static helpers for the tests. map builds ordered maps from key/value pairs, and request and run
 * build and execute a DSRequest. sql and exec reach the in-memory HSQLDB database test over JDBC
 * as SA, opening a new connection for each call.
 */
package com.belvenix.hibernate;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Requests handed to DataSources as the host hands them, and rows read back through JDBC. */
public class Requests {

    public static Map map(Object... kv) {
        Map m = new LinkedHashMap();
        // Reads keys and values two at a time, so an odd count fails on the last key, and a
        // repeated key keeps its later value.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    public static DSRequest request(String ds, String op, Map criteria, Map values) {
        DSRequest req = new DSRequest(ds, op);
        // Null criteria or values are left unset.
        if (criteria != null) req.setCriteria(criteria);
        if (values != null) req.setValues(values);
        return req;
    }

    public static DSResponse run(String ds, String op, Map criteria, Map values) throws Exception {
        return request(ds, op, criteria, values).execute();
    }

    /** Rows of a query on the test database, column names in lower case. */
    public static List<Map> sql(String query) throws Exception {
        List<Map> rows = new ArrayList<Map>();
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:test", "SA", "");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                Map row = new LinkedHashMap();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    public static void exec(String update) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:test", "SA", "");
             Statement s = c.createStatement()) {
            s.executeUpdate(update);
        }
    }
}
