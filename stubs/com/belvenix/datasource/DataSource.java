// Stand-in for the host framework that loads the plug-in: a DataSource built from its definition
// (a config Map or an <ID>.ds.xml file), its fields, operation bindings and request dispatch.
package com.belvenix.datasource;

import com.belvenix.base.Reflection;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DataSource {

    /** Plug-in classes by serverType; the host loads them by name. */
    private static final Map<String, String> serverTypes = new HashMap<String, String>();
    static {
        serverTypes.put("hibernate", "com.belvenix.hibernate.HibernateDataSource");
    }

    protected Map dsConfig;
    protected String dsName;
    protected Map dsFields;
    /** A DataSource whose fields this one inherits; consumed by init. */
    protected DataSource autoDeriveDS;
    /** Built for a request with additional outputs: it belongs to that request and is not pooled. */
    boolean ownedByRequest;

    /** Builds the DataSource class that the config's serverType names and initialises it. */
    public static DataSource fromConfig(Map config, DSRequest req) throws Exception {
        String className = (String) config.get("serverConstructor");
        if (className == null) className = serverTypes.get(config.get("serverType"));
        if (className == null) throw new Exception("No DataSource class for serverType '" + config.get("serverType") + "'");
        DataSource ds = (DataSource) Reflection.instantiateClass(className);
        ds.init(config, req);
        return ds;
    }

    /**
     * A DataSource cached under the ID without a config file, else a pooled instance, else one
     * built from <ID>.ds.xml; null when there is no definition.
     */
    public static DataSource forName(String dsName, DSRequest req) throws Exception {
        Object cached = DataStructCache.getCachedObjectWithNoConfigFile(dsName);
        if (cached instanceof DataSource) return (DataSource) cached;
        if (req == null || req.getAdditionalOutputs().isEmpty()) {
            DataSource pooled = DataSourceManager.take(dsName);
            if (pooled != null) return pooled;
        }
        Map config = loadConfig(dsName);
        if (config == null) return null;
        DataSource ds = fromConfig(config, req);
        ds.ownedByRequest = req != null && !req.getAdditionalOutputs().isEmpty();
        return ds;
    }

    /** Reads <ID>.ds.xml into a config Map: element attributes, fields and operationBindings. */
    static Map loadConfig(String dsName) throws Exception {
        String file = DataStructCache.getInstanceFile(dsName, "datasources", "DS");
        if (file == null) return null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder().parse(new File(file)).getDocumentElement();
        return elementToMap(root);
    }

    private static Map elementToMap(Element e) {
        Map map = new LinkedHashMap();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) continue;
            Element child = (Element) children.item(i);
            List items = new ArrayList();
            NodeList grand = child.getChildNodes();
            for (int j = 0; j < grand.getLength(); j++) {
                if (grand.item(j) instanceof Element) items.add(elementToMap((Element) grand.item(j)));
            }
            // An element with element children is a list (fields, operationBindings); otherwise
            // its text is the value (customHQL, customSQL).
            map.put(child.getTagName(), items.isEmpty() ? child.getTextContent().trim() : items);
        }
        return map;
    }

    /** The DataSource XML of a config Map, in the form of a .ds.xml file. */
    public String toXML(Map config) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(mapToElement(doc, "DataSource", config));
        StringWriter sw = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    private static Element mapToElement(Document doc, String tag, Map map) {
        Element e = doc.createElement(tag);
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value == null || key.startsWith("__")) continue;
            if (value instanceof Map && ("fields".equals(key) || "operationBindings".equals(key))) {
                value = new ArrayList(((Map) value).values());
            }
            if (value instanceof Collection) {
                Element list = doc.createElement(key);
                String itemTag = key.endsWith("s") ? key.substring(0, key.length() - 1) : key;
                for (Object item : (Collection) value) {
                    if (item instanceof Map) list.appendChild(mapToElement(doc, itemTag, (Map) item));
                }
                e.appendChild(list);
            } else if (!(value instanceof Map)) {
                e.setAttribute(key, value.toString());
            }
        }
        return e;
    }

    /**
     * Fills dsConfig, dsName and the fields. From autoDeriveDS the config inherits the properties
     * it lacks and the fields, and then holds the merged fields.
     */
    public void init(Map config, DSRequest req) throws Exception {
        dsConfig = config;
        dsName = (String) config.get("ID");
        dsFields = new LinkedHashMap();
        if (autoDeriveDS != null) {
            Map parent = autoDeriveDS.getConfig();
            for (Object k : parent.keySet()) if (config.get(k) == null) config.put(k, parent.get(k));
            for (Object f : autoDeriveDS.getFields()) {
                DSField field = (DSField) f;
                dsFields.put(field.getName(), new DSField(new LinkedHashMap(field.getAttributes())));
            }
        }
        Object fields = config.get("fields");
        if (fields instanceof Map) fields = new ArrayList(((Map) fields).values());
        if (fields != null) {
            for (Object f : (List) fields) {
                Map attrs = (Map) f;
                DSField inherited = (DSField) dsFields.get(attrs.get("name"));
                if (inherited != null) inherited.getAttributes().putAll(attrs);
                else dsFields.put(attrs.get("name"), new DSField(new LinkedHashMap(attrs)));
            }
        }
        if (autoDeriveDS != null) {
            List merged = new ArrayList();
            for (Object f : dsFields.values()) merged.add(((DSField) f).getAttributes());
            config.put("fields", merged);
        }
        for (Object f : dsFields.values()) {
            IncludeFromFieldInfo includeFrom = getIncludeFromFieldInfo((DSField) f);
            if (includeFrom != null) includeFrom.prepareField();
        }
    }

    public Map getConfig() {
        return dsConfig;
    }

    public String getName() {
        return dsName;
    }

    /** The binding of that operation type (and operationId, when given), or null. */
    public Map getOperationBinding(String opType, String operationId) {
        Object bindings = dsConfig == null ? null : dsConfig.get("operationBindings");
        if (!(bindings instanceof List)) return null;
        for (Object b : (List) bindings) {
            Map binding = (Map) b;
            if (!opType.equals(binding.get("operationType"))) continue;
            Object id = binding.get("operationId");
            if (operationId == null ? id == null || "".equals(id) : operationId.equals(id)) return binding;
        }
        return null;
    }

    public List getFieldNames() {
        return new ArrayList(dsFields.keySet());
    }

    public DSField getField(String name) {
        return dsFields == null ? null : (DSField) dsFields.get(name);
    }

    public List getFields() {
        List fields = new ArrayList();
        for (Object name : getFieldNames()) fields.add(getField((String) name));
        return fields;
    }

    public Object getProperty(String name) {
        return dsConfig.get(name);
    }

    public List getPrimaryKeys() {
        List pks = new ArrayList();
        for (Object f : dsFields.values()) {
            if (((DSField) f).getBoolean("primaryKey")) pks.add(((DSField) f).getName());
        }
        return pks;
    }

    /** The bean property name of the first primary key. */
    public String getPrimaryKey() {
        List pks = getPrimaryKeys();
        return pks.isEmpty() ? null : getField((String) pks.get(0)).getBeanPropertyName();
    }

    public boolean isFetch(String op) { return "fetch".equals(op); }
    public boolean isAdd(String op) { return "add".equals(op); }
    public boolean isUpdate(String op) { return "update".equals(op); }
    public boolean isRemove(String op) { return "remove".equals(op); }
    public boolean isCustom(String op) { return "custom".equals(op); }
    public boolean isDownload(String op) { return "downloadFile".equals(op); }

    /** Sends the request, bound to this DataSource, to the method of its operation type. */
    public DSResponse execute(DSRequest req) throws Exception {
        req.setDataSource(this);
        String op = req.getOperationType();
        if (isFetch(op)) return executeFetch(req);
        if (isAdd(op)) return executeAdd(req);
        if (isUpdate(op)) return executeUpdate(req);
        if (isRemove(op)) return executeRemove(req);
        if (isCustom(op)) return executeCustom(req);
        if (isDownload(op)) return executeDownload(req);
        throw new Exception("Operation type '" + op + "' is not supported by DataSource " + getName());
    }

    public DSResponse executeFetch(DSRequest req) throws Exception { throw unsupported("fetch"); }
    public DSResponse executeAdd(DSRequest req) throws Exception { throw unsupported("add"); }
    public DSResponse executeUpdate(DSRequest req) throws Exception { throw unsupported("update"); }
    public DSResponse executeRemove(DSRequest req) throws Exception { throw unsupported("remove"); }
    public DSResponse executeCustom(DSRequest req) throws Exception { throw unsupported("custom"); }
    public DSResponse executeDownload(DSRequest req) throws Exception { throw unsupported("downloadFile"); }

    private Exception unsupported(String op) {
        return new Exception("DataSource " + getName() + " does not implement " + op);
    }

    /** Java type that a value of this field type is cast to, or null for other types. */
    static Class javaType(String type) {
        if (type == null || "text".equals(type)) return String.class;
        if ("integer".equals(type) || "sequence".equals(type)) return Long.class;
        if ("float".equals(type)) return Double.class;
        if ("boolean".equals(type)) return Boolean.class;
        if ("date".equals(type) || "datetime".equals(type)) return java.util.Date.class;
        return null;
    }

    /** The base type of a field type: text, integer, float, boolean or date; null for others. */
    public String getSimpleBaseType(String type) {
        if (type == null || "text".equals(type)) return "text";
        if ("integer".equals(type) || "sequence".equals(type)) return "integer";
        if ("float".equals(type)) return "float";
        if ("boolean".equals(type)) return "boolean";
        if ("date".equals(type) || "datetime".equals(type)) return "date";
        return null;
    }

    /**
     * Casts each value to its field's type; returns a validation-failure response for a value
     * that can't be cast or, on add, a missing required field; null when the request is valid.
     * Simple criteria are cast where they can be, and left as they are otherwise.
     */
    public DSResponse validateDSRequest(DSRequest req) throws Exception {
        Map errors = new LinkedHashMap();
        for (Object v : req.getValueSets()) {
            Map values = (Map) v;
            for (Object f : getFields()) {
                DSField field = (DSField) f;
                Object value = values.get(field.getName());
                if (value == null) {
                    if (isAdd(req.getOperationType()) && field.getBoolean("required") && !"sequence".equals(field.getType()))
                        errors.put(field.getName(), "Field is required");
                    continue;
                }
                Class type = javaType(field.getType());
                if (type == null) continue;
                try {
                    if (!(value instanceof Collection)) values.put(field.getName(), DataTools.castValue(value, type));
                    else {
                        List cast = new ArrayList();
                        for (Object item : (Collection) value) cast.add(DataTools.castValue(item, type));
                        values.put(field.getName(), cast);
                    }
                } catch (Exception e) {
                    errors.put(field.getName(), "Value '" + value + "' is not a valid " + field.getType());
                }
            }
        }
        Map criteria = req.getCriteria();
        if (criteria != null && !isAdvancedCriteria(criteria)) {
            for (Object key : new ArrayList(criteria.keySet())) {
                DSField field = getField((String) key);
                Class type = field == null ? null : javaType(field.getType());
                Object value = criteria.get(key);
                if (type == null || value == null || value instanceof Collection) continue;
                try {
                    criteria.put(key, DataTools.castValue(value, type));
                } catch (Exception e) {
                }
            }
        }
        if (errors.isEmpty()) return null;
        DSResponse response = new DSResponse(this);
        response.setStatus(DSResponse.STATUS_VALIDATION_ERROR);
        response.setErrors(errors);
        return response;
    }

    public boolean isAdvancedCriteria(Map criteria) {
        return criteria != null && criteria.get("operator") != null;
    }

    /** The first record of a list, or null for an empty one. */
    public Object forceSingle(List list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    // ---- relations

    public boolean handlesRelations() {
        return false;
    }

    public boolean canJoinIncludedFields() {
        return false;
    }

    /**
     * A field whose type names another DataSource carries whole related records; one with
     * foreignKey "otherDS.field" carries keys; null for other fields.
     */
    public RelationFieldInfo getRelationFieldInfo(DSField field) throws Exception {
        String type = field.getType();
        String foreignKey = (String) field.get("foreignKey");
        boolean multiple = field.getBoolean("multiple");
        if (type != null && getSimpleBaseType(type) == null && isDataSourceName(type)) {
            String related = foreignKey != null && foreignKey.indexOf('.') > 0
                ? foreignKey.substring(foreignKey.indexOf('.') + 1) : forName(type, null).getPrimaryKey();
            return new RelationFieldInfo(field.getName(), type, related, multiple, true);
        }
        if (foreignKey != null && foreignKey.indexOf('.') > 0) {
            String relatedDS = foreignKey.substring(0, foreignKey.indexOf('.'));
            return new RelationFieldInfo(field.getName(), relatedDS,
                                         foreignKey.substring(foreignKey.indexOf('.') + 1), multiple, false);
        }
        return null;
    }

    private static boolean isDataSourceName(String name) throws Exception {
        return DataStructCache.getCachedObjectWithNoConfigFile(name) instanceof DataSource
            || DataStructCache.getInstanceFile(name, "datasources", "DS") != null;
    }

    protected Object getRelationFieldValue(RelationFieldInfo info, Object bean, List recursedList) throws Exception {
        return DataTools.getProperty(bean, info.getFieldName());
    }

    protected void setRelationFieldValue(RelationFieldInfo info, Object bean, Object value) throws Exception {
        DataTools.setProperties(DataTools.buildMap(info.getFieldName(), value), bean);
    }

    /**
     * A record of this DataSource's fields from a bean (or Map); relation fields go through
     * getRelationFieldValue when the DataSource handles relations. recursedList holds the beans
     * on the way here, for loop detection.
     */
    public Map getProperties(Object bean, List propsToKeep, boolean dropExtraFields, boolean dropIgnored,
                             Map validatedFields, List recursedList) throws Exception {
        if (bean == null) return null;
        List visited = recursedList == null ? new ArrayList() : new ArrayList(recursedList);
        visited.add(bean);
        Map record = new LinkedHashMap();
        for (Object f : getFields()) {
            DSField field = (DSField) f;
            if (propsToKeep != null && !propsToKeep.contains(field.getName())) continue;
            RelationFieldInfo info = getRelationFieldInfo(field);
            Object value;
            if (info != null && handlesRelations() && !(bean instanceof Map)) {
                // a null relation stays out of the record, as other null values do
                value = DataTools.getProperty(bean, field.getBeanPropertyName()) == null ? null
                    : getRelationFieldValue(info, bean, visited);
            } else {
                value = DataTools.getProperty(bean, field.getBeanPropertyName());
                if (value != null && !isPlainValue(value)) continue;
            }
            if (value != null) record.put(field.getName(), value);
        }
        if (!dropExtraFields && bean instanceof Map) {
            for (Object key : ((Map) bean).keySet()) {
                Object value = ((Map) bean).get(key);
                if (!record.containsKey(key) && value != null && isPlainValue(value)) record.put(key, value);
            }
        }
        return record;
    }

    private static boolean isPlainValue(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof java.util.Date
            || v instanceof Character;
    }

    /**
     * Sets request values onto a bean: relation fields through setRelationFieldValue when the
     * DataSource handles relations, others cast to their property types.
     */
    public Object setProperties(Map values, Object bean, DSRequest req) throws Exception {
        if (values == null) return bean;
        Map plain = new LinkedHashMap();
        for (Object k : values.keySet()) {
            DSField field = getField((String) k);
            RelationFieldInfo info = field == null ? null : getRelationFieldInfo(field);
            if (info != null && handlesRelations()) setRelationFieldValue(info, bean, values.get(k));
            else if (field != null) plain.put(k, values.get(k));
        }
        return DataTools.setProperties(plain, bean, this);
    }

    // ---- included fields

    public IncludeFromFieldInfo getIncludeFromFieldInfo(DSField field) {
        return field.get("includeFrom") == null ? null : new IncludeFromFieldInfo(field);
    }

    /** A field included from a related DataSource ("otherDS.field"). */
    public class IncludeFromFieldInfo {
        private final DSField field;

        IncludeFromFieldInfo(DSField field) {
            this.field = field;
        }

        /**
         * Points the field's beanPropertyName through this DataSource's relation field to the
         * related DataSource (e.g. customer.name), and takes its type from the related field.
         */
        public void prepareField() throws Exception {
            String includeFrom = (String) field.get("includeFrom");
            String relatedDSName = includeFrom.substring(0, includeFrom.indexOf('.'));
            DataSource related = forName(relatedDSName, null);
            DSField relatedField = related.getField(includeFrom.substring(includeFrom.indexOf('.') + 1));
            if (relatedField == null) throw new Exception("includeFrom '" + includeFrom + "' names no field");
            for (Object f : getFields()) {
                RelationFieldInfo info = getRelationFieldInfo((DSField) f);
                if (info != null && !info.isMultiple() && relatedDSName.equals(info.getRelatedDSName())) {
                    field.put("beanPropertyName", ((DSField) f).getBeanPropertyName() + "." + relatedField.getBeanPropertyName());
                    if (field.getType() == null) field.put("type", relatedField.getType());
                    return;
                }
            }
            throw new Exception("No relation field of " + getName() + " leads to " + relatedDSName);
        }
    }

    public void freeResources(DSRequest req) {
    }
}
