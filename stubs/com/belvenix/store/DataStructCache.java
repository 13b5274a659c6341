// Stand-in for the host framework that loads the plug-in: the cache of DataSources and the
// folder of their definition files.
package com.belvenix.store;

import com.belvenix.base.Config;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DataStructCache {

    private static final Map<String, Object> noConfigFile = new HashMap<String, Object>();

    public static synchronized Object getCachedObjectWithNoConfigFile(String id) {
        return noConfigFile.get(id);
    }

    public static synchronized void addCachedObjectWithNoConfigFile(String id, Object o) {
        noConfigFile.put(id, o);
    }

    /**
     * The definition file <name>.<kind in lower case>.xml in the folder that the setting
     * "project.<type>" names (e.g. project.datasources), or null when there is none.
     */
    public static String getInstanceFile(String name, String type, String kind) {
        Config config = Config.getGlobal();
        String dir = config == null ? null : config.getPath("project." + type);
        if (dir == null || name == null) return null;
        File file = new File(dir, name + "." + kind.toLowerCase() + ".xml");
        return file.isFile() ? file.getPath() : null;
    }
}
