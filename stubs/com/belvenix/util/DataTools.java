// Stand-in for the host framework that loads the plug-in: value casts, type tests, bean
// properties and map helpers.
package com.belvenix.util;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataTools {

    private static final String[] DATE_FORMATS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };

    /** Re-keys a list of maps by the given property; null gives null. */
    public static Map indexOnProperty(List list, String prop) {
        if (list == null) return null;
        Map result = new LinkedHashMap();
        for (Object o : list) result.put(((Map) o).get(prop), o);
        return result;
    }

    /**
     * Converts a value to the given type; null gives null. Throws when the value can't be
     * converted.
     */
    public static Object castValue(Object value, Class type) throws Exception {
        if (value == null || type == null) return value;
        type = wrapper(type);
        if (type.isInstance(value)) return value;
        if (type == String.class) return value instanceof Date ? format((Date) value) : value.toString();
        if (type == Character.class) {
            String s = value.toString();
            if (s.length() != 1) throw new IllegalArgumentException("Not a character: '" + s + "'");
            return s.charAt(0);
        }
        if (Number.class.isAssignableFrom(type)) {
            BigDecimal n;
            if (value instanceof Number) n = new BigDecimal(value.toString());
            else if (value instanceof String) n = new BigDecimal(((String) value).trim());
            else throw new IllegalArgumentException("Cannot cast " + value.getClass().getName() + " to " + type.getName());
            if (type == Long.class) return n.longValueExact();
            if (type == Integer.class) return n.intValueExact();
            if (type == Short.class) return n.shortValueExact();
            if (type == Byte.class) return n.byteValueExact();
            if (type == Double.class) return n.doubleValue();
            if (type == Float.class) return n.floatValue();
            if (type == BigInteger.class) return n.toBigIntegerExact();
            if (type == BigDecimal.class) return n;
        }
        if (type == Boolean.class) {
            if (value instanceof Number) return ((Number) value).doubleValue() != 0;
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
            if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
            throw new IllegalArgumentException("Not a boolean: '" + s + "'");
        }
        if (Date.class.isAssignableFrom(type)) {
            long time;
            if (value instanceof Date) time = ((Date) value).getTime();
            else if (value instanceof Number) time = ((Number) value).longValue();
            else time = parseDate(value.toString().trim()).getTime();
            if (type == java.sql.Date.class) return new java.sql.Date(time);
            if (type == java.sql.Timestamp.class) return new java.sql.Timestamp(time);
            if (type == java.sql.Time.class) return new java.sql.Time(time);
            return new Date(time);
        }
        if (type.isEnum()) return Enum.valueOf(type, value.toString());
        throw new IllegalArgumentException("Cannot cast " + value.getClass().getName() + " to " + type.getName());
    }

    private static Date parseDate(String s) throws ParseException {
        for (String f : DATE_FORMATS) {
            if (s.length() != f.replace("'", "").length()) continue;
            SimpleDateFormat format = new SimpleDateFormat(f);
            format.setLenient(false);
            try { return format.parse(s); } catch (ParseException e) { }
        }
        throw new ParseException("Not a date: '" + s + "'", 0);
    }

    private static String format(Date d) {
        return new SimpleDateFormat(d instanceof java.sql.Date ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss").format(d);
    }

    private static Class wrapper(Class c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return c;
    }

    private static PropertyDescriptor descriptor(Class beanClass, String property) throws Exception {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
            if (pd.getName().equals(property)) return pd;
        }
        return null;
    }

    /** The type of a property; the property may be a dotted path ("supplier.name"). Null if absent. */
    public static Class getPropertyType(Class beanClass, String property) throws Exception {
        Class c = beanClass;
        for (String part : property.split("\\.")) {
            PropertyDescriptor pd = c == null ? null : descriptor(c, part);
            if (pd == null) return null;
            c = pd.getPropertyType();
        }
        return c;
    }

    public static boolean isTextType(Class c) {
        return c == String.class || c == Character.class || c == char.class;
    }

    public static boolean isNumberType(Class c) {
        return c != null && (Number.class.isAssignableFrom(c)
            || (c.isPrimitive() && c != boolean.class && c != char.class && c != void.class));
    }

    /** Puts the values into the record and returns the record. */
    public static Map mapMerge(Map values, Map record) {
        if (values != null) record.putAll(values);
        return record;
    }

    public static String prettyPrint(Object o) {
        if (o == null) return "null";
        if (o instanceof Map || o instanceof Collection || o instanceof String || o instanceof Number) return String.valueOf(o);
        try {
            return o.getClass().getName() + getProperties(o);
        } catch (Exception e) {
            return String.valueOf(o);
        }
    }

    /** Casts a value (each value of a list) to the type of the bean property that the DataSource field names. */
    public static Object coerceProperty(String fieldName, Object value, Class beanClass, DataSource ds,
                                        DSRequest req) throws Exception {
        DSField field = ds == null ? null : ds.getField(fieldName);
        String property = field != null ? field.getBeanPropertyName() : fieldName;
        Class type = getPropertyType(beanClass, property);
        if (type == null) throw new Exception("Bean " + beanClass.getName() + " has no property '" + property + "'");
        if (!(value instanceof List) || Collection.class.isAssignableFrom(type)) return castValue(value, type);
        List list = new ArrayList();
        for (Object item : (List) value) list.add(castValue(item, type));
        return list;
    }

    public static Map getProperties(Object bean) throws Exception {
        return getProperties(bean, null);
    }

    /** The named properties of a bean (all readable ones when names is null); dotted names are paths. */
    public static Map getProperties(Object bean, List names) throws Exception {
        Map result = new HashMap();
        if (bean == null) return result;
        if (bean instanceof Map) {
            if (names == null) result.putAll((Map) bean);
            else for (Object n : names) result.put(n, getProperty(bean, (String) n));
            return result;
        }
        if (names == null) {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                if (pd.getReadMethod() != null && !pd.getName().equals("class"))
                    result.put(pd.getName(), pd.getReadMethod().invoke(bean));
            }
        } else {
            for (Object n : names) result.put(n, getProperty(bean, (String) n));
        }
        return result;
    }

    /** Follows a dotted path; a null step gives null. */
    public static Object getProperty(Object bean, String path) throws Exception {
        Object o = bean;
        for (String part : path.split("\\.")) {
            if (o == null) return null;
            if (o instanceof Map) { o = ((Map) o).get(part); continue; }
            PropertyDescriptor pd = descriptor(o.getClass(), part);
            if (pd == null || pd.getReadMethod() == null) return null;
            o = pd.getReadMethod().invoke(o);
        }
        return o;
    }

    public static Object setProperties(Map values, Object bean) throws Exception {
        return setProperties(values, bean, null);
    }

    /**
     * Sets each value on the bean property of its name (or, with a DataSource, of its field's
     * beanPropertyName), cast to the property's type; a collection is copied into one of the
     * property's collection type. Unknown properties are skipped.
     */
    public static Object setProperties(Map values, Object bean, DataSource ds) throws Exception {
        if (values == null) return bean;
        if (bean instanceof Map) {
            ((Map) bean).putAll(values);
            return bean;
        }
        for (Iterator i = values.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String property = (String) e.getKey();
            DSField field = ds == null ? null : ds.getField(property);
            if (field != null) property = field.getBeanPropertyName();
            if (property.indexOf('.') != -1) continue;
            PropertyDescriptor pd = descriptor(bean.getClass(), property);
            if (pd == null || pd.getWriteMethod() == null) continue;
            Object value = e.getValue();
            Class type = pd.getPropertyType();
            if (!Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type)) {
                value = castValue(value, type);
            } else if (value instanceof Collection && !type.isInstance(value)) {
                // a collection becomes one of the property's collection type
                Collection converted = !type.isInterface() ? (Collection) type.getDeclaredConstructor().newInstance()
                    : Set.class.isAssignableFrom(type) ? new LinkedHashSet() : new ArrayList();
                converted.addAll((Collection) value);
                value = converted;
            }
            if (value == null && type.isPrimitive()) continue;
            pd.getWriteMethod().invoke(bean, value);
        }
        return bean;
    }

    public static List buildList(Object o) {
        List list = new ArrayList();
        list.add(o);
        return list;
    }

    public static Map buildMap(Object key, Object value) {
        Map map = new HashMap();
        map.put(key, value);
        return map;
    }

    public static boolean containsByReference(List list, Object o) {
        if (list == null) return false;
        for (Object item : list) if (item == o) return true;
        return false;
    }
}
