package com.belvenix.hibernate;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.rpc.ServerObject;
import com.belvenix.servlet.RequestContext;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.DuplicateMappingException;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.xml.sax.InputSource;

public class HibernateDataSource extends BasicDataSource implements IHibernateDataSource,
                                                                   RPCManagerCompletionCallback {

    private static Logger log = new Logger(HibernateDataSource.class.getName());
    private static List openSessions = new ArrayList();
    // Shared lock that serializes dynamic binding of entity mappings into the
    // Hibernate config.
    private static Object stillMapping = new Object();

    public static final Character ESCAPE_CHARACTER = '~';

    /*
     * springHibernateConfig and springSessionFactory are populated if the
     * config property "hibernate.config.lookupStyle" is "spring"; they are
     * obtained from a Spring LocalSessionFactoryBean.
     */
    protected static Configuration springHibernateConfig;
    protected static SessionFactory springSessionFactory;

    /*
     * hibernateConfig and sessionFactory are populated either from a
     * non-Spring lookup that returns a Configuration, or from the cfg.xml
     * file given by the "hibernate.config" property.
     */
    protected static Configuration hibernateConfig;
    protected static SessionFactory sessionFactory;

    /*
     * If a configBean is specified for this DataSource instance, this will
     * contain a handle to a local Hibernate config and session factory
     * obtained from that Spring bean.
     */
    protected Configuration localHibernateConfig;
    protected SessionFactory localSessionFactory;

    protected String entityName;
    protected Class beanClass;
    protected boolean strictSQLFiltering = false;
    protected long totalRows;

    protected String beanName;

    protected Map<String, PropertyPath> pathAliases;
    protected Map<String, PropertyPath> usedPathAliases;
    protected Map<String, DSField> additionalFields;

    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        /*
         * check to see if autoDeriveSchema or a schemaBean has been declared - if it has,
         *  then go out and derive a datasource based on the specified parameters.
         */
        if (theConfig.get("autoDeriveSchema") != null
            && theConfig.get("autoDeriveSchema").toString().equals("true")
            || theConfig.get("schemaBean") != null) {
            // Caching at the Java-class fallback below uses this same key. A DataSource derived
            // from a Java class for this ID is therefore reused on later inits.
            String ID = (String)theConfig.get("ID") + "_inheritsFrom";
            Object dsObject = DataStructCache.getCachedObjectWithNoConfigFile(ID);
            // instanceof is also false when nothing is cached, which sends control to the
            // derivation steps below.
            if (dsObject instanceof DataSource) {
                autoDeriveDS = ((DataSource)dsObject);
                if (theConfig.get("beanClassName") == null) 
                    theConfig.put("beanClassName", 
                        ((DataSource)autoDeriveDS).getConfig().get("beanClassName"));
            } else {
                ID = (String)theConfig.get("ID");

                if (theConfig.get("schemaBean") != null) {
                    autoDeriveDS = fromMappedClass((String)theConfig.get("schemaBean"), 
                                                    ID, true, theConfig);
                    if (autoDeriveDS == null)
                        log.warn("Declared schemaBean '" 
                                       + theConfig.get("schemaBean") + "' was not found among "
                                       + "existing Hibernate mappings. Falling back to "
                                       + "examining the POJO.");
                    else if (theConfig.get("beanClassName") == null)
                        theConfig.put("beanClassName", theConfig.get("schemaBean"));
                }

                // This runs only when schemaBean was given and no Hibernate mapping matched it. It
                // then tries to build the config from the Java class itself.
                if (autoDeriveDS == null && theConfig.get("schemaBean") != null) {
                    Object dsConfigFromJavaClass = 
                        getDataSourceConfigFromJavaClass(
                                                (String)theConfig.get("schemaBean"), 
                                                ID, true, theConfig);
                    if (dsConfigFromJavaClass != null 
                            && dsConfigFromJavaClass instanceof Map) {
                        autoDeriveDS = DataSource.fromConfig(
                                                ((Map)dsConfigFromJavaClass), null);
                        DataStructCache.addCachedObjectWithNoConfigFile(ID + "_inheritsFrom",
                                                                autoDeriveDS);
                        if (theConfig.get("beanClassName") == null)
                            theConfig.put("beanClassName", theConfig.get("schemaBean"));
                    } else {
                        log.warn("Declared schemaBean '" 
                                       + theConfig.get("schemaBean") + "' was not found among "
                                       + "existing Hibernate mappings. Falling back to "
                                       + "examining the JDBC metadata.");
                    }
                }

                // This is the last resort: derive the DataSource from table metadata. With no
                // tableName and ID "orders", the name used is "orders_inheritsFrom".
                if (autoDeriveDS == null) {
                    String tableName = (String)theConfig.get("tableName");
                    if (tableName == null)
                        tableName = (String)theConfig.get("ID");
                    tableName += "_inheritsFrom";
                    String schema = (String)theConfig.get("schema");
                    Object fields = theConfig.get("fields");
                    // fields may arrive as a list of field definitions. It is re-keyed by each
                    // entry's "name" so it can be passed on as a Map.
                    if (!(fields instanceof Map))
                        fields = DataTools.indexOnProperty((List)fields, "name");
                    autoDeriveDS = fromTable(tableName, schema, ID, 
                                                     true, (Map)fields);
                }
            }

            if (autoDeriveDS == null)
                throw new Exception("Unable to create autoDerive datasource for DataSource "
                                    + theConfig.get("ID") + ". 'schemaBean' did not refer to "
                                    + "a valid mapped Hibernate bean, or 'tableName' did not "
                                    + "refer to an existing table, or both.");
        }

        // theConfig may have gained a beanClassName above, so the base init sees the filled-in
        // value.
        super.init(theConfig, dsRequest);

        additionalFields = new HashMap();
        // Additional outputs apply only when the request targets this DataSource, not one it
        // merely includes.
        if (dsRequest != null
            && getName().equals(dsRequest.getDataSourceName())) {
            List additionalFieldsList = dsRequest.getAdditionalOutputs();
            for (Object fieldObject : additionalFieldsList) {
                DSField field = (DSField)fieldObject;

                // Include-from info is prepared before the field is stored, so later lookups
                // through getField() see a prepared field.
                IncludeFromFieldInfo includeFromFieldInfo =
                    getIncludeFromFieldInfo(field);
                if (includeFromFieldInfo != null)
                    includeFromFieldInfo.prepareField();

                additionalFields.put(field.getName(), field);
            }
        }

        // Initialize our config and session factory if we haven't found one
        // yet; this falls back to the default config/session factory if no
        // DataSource-specific one was provided.
        initConfigAndSessionFactory();

        // If an entityName was specified, use that as the root POJO, else use 
        // beanClassName.  If neither is specified, use the DataSource name as
        // the entity name.  If both are specified, entityName wins.
        String entityNameFromConfig = (String)dsConfig.get("entityName");
        String beanClassName = (String)dsConfig.get("beanClassName");
        entityName = entityNameFromConfig;
        // Precedence is entityName, then beanClassName, then the DataSource name. beanClass is
        // loaded only in this branch, i.e. when no entityName was given.
        if (entityName == null) {
            entityName = beanClassName;
            if (entityName == null)
                entityName = getName();
            else 
                this.beanClass = Reflection.classForName(beanClassName);
        } 

        // The prefix is "_" plus the last dotted segment. For example, "a.b.Order" and "Order"
        // both give "_Order".
        if (entityName.contains("."))
            beanName = "_" + entityName.substring(entityName.lastIndexOf(".")+1);
        else
            beanName = "_" + entityName;


        // bind the entity's mapping into the Hibernate config in use.
        Configuration hbConfig = getHibernateConfig();
        // The lock is static, so every instance shares it. The check for an existing mapping and
        // the add that follows must run as one step, or two DataSources binding the same entity
        // could both try to add it.
        synchronized (stillMapping) {

            // only add the class if Hibernate isn't already aware of it.
            if (hbConfig.getClassMapping(entityName) == null) {
                try {
                        // if no beanClassName was specified, dynamically bind mappings.
                        if (beanClassName == null) {
                            log.info("dynamically binding entity: " + entityName);

                            Reader reader = null;
                            // if the xml flag is set, get the Reader for the config from the config
                            if (theConfig.get("xmlFromConfig") != null) {
                                reader = new StringReader(toXML(theConfig));
                            }
                            // if not, read it from the file
                            else {
                                String dsConfigFile = DataStructCache.getInstanceFile(dsName, "datasources", "DS");
                                if (dsConfigFile != null)
                                    reader = new ISCFile(dsConfigFile).getReader();
                            }
                            StringWriter sw = new StringWriter();
                            if (reader != null) {
                            // The XSLT turns the DataSource XML into a Hibernate mapping document
                            // that addDocument() accepts.
                            XML.applyXSLT(reader, 
                                          (new ISCFile(config.getPath("systemDir") + "/schema/hibernateTranslator.xsl")).getReader(),
                                          sw);
                            hbConfig.addDocument(XML.parseXML(new InputSource(new StringReader(sw.toString()))));
                            }
                        } 
                        // if a beanClassName was set, add the bean class to the config
                        else {
                            hbConfig.addClass(beanClass);
                        }

                        // This always assigns the static sessionFactory, whichever config hbConfig
                        // is. It is rebuilt after each new mapping, because a factory built
                        // earlier does not know about mappings added to the config afterwards.
                        sessionFactory = hbConfig.buildSessionFactory();
                 }
                // the mapping has already been added; nothing to do
                 catch (DuplicateMappingException de) {
                 }
            }
        }

        // The rename happens after binding, so the mapping is registered under the original name.
        // Only the DataSource ID carries the suffix.
        if (dsConfig.containsKey("_inheritsFrom")) {
            dsName += "_inheritsFrom";
            dsConfig.put("ID", dsName);
            dsConfig.remove("_inheritsFrom");
        }

        // initialize the field aliasing through paths
        pathAliases = new HashMap();
        usedPathAliases = new HashMap();
        initAliases();
    }

    /**
     * Precedence is: the per-DataSource config from configBean, then the Spring config if it maps
     * entityName, then the system-level config.
     */
    public Configuration getHibernateConfig() throws Exception {
        initConfigAndSessionFactory();

        // First we look for user-provided local config and session factory.
        if (localHibernateConfig != null)
            return localHibernateConfig;

        // Then we check to see if Spring provided a config and session
        // factory that map the entityName we are being asked to bind.
        if (springHibernateConfig != null
            && springHibernateConfig.getClassMapping(entityName) != null)
            return springHibernateConfig;

        // Otherwise, just return the default, system-level config.
        return hibernateConfig;
    }

    /**
     * This order must match getHibernateConfig() so the config and factory returned are always a
     * matching pair.
     */
    public SessionFactory getSessionFactory() throws Exception {
        initConfigAndSessionFactory();

        // See getHibernateConfig() above for a description of the below logic.
        if (localSessionFactory != null)
            return localSessionFactory;

        if (springHibernateConfig != null
            && springHibernateConfig.getClassMapping(entityName) != null)
            return springSessionFactory;

        return sessionFactory;
    }

    /**
     * Unlike the instance getters, this prefers the Spring config whenever one exists, without
     * checking any entity mapping.
     */
    public static Configuration getStaticHibernateConfig() throws Exception {
        initStaticConfigAndSessionFactory();
        return springHibernateConfig != null ? 
               springHibernateConfig :
               hibernateConfig;
    }

    public static SessionFactory getStaticSessionFactory() throws Exception {
        initStaticConfigAndSessionFactory();
        return springSessionFactory != null ?
               springSessionFactory :
               sessionFactory;
    }

    /**
     * This is synchronized per instance. The local config is looked up at most once per instance,
     * since it is skipped once localHibernateConfig is set.
     */
    private synchronized void initConfigAndSessionFactory() throws Exception {
        // If a per-DataSource bean was specified for our Hibernate config,
        // find it and set up our local Hibernate config here.
        if (localHibernateConfig == null
            && dsConfig.get("configBean") != null) {

            log.debug("Obtaining local Hibernate config for DataSource '"
                      + getName() + "' vai Spring bean '" 
                      + dsConfig.get("configBean") + "'.");

            Map serverObjectConfig = new HashMap();
            // The "&" prefix asks Spring for the factory bean itself rather than the
            // SessionFactory it produces. That is what exposes getConfiguration().
            serverObjectConfig.put("bean", "&" + dsConfig.get("configBean"));
            serverObjectConfig.put("lookupStyle", "spring");

            RequestContext context = new RequestContext();
            context.servletContext = ISCFile.servletContext;

            ServerObject serverObject =
                new ServerObject(serverObjectConfig,
                                 context,
                                 "Initializing local HibernateDataSource config");

            if (serverObject == null) {
                log.error("Attempted lookup of DataSource-specific Hibernate "
                          + "config for DataSource '"
                          + getName() + "' failed; the returned object was "
                          + "null.  We will use the system-level config instead.");
            } else {
                /*
                 * The Spring bean is expected to be a
                 * LocalSessionFactoryBean; we call its
                 * getConfiguration() method to extract a Hibernate config
                 * object.
                 */
           
                // look up the Spring class by name
                Class factoryBeanClass = null;
                // The Spring class is loaded by name and its methods are called by reflection.
                // That way Spring is needed only when a Spring lookup is actually configured.
                try {
                    factoryBeanClass =
                        Class.forName("org.springframework.orm.hibernate3."
                                      + "LocalSessionFactoryBean");
                } catch (ClassNotFoundException cnfe) {
                    throw new Exception("Could not find expected class when "
                                        + "attempting to obtain Hibernate "
                                        + "config from Spring - is Spring "
                                        + "correctly installed and configured?",
                                        cnfe);
                }

                Object factoryBean = serverObject.getInstance();

                if (factoryBeanClass.isAssignableFrom(factoryBean.getClass())) {
                    Method method = Reflection.findMethod(factoryBean, "getConfiguration");
                    localHibernateConfig = (Configuration)method.invoke(factoryBean, null);

                    method = Reflection.findMethod(factoryBean, "getObject");
                    localSessionFactory = (SessionFactory)method.invoke(factoryBean, null);
                } else {
                    log.error("Attempted lookup of DataSource-specific Hibernate "
                              + "config for DataSource '"
                              + getName() + "' via Spring bean '"
                              + serverObjectConfig.get("bean") + "' failed.  "
                              + "The returned object was not an instance of "
                              + "LocalSessionFactoryBean");
                }
            }
        }

        // This always runs, even when a local config was found. The system-level config is still
        // needed by other DataSources and by the static getters.
        initStaticConfigAndSessionFactory();
    }

    /**
     * This is a class-level lock. Once either config is set, later calls return immediately, so
     * setup runs until the first success.
     */
    private static synchronized void initStaticConfigAndSessionFactory()
        throws Exception {

        if (hibernateConfig != null || springHibernateConfig != null)
            return;
        
        // With no lookup style configured, the cfg.xml file below is the only source.
        if (config.getString("hibernate.config.lookupStyle") != null) {

            log.debug("Looking up session factory with lookup style '"
                      + config.getString("hibernate.config.lookupStyle") + "'");

            Map serverObjectConfig = new HashMap();
            serverObjectConfig.put("attributeName", config.getString("hibernate.config.attributeName"));
            serverObjectConfig.put("attributeScope", config.getString("hibernate.config.attributeScope"));
            // As with configBean, "&" requests the LocalSessionFactoryBean itself, not its
            // product.
            serverObjectConfig.put("bean", "&" + config.getString("hibernate.config.bean"));
            serverObjectConfig.put("className", config.getString("hibernate.config.className"));
            serverObjectConfig.put("lookupStyle", config.getString("hibernate.config.lookupStyle"));

            RequestContext context = new RequestContext();
            context.servletContext = ISCFile.servletContext;

            ServerObject serverObject =
                new ServerObject(serverObjectConfig,
                                 context,
                                 "Initializing HibernateDataSource");

            if (serverObject.getInstance() == null) {
                log.error("Attempted lookup of Hibernate config with "
                          + "lookupStyle '" + serverObjectConfig.get("lookupStyle")
                          + "' failed; the returned object was null.  "
                          + "Attempting to use a .cfg.xml file instead.");
            } else {
                /*
                 * If a lookupStyle of "spring" was specified,
                 * then we've been given an instance of
                 * LocalSessionFactoryBean; we need to call its
                 * getConfiguration() method to extract a Hibernate config
                 * object.
                 */
                if (config.getString("hibernate.config.lookupStyle")
                    .equals("spring")) {

                    // look up the Spring class by name
                    Class factoryBeanClass = null;
                    try {
                        factoryBeanClass =
                            Class.forName("org.springframework.orm.hibernate3."
                                          + "LocalSessionFactoryBean");
                    } catch (ClassNotFoundException cnfe) {
                        throw new Exception("Could not find expected class "
                                            + "when attempting to obtain "
                                            + "Hibernate config from Spring - "
                                            + "is Spring correctly installed "
                                            + "and configured?", cnfe);
                    }

                    Object factoryBean = serverObject.getInstance();

                    if (factoryBeanClass.isAssignableFrom(factoryBean.getClass())) {
                        Method method = Reflection.findMethod(factoryBean, "getConfiguration");
                        springHibernateConfig = (Configuration)method.invoke(factoryBean, null);

                        method = Reflection.findMethod(factoryBean, "getObject");
                        springSessionFactory = (SessionFactory)method.invoke(factoryBean, null);
                    } else {
                        log.error("Attempted lookup of Hibernate sessionFactory "
                                  + "via Spring bean " 
                                  + serverObjectConfig.get("bean") + " failed. "
                                  + "The returned object was not an instance "
                                  + "of LocalSessionFactoryBean");
                    }
                } else {
                    // A non-Spring lookup must return a Configuration. Any other object is ignored
                    // and the cfg.xml fallback below is used.
                    if (serverObject.getInstance() instanceof Configuration) {
                        hibernateConfig = (Configuration)serverObject.getInstance();
                        sessionFactory = hibernateConfig.buildSessionFactory();
                    }
                }
            }
        }

        /* 
         * If we haven't found a config/session factory yet, either because
         * the lookup failed or no lookup was configured, we build a Hibernate
         * config and session factory from the configured cfg.xml file.
         */
        if (hibernateConfig == null) {
            try {
                String configPath = config.getPath("hibernate.config");
                log.debug("Instantiating Hibernate config and session factory from file " + configPath);
                ISCFile configFile = new ISCFile(configPath);
                hibernateConfig = new Configuration().configure(XML.parseXML(new InputSource(configFile.getInputStream())));
                sessionFactory = hibernateConfig.buildSessionFactory(); 
            }
            // If Spring provided a config, log and rely solely on the Spring
            // configuration; otherwise rethrow.
            catch (Exception ex) {
                if (springHibernateConfig == null) {
                    // With no Spring config, there is no usable config at all, so the failure
                    // propagates to the caller.
                    throw ex;
                } else {
                    log.info("Unable to create local Hibernate session "
                             + "factory. Using only one found in Spring "
                             + "configuration.");
                }
            }
        }
    }

    /**
     * Each criteria key maps to a named parameter of the same name, and values are discarded. For
     * example, {status: "open"} becomes {status: ":status"}. Keys must be Strings or the cast
     * fails.
     */
    private static Map replaceCriteriaValuesWithVariableNames(Map criteria) {
        Map map = new HashMap();
        Set keys = criteria.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String key = (String)i.next();
            map.put(key, ":" + key);
        }
        return map;
    }

    public List getFieldNames() {
        // The base list is copied so that adding the extra names does not alter it.
        List fieldNames = new ArrayList(super.getFieldNames());
        // Include the additional output fields requested for this DataSource.
        if (additionalFields != null) {
           fieldNames.addAll(additionalFields.keySet());
        }
        return fieldNames;
    }

    public DSField getField(String fieldName) {
        if (fieldName == null)
            return null;
        // Declared fields win over an additional output field of the same name.
        DSField field = super.getField(fieldName);
        if (field == null) {
           if (additionalFields != null) {
              field = (DSField)additionalFields.get(fieldName);
           }
        }
        return field;
    }

    /**
     * Every operation type goes through processRequest(), which handles them all.
     */
    public DSResponse executeFetch(DSRequest req) throws Exception {
        return this.processRequest(req);
    }

    public DSResponse executeUpdate(DSRequest req) throws Exception {
        return this.processRequest(req);
    }

    public DSResponse executeAdd(DSRequest req) throws Exception {
        return this.processRequest(req);
    }

    public DSResponse executeRemove(DSRequest req) throws Exception {
        return this.processRequest(req);
    }

    public DSResponse executeCustom(DSRequest req) throws Exception {
        return this.processRequest(req);
    }

    Transaction inlineTransaction = null;
    Transaction currentTransaction = null;

    private DSRequest downloadDsRequest;
}
