// Stand-in for the host framework that loads the plug-in: values written as JS text.
package com.belvenix.js;

import com.belvenix.util.DataTools;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class JSTranslater {

    private boolean pretty;

    public static JSTranslater instance() {
        return new JSTranslater();
    }

    public JSTranslater enablePrettyPrinting(boolean pretty) {
        this.pretty = pretty;
        return this;
    }

    public String toJS(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o, "");
        return sb.toString();
    }

    private void write(StringBuilder sb, Object o, String indent) {
        String inner = pretty ? indent + "    " : "";
        String nl = pretty ? "\n" : "";
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String || o instanceof Character) {
            sb.append('"').append(o.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Date) {
            sb.append("new Date(\"").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) o)).append("\")");
        } else if (o instanceof Map) {
            sb.append('{').append(nl);
            for (Iterator i = ((Map) o).entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                sb.append(inner).append(e.getKey()).append(':');
                write(sb, e.getValue(), inner);
                if (i.hasNext()) sb.append(',');
                sb.append(nl);
            }
            sb.append(pretty ? indent : "").append('}');
        } else if (o instanceof Collection || o instanceof Object[]) {
            Collection c = o instanceof Collection ? (Collection) o : java.util.Arrays.asList((Object[]) o);
            sb.append('[').append(nl);
            for (Iterator i = c.iterator(); i.hasNext(); ) {
                sb.append(inner);
                write(sb, i.next(), inner);
                if (i.hasNext()) sb.append(',');
                sb.append(nl);
            }
            sb.append(pretty ? indent : "").append(']');
        } else {
            try {
                write(sb, DataTools.getProperties(o), indent);
            } catch (Exception e) {
                write(sb, o.toString(), indent);
            }
        }
    }
}
