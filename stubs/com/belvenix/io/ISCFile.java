// Stand-in for the host framework that loads the plug-in: a file of the server.
package com.belvenix.io;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import javax.servlet.ServletContext;

public class ISCFile {

    /** The web application's servlet context; the host sets it when it runs in a container. */
    public static ServletContext servletContext;

    private final String path;

    public ISCFile(String path) {
        this.path = path;
    }

    public Reader getReader() throws Exception {
        return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
    }

    public InputStream getInputStream() throws Exception {
        return new FileInputStream(path);
    }
}
