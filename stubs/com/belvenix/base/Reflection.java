// Stand-in for the host framework that loads the plug-in: class loading and bean introspection.
package com.belvenix.base;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Reflection {

    public static Class classForName(String className) throws ClassNotFoundException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }

    /** The public no-argument method of that name, or null. */
    public static Method findMethod(Object target, String name) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == 0) return m;
        }
        return null;
    }

    public static Object instantiateClass(String className) throws Exception {
        return classForName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Field definitions for the readable and writable properties of a bean class: maps holding
     * "name" (the property name) and "type" (the DataSource field type); properties of other
     * types are left out.
     */
    public static List getBeanFields(String className) throws Exception {
        List fields = new ArrayList();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(classForName(className)).getPropertyDescriptors()) {
            if (pd.getReadMethod() == null || pd.getWriteMethod() == null) continue;
            String type = fieldType(pd.getPropertyType());
            if (type == null) continue;
            Map field = new HashMap();
            field.put("name", pd.getName());
            field.put("type", type);
            fields.add(field);
        }
        return fields;
    }

    private static String fieldType(Class c) {
        if (c == String.class || c == Character.class || c == char.class) return "text";
        if (c == Boolean.class || c == boolean.class) return "boolean";
        if (c == Integer.class || c == int.class || c == Long.class || c == long.class
            || c == Short.class || c == short.class || c == java.math.BigInteger.class) return "integer";
        if (c == Double.class || c == double.class || c == Float.class || c == float.class
            || c == java.math.BigDecimal.class) return "float";
        if (java.sql.Timestamp.class.isAssignableFrom(c)) return "datetime";
        if (java.util.Date.class.isAssignableFrom(c)) return "date";
        return null;
    }
}
