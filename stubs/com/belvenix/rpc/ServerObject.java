// Stand-in for the host framework that loads the plug-in: finds a server-side object by the
// lookup style its config names.
package com.belvenix.rpc;

import com.belvenix.base.Reflection;
import com.belvenix.servlet.RequestContext;
import java.util.Map;
import javax.servlet.ServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ServerObject {

    private final Map config;
    private final RequestContext context;
    private final String description;

    public ServerObject(Map config, RequestContext context, String description) {
        this.config = config;
        this.context = context;
        this.description = description;
    }

    /**
     * lookupStyle "spring": the bean of the web application's Spring context ("&name" gives the
     * factory bean itself); "new": an instance of className; "attribute": the servlet context
     * attribute attributeName (scope application). Null when nothing is found.
     */
    public Object getInstance() throws Exception {
        String style = (String) config.get("lookupStyle");
        ServletContext servletContext = context == null ? null : context.servletContext;
        if ("new".equals(style)) {
            return Reflection.instantiateClass((String) config.get("className"));
        }
        if ("attribute".equals(style)) {
            Object scope = config.get("attributeScope");
            if (servletContext == null || (scope != null && !"application".equals(scope))) return null;
            return servletContext.getAttribute((String) config.get("attributeName"));
        }
        if ("spring".equals(style)) {
            if (servletContext == null) return null;
            WebApplicationContext spring = WebApplicationContextUtils.getWebApplicationContext(servletContext);
            String bean = (String) config.get("bean");
            return spring == null || !spring.containsBean(bean) ? null : spring.getBean(bean);
        }
        throw new Exception(description + ": unknown lookupStyle '" + style + "'");
    }
}
