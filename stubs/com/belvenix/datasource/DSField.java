// Stand-in for the host framework that loads the plug-in: one field of a DataSource definition.
package com.belvenix.datasource;

import java.util.Map;

public class DSField {

    private final Map attributes;

    public DSField(Map attributes) {
        this.attributes = attributes;
    }

    public String getName() {
        return (String) attributes.get("name");
    }

    /** The bean property the field reads and writes; may be a dotted path. Defaults to the name. */
    public String getBeanPropertyName() {
        Object p = attributes.get("beanPropertyName");
        return p != null ? p.toString() : getName();
    }

    public String getType() {
        return (String) attributes.get("type");
    }

    public Object get(String attr) {
        return attributes.get(attr);
    }

    public void put(String attr, Object value) {
        attributes.put(attr, value);
    }

    /** True for Boolean.TRUE or the string "true" in any case. */
    public boolean getBoolean(String attr) {
        Object v = attributes.get(attr);
        return v instanceof Boolean ? (Boolean) v : v != null && v.toString().equalsIgnoreCase("true");
    }

    Map getAttributes() {
        return attributes;
    }
}
