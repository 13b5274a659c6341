// Stand-in for the host framework that loads the plug-in: the server settings file (key=value).
package com.belvenix.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class Config {

    private static Config global;

    private final Properties props = new Properties();

    /**
     * The settings file is named by the system property "server.properties" (a path); without it,
     * server.properties is read from the working directory, else from the classpath.
     */
    public static synchronized Config getGlobal() {
        if (global == null) {
            Config c = new Config();
            try {
                String path = System.getProperty("server.properties", "server.properties");
                InputStream in = new File(path).isFile() ? new FileInputStream(path)
                    : Config.class.getClassLoader().getResourceAsStream(path);
                if (in != null) {
                    try { c.props.load(in); } finally { in.close(); }
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot read server settings", e);
            }
            global = c;
        }
        return global;
    }

    public String getString(String key) {
        return props.getProperty(key);
    }

    /** A relative path is resolved against the working directory. */
    public String getPath(String key) {
        String value = getString(key);
        return value == null ? null : new File(value).getAbsolutePath();
    }
}
