// Stand-in for the host framework that loads the plug-in: Velocity templates, handed on to
// velocity-engine-core.
package com.belvenix.velocity;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class Velocity {

    private static VelocityEngine engine;

    private static synchronized VelocityEngine engine() {
        if (engine == null) {
            engine = new VelocityEngine();
            engine.init();
        }
        return engine;
    }

    /** Renders a template with the given context; the DataSource is there as $dataSource. */
    public static String evaluateAsString(String template, Map context, String name, DataSource ds,
                                          boolean strict) throws Exception {
        VelocityContext vc = new VelocityContext(new HashMap(context));
        if (!vc.containsKey("dataSource")) vc.put("dataSource", ds);
        StringWriter out = new StringWriter();
        engine().evaluate(vc, out, name, template);
        return out.toString();
    }

    /** A mutable map of the request's standard template objects. */
    public static Map getStandardContextMap(DSRequest req) throws Exception {
        Map map = new HashMap();
        map.put("dsRequest", req);
        map.put("dataSource", req.getDataSource());
        map.put("criteria", req.getCriteria());
        map.put("values", req.getValues());
        return map;
    }
}
