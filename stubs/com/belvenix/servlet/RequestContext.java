// Stand-in for the host framework that loads the plug-in: the context of a server request.
package com.belvenix.servlet;

import javax.servlet.ServletContext;

public class RequestContext {

    /** The web application's servlet context, as the container hands it. */
    public ServletContext servletContext;
}
