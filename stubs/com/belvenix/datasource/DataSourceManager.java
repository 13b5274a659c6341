// Stand-in for the host framework that loads the plug-in: the pool of DataSource instances.
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceManager {

    private static final Map<String, List<DataSource>> pool = new HashMap<String, List<DataSource>>();

    /**
     * Gives a DataSource back to the pool, from which forName hands it out again; one built for a
     * request's additional outputs is not pooled.
     */
    public static synchronized void free(DataSource ds) {
        if (ds == null || ds.ownedByRequest) return;
        List<DataSource> free = pool.get(ds.getName());
        if (free == null) pool.put(ds.getName(), free = new ArrayList<DataSource>());
        if (!free.contains(ds)) free.add(ds);
    }

    static synchronized DataSource take(String name) {
        List<DataSource> free = pool.get(name);
        return free == null || free.isEmpty() ? null : free.remove(free.size() - 1);
    }
}
