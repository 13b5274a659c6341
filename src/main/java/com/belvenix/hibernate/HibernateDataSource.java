/*
 * Serves data requests for one Hibernate entity. init derives or loads the DataSource definition,
 * resolves a Configuration and SessionFactory (a per-DataSource Spring bean, a configured global
 * lookup, or the cfg.xml file) and binds the entity's mapping; processRequest then routes fetch,
 * add, update, remove, replace and custom operations. Fetches run through the Criteria API
 * (buildCriteria and its Criterion helpers) or hand-built HQL, whose where part comes from simple
 * criteria or the recursive parseAdvancedCriteria. Static fields hold the shared configs,
 * factories and open sessions; per-instance transaction fields tie an operation, including
 * relation updates, to one session.
 */
package com.belvenix.hibernate;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.RelationFieldInfo;
import com.belvenix.datasource.TextMatchStyle;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.rpc.ServerObject;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;
import com.belvenix.xml.XML;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Criteria;
import org.hibernate.DuplicateMappingException;
import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.dialect.Cache71Dialect;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.transform.Transformers;
import org.xml.sax.InputSource;

/**
 * Also its own RPCManagerCompletionCallback: when getOrStartTransaction starts a transaction for a
 * request that has an RPCManager, it registers this instance, and onSuccess or onFailure later
 * commit or roll back that transaction. Instances carry per-request state (the transaction fields,
 * totalRows, strictSQLFiltering, usedPathAliases), so one instance serves one request at a time.
 */
public class HibernateDataSource extends BasicDataSource implements IHibernateDataSource,
                                                                   RPCManagerCompletionCallback {

    private static Logger log = new Logger(HibernateDataSource.class.getName());
    /**
     * Sessions opened by getConnection, in opening order. freeConnection and isHibernateConnection
     * search it by Connection identity; it is static and touched only from static synchronized
     * methods, so every access is locked on the class.
     */
    private static List openSessions = new ArrayList();
    // Shared lock that serializes dynamic binding of entity mappings into the
    // Hibernate config.
    private static Object mappingLock = new Object();

    /**
     * Escape character written into the escape clause of the LIKE tests the HQL builder emits for
     * user-supplied patterns; escapeValueForFilter doubles it in the user's value first, so a
     * literal tilde in a search value is matched as a tilde and not read as an escape.
     */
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
    /**
     * Static and shared: every instance without its own configBean, and without a Spring config
     * that maps its entity, reads this factory. init replaces it whenever it binds a new entity
     * while this config is the one in use, so sessions opened earlier come from the previous
     * factory.
     */
    protected static SessionFactory sessionFactory;

    /*
     * If a configBean is specified for this DataSource instance, this will
     * contain a handle to a local Hibernate config and session factory
     * obtained from that Spring bean.
     */
    protected Configuration localHibernateConfig;
    protected SessionFactory localSessionFactory;

    /**
     * Hibernate entity name passed to session.get, delete, saveOrUpdate and createCriteria and
     * written into HQL from clauses; set once in init, which also derives beanName from it.
     */
    protected String entityName;
    /**
     * Null when the config gives no beanClassName. That null switches the code to dynamic-map
     * entities: property types come from Hibernate's ClassMetadata, new records are HashMaps, and
     * castValue parses strings itself instead of coercing them to bean property types.
     */
    protected Class beanClass;
    /**
     * Re-read at the start of each advanced-criteria parse, from the criteria's own
     * strictSQLFiltering key, else the DataSource property, else false. When false, most generated
     * predicates carry extra is null / is not null terms so null columns are handled explicitly;
     * when true, the bare comparison is emitted.
     */
    protected boolean strictSQLFiltering = false;
    /**
     * Row total for the fetch in progress. -1 means not counted (unpaged), 0 makes the fetch skip
     * its data query and return an empty list, any other value is the count. Instance state:
     * buildCriteria and the HQL path each set it before reading it.
     */
    protected long totalRows;

    /**
     * HQL alias of the root entity, used as the prefix of every property reference in hand-built
     * queries and where fragments, e.g. _Order.name.
     */
    protected String beanName;

    //  maintains list of property paths for criteria and fetch queries
    protected Map<String, PropertyPath> pathAliases;
    //  maintains list of used property paths
    protected Map<String, PropertyPath> usedPathAliases;
    /**
     * Additional output fields the request named for this DataSource, keyed by field name.
     * getField and getFieldNames consult them after the declared fields; they are rebuilt on each
     * init.
     */
    protected Map<String, DSField> additionalFields;

    /**
     * Must run before any request. Steps in order: optional schema derivation into autoDeriveDS,
     * base init, additional output fields, config and factory resolution, entity and bean class
     * choice, mapping registration when Hibernate lacks the entity, ID rename for auto-derived
     * configs, and path aliases. Derivation runs when autoDeriveSchema is the string "true" or a
     * schemaBean is set, and throws when every strategy fails. dsRequest may be null, in which
     * case no additional fields are recorded.
     */
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        /*
         * check to see if autoDeriveSchema or a schemaBean has been declared - if it has,
         *  then go out and derive a datasource based on the specified parameters.
         */
        if (theConfig.get("autoDeriveSchema") != null
            && theConfig.get("autoDeriveSchema").toString().equals("true")
            || theConfig.get("schemaBean") != null) {
            // Derived parents are cached under ID + "_inheritsFrom", so when several instances of
            // the same DataSource initialize one after another, only the first derives and the
            // rest reuse the cached DataSource. Example: ID "orders" looks up
            // "orders_inheritsFrom".
            String ID = (String)theConfig.get("ID") + "_inheritsFrom";
            Object dsObject = DataStructCache.getCachedObjectWithNoConfigFile(ID);
            if (dsObject instanceof DataSource) {
                autoDeriveDS = ((DataSource)dsObject);
                // The parent's beanClassName is copied only when this config has none, so an
                // explicit beanClassName in the definition always wins over the derived one.
                if (theConfig.get("beanClassName") == null) 
                    theConfig.put("beanClassName", 
                        autoDeriveDS.getConfig().get("beanClassName"));
            } else {
                // Resets ID to the plain DataSource ID; each strategy below builds its own cache
                // key from it by appending _inheritsFrom.
                ID = (String)theConfig.get("ID");

                if (theConfig.get("schemaBean") != null) {
                    // First strategy: Hibernate's existing mapping for schemaBean. fromMappedClass
                    // returns null when no mapping exists, and otherwise, with isAutoDeriveDS
                    // true, caches its result under ID + "_inheritsFrom" itself.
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

                // Second strategy: reflect over the class named by schemaBean. The helper returns
                // a message String instead of a Map when the class cannot be loaded, hence the
                // instanceof Map test before a DataSource is built from it.
                if (autoDeriveDS == null && theConfig.get("schemaBean") != null) {
                    Object dsConfigFromJavaClass = 
                        getDataSourceConfigFromJavaClass(
                                                (String)theConfig.get("schemaBean"), 
                                                ID, true, theConfig);
                    if (dsConfigFromJavaClass != null 
                            && dsConfigFromJavaClass instanceof Map) {
                        autoDeriveDS = DataSource.fromConfig(
                                                ((Map)dsConfigFromJavaClass), null);
                        // Cached under the key the lookup at the top of init checks, so later
                        // inits for this ID skip the reflection.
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
                // tableName the ID names the table; the result is cached under ID + "_inheritsFrom".
                if (autoDeriveDS == null) {
                    String tableName = (String)theConfig.get("tableName");
                    if (tableName == null)
                        tableName = (String)theConfig.get("ID");
                    String schema = (String)theConfig.get("schema");
                    Object fields = theConfig.get("fields");
                    // fromTable expects field overrides keyed by name, so a list of field maps is
                    // indexed on its "name" property, e.g. [{name: "id"}] becomes {id: {name:
                    // "id"}}.
                    if (!(fields instanceof Map))
                        fields = DataTools.indexOnProperty((List)fields, "name");
                    // Last strategy: table metadata, cached with cacheDS true under the explicit
                    // ID + "_inheritsFrom" key, using the declared fields as overrides of the
                    // derived ones.
                    autoDeriveDS = fromTable(tableName, schema, ID + "_inheritsFrom", 
                                                     true, (Map)fields);
                }
            }

            // Checked only when derivation was requested; autoDeriveDS is then still null only if
            // every strategy that ran produced nothing.
            if (autoDeriveDS == null)
                throw new Exception("Unable to create autoDerive datasource for DataSource "
                                    + theConfig.get("ID") + ". 'schemaBean' did not refer to "
                                    + "a valid mapped Hibernate bean, or 'tableName' did not "
                                    + "refer to an existing table, or both.");
        }

        // theConfig may have gained beanClassName above, and that happens before the base class
        // receives the config.
        super.init(theConfig, dsRequest);

        // Rebuilt on each init. Fields are taken only when the request is addressed to this
        // DataSource by name, so outputs requested for another DataSource are not added here.
        additionalFields = new HashMap();
        if (dsRequest != null
            && getName().equals(dsRequest.getDataSourceName())) {
            List additionalFieldsList = dsRequest.getAdditionalOutputs();
            for (Object fieldObject : additionalFieldsList) {
                DSField field = (DSField)fieldObject;

                // A field with include-from info has prepareField run on it before being stored;
                // fields without such info are stored unchanged.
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
        // loaded whenever beanClassName is given, also beside an entityName.
        if (entityName == null) {
            entityName = beanClassName;
            if (entityName == null)
                entityName = getName();
            else 
                this.beanClass = Reflection.classForName(beanClassName);
        } else if (beanClassName != null)
            this.beanClass = Reflection.classForName(beanClassName);

        // Only the segment after the last dot is used, so com.acme.Item and Item both give the
        // alias _Item.
        if (entityName.contains("."))
            beanName = "_" + entityName.substring(entityName.lastIndexOf(".")+1);
        else
            beanName = "_" + entityName;


        // bind the entity's mapping into the Hibernate config in use.
        Configuration hbConfig = getHibernateConfig();
        // The lock is static because the configurations it guards are static and shared across
        // instances; it keeps two inits from checking, adding and rebuilding at the same moment,
        // which could otherwise let both add the same mapping or overwrite each other's new
        // factory.
        synchronized (mappingLock) {

            // only add the class if Hibernate isn't already aware of it.
            if (hbConfig.getClassMapping(entityName) == null) {
                try {
                        // if no beanClassName was specified, dynamically bind mappings.
                        if (beanClassName == null) {
                            log.info("dynamically binding entity: " + entityName);

                            // Without a bean class the mapping is generated from this DataSource's
                            // own XML definition: either the config serialized back to XML (when
                            // xmlFromConfig is set) or the DataSource's definition file located
                            // through DataStructCache.
                            Reader reader = null;
                            // if the xml flag is set, get the Reader for the config from the config
                            if (theConfig.get("xmlFromConfig") != null) {
                                reader = new StringReader(toXML(theConfig));
                            }
                            // if not, read it from the file
                            else {
                                // When no file is found the reader stays null, nothing is added to
                                // the configuration, and execution continues to the factory
                                // rebuild below.
                                String dsConfigFile = DataStructCache.getInstanceFile(dsName, "datasources", "DS");
                                if (dsConfigFile != null)
                                    reader = new ISCFile(dsConfigFile).getReader();
                            }
                            StringWriter sw = new StringWriter();
                            if (reader != null) {
                            // The stylesheet at systemDir/schema/hibernateTranslator.xsl turns the
                            // DataSource XML into a Hibernate mapping document; both readers are
                            // closed in finally even when the transform throws.
                            Reader xslReader = (new ISCFile(config.getPath("systemDir") + "/schema/hibernateTranslator.xsl")).getReader();
                            try {
                                XML.applyXSLT(reader, xslReader, sw);
                            } finally {
                                reader.close();
                                xslReader.close();
                            }
                            // The transformed text is parsed into a DOM and registered with the
                            // Configuration as a mapping document.
                            hbConfig.addDocument(XML.parseXML(new InputSource(new StringReader(sw.toString()))));
                            }
                        } 
                        // if a beanClassName was set, add the bean class to the config
                        else {
                            // Configuration.addClass loads the mapping resource named after the
                            // class, found next to it on the classpath.
                            hbConfig.addClass(beanClass);
                        }

                        // The factory of the config that hbConfig is (local, Spring or system) is
                        // rebuilt after each new mapping, because a factory built earlier does not
                        // know about mappings added to the config afterwards.
                        SessionFactory rebuiltFactory = hbConfig.buildSessionFactory();
                        if (hbConfig == localHibernateConfig) localSessionFactory = rebuiltFactory;
                        else if (hbConfig == springHibernateConfig) springSessionFactory = rebuiltFactory;
                        else sessionFactory = rebuiltFactory;
                 }
                // the mapping has already been added; nothing to do
                 catch (DuplicateMappingException de) {
                 }
            }
        }

        // Configs built with isAutoDeriveDS true carry the _inheritsFrom marker. The instance then
        // renames itself to ID + "_inheritsFrom", matching the key it was cached under, and
        // removes the marker from its config.
        if (dsConfig.containsKey("_inheritsFrom")) {
            dsName += "_inheritsFrom";
            dsConfig.put("ID", dsName);
            dsConfig.remove("_inheritsFrom");
        }

        // initialize the field aliasing through paths
        pathAliases = new HashMap();
        // usedPathAliases starts empty here and is reset again at the start of each request in
        // processRequest.
        usedPathAliases = new HashMap();
        // Built last, once entityName and the field list are settled; getFieldHQLName depends on
        // these entries.
        initAliases();
    }

    /**
     * Config into which this DataSource's mapping goes. The Spring config is chosen only if it
     * already maps entityName, so an entity Spring does not know falls through to the system-level
     * config. initConfigAndSessionFactory runs first, so callers need no separate setup step.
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
     * Must follow the same order as getHibernateConfig, so sessions come from the factory built
     * from the configuration that holds this entity's mapping; init relies on that pairing when it
     * rebuilds factories after adding a mapping.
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
     * Static variant with no entity check: the Spring config is returned whenever one exists,
     * otherwise the config from a lookup or cfg.xml. Used where no instance is at hand, as in
     * getConfigFromMappedClass and getMappedClasses.
     */
    public static Configuration getStaticHibernateConfig() throws Exception {
        initStaticConfigAndSessionFactory();
        return springHibernateConfig != null ? 
               springHibernateConfig :
               hibernateConfig;
    }

    /**
     * Same choice as getStaticHibernateConfig, for the factory: Spring's when present.
     * getConnection opens its sessions here and getConfigFromMappedClass reads the dialect from
     * it.
     */
    public static SessionFactory getStaticSessionFactory() throws Exception {
        initStaticConfigAndSessionFactory();
        return springSessionFactory != null ?
               springSessionFactory :
               sessionFactory;
    }

    /**
     * Synchronized on the instance. Resolves the per-DataSource config first and then the shared
     * one, so a DataSource with its own configBean still initializes the static config that
     * getConnection and the static helpers use. A failed local lookup leaves both local fields
     * null, so the lookup is tried again on the next call.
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
            // The & prefix asks the Spring container for the factory bean itself rather than the
            // SessionFactory it produces; getConfiguration and getObject are then read from that
            // bean.
            serverObjectConfig.put("bean", "&" + dsConfig.get("configBean"));
            serverObjectConfig.put("lookupStyle", "spring");

            // ServerObject takes a request context; only the servlet context is filled in, taken
            // from ISCFile.
            RequestContext context = new RequestContext();
            context.servletContext = ISCFile.servletContext;

            ServerObject serverObject =
                new ServerObject(serverObjectConfig,
                                 context,
                                 "Initializing local HibernateDataSource config");

            if (serverObject.getInstance() == null) {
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
                try {
                    // The class is loaded by name, so Spring is needed on the classpath only when
                    // a configBean is actually declared; a missing class becomes an exception
                    // carrying the lookup message.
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

                // Both accessors are invoked reflectively for the same reason; an instance of any
                // other type is only logged, leaving the local fields null.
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

        initStaticConfigAndSessionFactory();
    }

    /**
     * Static and synchronized on the class, so concurrent first calls build the shared config
     * once. Tries the configured lookup (lookupStyle spring, or another style that returns a
     * Configuration), then falls back to the cfg.xml file.
     */
    private static synchronized void initStaticConfigAndSessionFactory()
        throws Exception {

        // Once either shared config exists, every later call returns here at once.
        if (hibernateConfig != null || springHibernateConfig != null)
            return;
        
        // Without hibernate.config.lookupStyle the lookup is skipped and the cfg.xml file below is
        // used directly.
        if (config.getString("hibernate.config.lookupStyle") != null) {

            log.debug("Looking up session factory with lookup style '"
                      + config.getString("hibernate.config.lookupStyle") + "'");

            // Every hibernate.config.* lookup key is copied, set or not; keys that are unset go
            // into the map as null.
            Map serverObjectConfig = new HashMap();
            serverObjectConfig.put("attributeName", config.getString("hibernate.config.attributeName"));
            serverObjectConfig.put("attributeScope", config.getString("hibernate.config.attributeScope"));
            serverObjectConfig.put("bean", "&" + config.getString("hibernate.config.bean"));
            serverObjectConfig.put("className", config.getString("hibernate.config.className"));
            serverObjectConfig.put("lookupStyle", config.getString("hibernate.config.lookupStyle"));

            RequestContext context = new RequestContext();
            context.servletContext = ISCFile.servletContext;

            ServerObject serverObject =
                new ServerObject(serverObjectConfig,
                                 context,
                                 "Initializing HibernateDataSource");

            // A null lookup result is logged, and the cfg.xml fallback below still runs because
            // hibernateConfig remains null.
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

                    // For lookupStyle spring the bean must be a LocalSessionFactoryBean; both the
                    // Configuration and its already built SessionFactory are taken from it, so no
                    // factory is built here.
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
                    // Any other lookup style must hand back a Configuration, and a factory is
                    // built from it here; an object of another type is ignored and the cfg.xml
                    // fallback below runs.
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
                // hibernate.config names the cfg.xml path. The file is parsed into a DOM and
                // passed to Configuration.configure; the stream is closed in finally even when
                // parsing fails.
                String configPath = config.getPath("hibernate.config");
                log.debug("Instantiating Hibernate config and session factory from file " + configPath);
                ISCFile configFile = new ISCFile(configPath);
                InputStream configStream = configFile.getInputStream();
                try {
                    hibernateConfig = new Configuration().configure(XML.parseXML(new InputSource(configStream)));
                } finally {
                    configStream.close();
                }
                sessionFactory = hibernateConfig.buildSessionFactory(); 
            }
            // If Spring provided a config, log and rely solely on the Spring
            // configuration; otherwise rethrow.
            catch (Exception ex) {
                if (springHibernateConfig == null) {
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
     * Maps each key to the text ":key", e.g. {name: "Bob", age: 3} becomes {name: ":name", age:
     * ":age"}. Templates therefore insert named parameters instead of literal values, and
     * attachNamedParameters binds the actual values once the query exists.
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

    /**
     * Returns a fresh list holding the base names followed by the additional output names, so the
     * base class's list is never modified.
     */
    public List getFieldNames() {
        List fieldNames = new ArrayList(super.getFieldNames());
        // Include the additional output fields requested for this DataSource.
        if (additionalFields != null) {
           fieldNames.addAll(additionalFields.keySet());
        }
        return fieldNames;
    }

    /**
     * Declared fields take precedence over additional outputs of the same name; a null name
     * returns null before the base lookup runs.
     */
    public DSField getField(String fieldName) {
        if (fieldName == null)
            return null;
        DSField field = super.getField(fieldName);
        if (field == null) {
           if (additionalFields != null) {
              field = additionalFields.get(fieldName);
           }
        }
        return field;
    }

    /**
     * All five execute* entry points funnel into processRequest, which reads the operation type
     * from the request itself.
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

    /**
     * The transaction this DataSource started itself. An operation commits or rolls back on its
     * own only when it runs in that transaction.
     * Per-instance transaction state, so one instance must not serve overlapping requests.
     */
    Transaction inlineTransaction = null;
    /**
     * Transaction of the request now running, joined or started. setRelationFieldValue takes its
     * session from here, so relation lookups and saves happen in the operation's own session; it
     * must be set before any relation property is applied.
     */
    Transaction currentTransaction = null;

    /**
     * Fetch request built by executeDownload; kept so freeResources can return its DataSource to
     * the pool.
     */
    private DSRequest downloadDsRequest;



    /**
     * Flow: validate, mark the request started, apply operation config, read the existing record
     * for update or remove, pick or start a transaction, then run the operation inside try so an
     * exception rolls back a transaction this call started. freeOnExecute is cleared first, before
     * any early return.
     */
    protected DSResponse processRequest(DSRequest req) throws Exception {
        req.setFreeOnExecute(false);
        // Operations this DataSource does not handle itself go to the superclass.
        String operationType = req.getOperationType();
		// Beyond the five standard types, "replace" is also handled here; any other operation type
		// is passed to the superclass untouched.
		if (!isFetch(operationType) && !isAdd(operationType) && !isRemove(operationType) && !isUpdate(operationType) && !isCustom(operationType)
               && !operationType.equals("replace")) 
                return super.execute(req);

                // must return if invalid
                DSResponse validationFailure = validateDSRequest(req);
                if (validationFailure != null) return validationFailure;

                req.setRequestStarted(true);
                
                req.operationConfig(); // Apply operation config settings.

                String opType = req.getOperationType();

                // The log text is assembled only when info logging is on, so the JS translation of
                // values and criteria is skipped otherwise. One value set is printed in full; more
                // are summarized, e.g. "values: 3 valueSets".
                if (log.isInfoEnabled()) {
                    List values = req.getValueSets();
                    JSTranslater jsTrans = JSTranslater.instance().enablePrettyPrinting(false);
                    String valuesString = "";
                    if (values != null) {
                        if (values.size() == 1) {
                            valuesString = "\tvalues: " + jsTrans.toJS(values.get(0));
                        } else {
                            valuesString = "\tvalues: " + values.size() + " valueSets";
                        }
                    }
                    log.info("Performing " + opType + " operation with\n" +
                             (req.constraints() != null ?    "\tconstraints: " + req.constraints() : "") +
                             (req.outputs() != null ?        "\toutputs: " + req.outputs() : "") +
                             (req.getRawCriteria() != null ? "\tcriteria: " + jsTrans.toJS(req.getRawCriteria()) : "") +
                             valuesString);
                }
                
                // If this operation uses primary key, get record by it.
                Serializable id = null;
                Object primaryKey = null;
                // Only the first primary key is used. With no primary key, id stays null, so no
                // existing record is read for update or remove.
                List pks = getPrimaryKeys();
                if (pks.size() > 0) {
                    primaryKey = pks.get(0);
                    id = (Serializable)req.getFieldValue(primaryKey);
                }

                Object record = null;
                // The existing record is read in its own short session that is closed at once, so
                // it is detached when used below: update reattaches it with session.lock, and
                // remove passes it to session.delete in the transaction's session.
                if(isRemove(req.getOperationType()) || isUpdate(req.getOperationType())) {
                    Session readSession = getSessionFactory().openSession();    
                    try {
                        if (id != null)
                            record = readSession.get(entityName, id);
                    } finally {
                        readSession.close();
                    }
                }

                // Figure out if we should start a transaction or simply use a session.
                Transaction trx = null;
                Session session = null;

                // Three ways to get a transaction: join the one already attached to the request;
                // with none, either get or start one through getOrStartTransaction (which
                // registers this instance for completion when it starts one), or start an inline
                // one this instance owns; when auto-join is off, an inline one is started
                // directly.
                if (shouldAutoJoinTransaction(req)) {
                    trx = (Transaction) getTransactionObject(req);
                    
                    // If no transaction currently available, and auto-starting transactions
                    // is enabled, then obtain a transaction from transaction helper
                    if (trx == null) {   
                        if (shouldAutoStartTransaction(req, false)) {
                            trx = getOrStartTransaction(req);
                        } else {
                            
                            trx = HibernateTransaction.startTransaction(null, getSessionFactory());
                            // Recording the inline transaction is what later lets this method
                            // commit or roll back by itself; freeResources also closes its
                            // session.
                            this.inlineTransaction = trx; 
                        }
                        // Marks the request as transactional whenever this branch found or started
                        // a transaction.
                        if (trx != null) {
                            req.setPartOfTransaction(true);
                        }
                    }
                } else {
                    trx = HibernateTransaction.startTransaction(null, getSessionFactory());
                    this.inlineTransaction = trx; 
                }
                // Stored for setRelationFieldValue, which reads the session through this field.
                this.currentTransaction = trx;
                
                // Every statement below runs on the session bound to trx, whichever branch
                // supplied it.
                session = HibernateTransaction.getTransactionSession(trx);
                // Reset per request: getFieldHQLName records each dotted path actually referenced,
                // and addAliases creates joins only for those, so aliases from an earlier request
                // on this instance do not carry into this one.
                usedPathAliases = new HashMap<String, PropertyPath>();
                try {

                    DSResponse dsResponse = new DSResponse(this);
                    dsResponse.setSuccess();

                    // customHQL or customSQL on the binding for this operation type and id
                    // replaces the built-in behavior; with neither set, the default handling below
                    // runs.
                    Map operationBinding = req.getDataSource().getOperationBinding(req.getOperationType(), req.getOperationId());
                    String customHQL = null;
                    String customSQL = null;
                    if (operationBinding != null) {
                        customHQL = (String)operationBinding.get("customHQL");
                        customSQL = (String)operationBinding.get("customSQL");
                    }

                    if (isCustom(opType)) {
                        if (customHQL == null && customSQL == null) { 
                            log.warn("Operation '" + (operationBinding != null ? operationBinding.get("operationId") : req.getOperationId()) + "' on " +
                                     "DataSource '" + req.getDataSource().getName() + "' is of type 'custom', " +
                                     "but does not specify a 'customSQL' or 'customHQL' property. This is not " + 
                                     "valid - 'custom' operations have no built-in behavior");
                            // Nothing to execute: an inline transaction is committed and an empty
                            // success response is returned.
                            if (inlineTransaction == trx) HibernateTransaction.commitTransaction(trx);
                            return dsResponse;  
                        }
                    }

                    // Write path: add, update, remove and replace, plus custom operations whose
                    // binding has sqlType "update". operationBinding cannot be null here for a
                    // custom type, because a custom operation without a binding has neither query
                    // and has already returned above. Everything else, including other custom
                    // operations, goes to the fetch branch.
                    if (!isFetch(opType) && (!isCustom(opType) || "update".equals(operationBinding.get("sqlType")))) {
                        //handle custom operation cases
                        if (customSQL != null || customHQL != null) { 
                            
                            // The template receives names, not values: criteria and where map each
                            // criteria key to ":key", values maps each value key the same way; the
                            // real values are bound after the query is created.
                            HashMap parameters = new HashMap();
                            Map criteriaNames = replaceCriteriaValuesWithVariableNames(req.getCriteria());
                            Map valueNames = replaceCriteriaValuesWithVariableNames(req.getValues());

                            parameters.put("criteria", criteriaNames);
                            parameters.put("where", criteriaNames);
                            parameters.put("values", valueNames);
                            
                            Query q = null;
                            if (customHQL != null) {
                                String queryString = Velocity.evaluateAsString(customHQL, parameters, opType, this, true);
                                q = session.createQuery(queryString);
                            } else {
                                String queryString = Velocity.evaluateAsString(customSQL, parameters, opType, this, true);
                                q = session.createSQLQuery(queryString);
                            }
                            // Criteria are bound first, then values, and only for parameters the
                            // query declares; a key present in both maps is set twice, so the
                            // value from req.getValues() is the one used.
                            attachNamedParameters(q, req.getCriteria());
                            attachNamedParameters(q, req.getValues());
                            
                            // Runs as a bulk statement. A positive count sets the response's
                            // invalidateCache flag; zero is only logged.
                            int affectedRows = q.executeUpdate();
                            dsResponse.setAffectedRows(affectedRows);
                            if (affectedRows > 0) {
                                dsResponse.setInvalidateCache(true);
                            } else {
                            	log.warning(opType + " operation affected no rows");
                            }
                            // Remove answers with the criteria, add and update with the submitted
                            // values, custom operations with no data.
                            if (isRemove(opType)) {
                                dsResponse.setData(req.getCriteria());
                            } else if (!isCustom(opType)) {
                                dsResponse.setData(req.getValues());
                            }
                        } else if (isRemove(opType)) { 
                            try {
                                session.delete(entityName, record);
                            } catch (Exception e) {
                                log.error("Failed to delete record: "+DataTools.prettyPrint(record));
                                throw e;
                            }
                            // The criteria are sent back as the removed record.
                            dsResponse.setData(req.getCriteria());
                        } else if (isDownload(opType)) {
                           // Download commits its inline transaction first, then hands off to
                           // executeDownload, which issues a new fetch request and returns that
                           // response.
                           if (inlineTransaction == trx) HibernateTransaction.commitTransaction(trx);
                           return executeDownload(req);
			} else {
                            List valueSets = req.getValueSets();
                            
                            // add of several records at once: save each value set separately
                            if (isAdd(req.getOperationType()) && valueSets.size() > 1) {
                        	// An add with several value sets saves each one separately and returns
                        	// no data. With a bean class each map is copied onto a new instance
                        	// created from entityName; without one the map itself is saved as a
                        	// dynamic-map entity. The first failure is logged and rethrown, which
                        	// rolls back an inline transaction.
                        	Iterator i = valueSets.iterator();
                	        while(i.hasNext()) {
                        	    Map rec = (Map)i.next();
                        	    if (beanClass != null) {
                        	        Object bean = Reflection.instantiateClass(entityName);
                        	        setProperties(rec, bean, req);
                        	        try {
                        			session.saveOrUpdate(entityName, bean);  
                                                HibernateTransaction.incrementTransactionOpCount(trx);                     			
                        	        } catch (Exception e) {
                        	      	   log.error("Failed to saveOrUpdate record: "+DataTools.prettyPrint(bean));
                        	           throw e;
                        	        }
                        	    } else {
                        		try {
                        	    	    session.saveOrUpdate(entityName, rec);       
                                            HibernateTransaction.incrementTransactionOpCount(trx);                    					
                        		} catch (Exception e) {
                            	    	   log.error("Failed to saveOrUpdate record: "+DataTools.prettyPrint(rec));
                            	    	   throw e;
                        		}
                        	    }
                        	}
                            } else {  

        		        // No existing record (an add, or an update whose id matched nothing) means
        		        // a new object: a bean instance for entityName, or a HashMap for map
        		        // entities.
        		        if (record == null) {
            			    if (beanClass != null) {
                				record = Reflection.instantiateClass(entityName);
                			} else {
                				record = new HashMap();
                			}
        	                }
                                // Maps get the request values merged into the record; beans are
                                // reattached on update and then receive the values through
                                // setProperties.
                                if (record instanceof Map) {
                                	// When record is a Map, we merge the request values into this Map.
                                    record = DataTools.mapMerge(req.getValues(), (Map)record);
                                } else {

        			    // LockMode.NONE reattaches the detached record to this session without
        			    // taking a database lock, so the property changes that follow are tracked
        			    // by this session.
        			    if (isUpdate(req.getOperationType())) {
                                	// Lock the object.
                        		session.lock(record, LockMode.NONE);
        			    }
                                    setProperties(req.getValues(), record, req);
                                }
				try {
                                    // saveOrUpdate inserts or updates depending on whether
                                    // Hibernate regards the object as new; the transaction's
                                    // operation count is raised after each successful save.
                                    session.saveOrUpdate(entityName, record);
                                    HibernateTransaction.incrementTransactionOpCount(trx);
				} catch (Exception e) {
        				log.error("Failed to saveOrUpdate record of type: "+record.getClass().getName()+" with values: "+DataTools.prettyPrint(record)+" exception: "+e);
        				throw e;
				}

                                // The saved record, bean or map, is the response data.
                                dsResponse.setData(record);
                            }
                        }

                    } else { 
                        // handle fetches

        		List  results = null;  
        		// Fetch path. Without custom queries, the DataSource property queryVia "criteria"
        		// selects the Criteria API; any other value, or none, selects the hand-built HQL
        		// below.
        		if (customHQL == null && customSQL == null) { 

                            // use criteria API to do the query
        		    if ("criteria".equals(this.getProperty("queryVia"))) {
                                // Resolving each sort field's HQL name here records its dotted
                                // path in usedPathAliases before buildCriteria runs, so addAliases
                                // creates the joins the ordering below refers to.
                                for (Object s : req.getSortByFields()) getFieldHQLName(getField(((String)s).replaceFirst("^-", "").trim()));
                                Criteria criteria = buildCriteria(req, session);
                                // buildCriteria left totalRows at -1 (unpaged) or the count; a
                                // count of zero skips the data query.
                                if (this.totalRows == 0) {
                		           results = new ArrayList();
                        		} else {
            				    List sortBy = req.getSortByFields();
            				    Iterator i = sortBy.iterator();
                        		    while(i.hasNext()) {
                        			String sortByField = (String)i.next();
                        			// A leading "-" means descending; sort fields that are
                        			// undeclared or flagged customSQL true are left out of the
                        			// ordering.
                        			DSField field = this.getField(sortByField.startsWith("-") ? sortByField.substring(1).trim() : sortByField);
                        			if (field == null) continue;
                                                    if (field != null) {
                                                        if(field.get("customSQL")!=null){
                        			boolean custom = field.get("customSQL").toString().toLowerCase().equals("true");
                        			if (custom) continue;
                                                    }
                            		    }
                            		    if (sortByField.startsWith("-")) { 
                            			    criteria.addOrder(Order.desc(getFieldHQLName(field)));
                            		    } else {
                            			    criteria.addOrder(Order.asc(getFieldHQLName(field)));
                            		    }
                        		}
                        		results = criteria.list();
                        		// When rows come back as arrays, only element 0 of each row is
                        		// kept as the result object.
                        		if (results!=null && !results.isEmpty() && results.get(0).getClass().isArray() ) {
                        		    List resultObjects = new ArrayList();
                        		    Iterator resultIterator = results.iterator();
                        		    while (resultIterator.hasNext()) {
                            			Object singleResult[] = (Object[])resultIterator.next();
                            			resultObjects.add(singleResult[0]);
                            		    }
                            		    results = resultObjects;
                        		}
                    		    }

        		    } else { // use straight HQL to do the query

                            // Hand-built HQL: select the root alias plus one alias per joined
                            // path, from the entity aliased as beanName, with one left outer join
                            // per distinct dotted path prefix.
                            String qStr = "select " + beanName;
                        	String qSelect = "";
                        	String qFrom = "";
				int beanNameCounter = 1;
                        	
                        	Map<String, String> fromBeans = new HashMap<String, String>(); 
                            
                            // handle outer joins
                            for (Object fieldObject : this.getFields()) {
                        		// Walks each dotted beanPropertyName one segment at a time;
                        		// fromBeans maps the full path to its join alias, and the counter
                        		// is shared across fields. Example with beanName _Order and
                        		// customer.address.city: joins "_Order.customer customer1" and
                        		// "customer1.address address2" and selects ", customer1,
                        		// address2". Fields with useJoin false get no join.
                        		DSField field = (DSField) fieldObject;
                        		String beanPropertyName = field.getBeanPropertyName();
					if (beanPropertyName.indexOf('.') > 0 && (field.get("useJoin") == null ||
						field.getBoolean("useJoin")) ) {
						String fromBeanFull = beanName;
						String fromBean = beanName;
    						while (beanPropertyName.indexOf('.')>0) {
    							String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
							fromBeanFull += "." + pathPart;
							fromBean += "." + pathPart;
                                			if (!fromBeans.containsKey(fromBeanFull)) { 
								pathPart += beanNameCounter++;
								fromBeans.put(fromBeanFull, pathPart);
								qSelect += ", " + pathPart;
								qFrom += " left outer join " + fromBean + " " + pathPart;
								fromBean = pathPart;
							} else {
								fromBean = fromBeans.get(fromBeanFull);
							}

							beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.')+1);
						}
       					}
        		
                            }

				// The count query has no joins and counts the primary key; it later receives the
				// same where text, which references beanName properties.
				qStr += qSelect + " from " + entityName + " " + beanName + qFrom;
                        	String qCountStr = "select count (" + beanName + "." + getPrimaryKey() + ") from " + entityName +
                                                		  " " + beanName;
                        	                                
                            String wherePart    = "";
                            String orderByPart  = "";

                            // Three parallel lists: entry i of names, values and types describes
                            // one named parameter; simple criteria name them :p0, :p1, ... in the
                            // order they are added.
                            int parameterCounter = 0;             // how many parameters we have used so far
                            List<String>    parameterNames          = new ArrayList<String>();
                            List<Object>    parameters              = new ArrayList<Object>();
                            List<Class>     beanParameterTypes      = new ArrayList<Class>();

                            
                            Map<String,Object> criteria = (Map<String,Object>)req.getCriteria();
                            if (criteria != null) {

                                // strictSQLFiltering is reset for each advanced request: the
                                // criteria's own strictSQLFiltering wins, then the DataSource
                                // property, and it stays false when neither is set.
                                if (isAdvancedCriteria(criteria)) {
								    this.strictSQLFiltering = false;
									Object strictMode = criteria.get("strictSQLFiltering");
									if (strictMode == null) strictMode = this.getProperty("strictSQLFiltering");
									if (strictMode != null) {
                            		this.strictSQLFiltering = (Boolean)DataTools.castValue(strictMode, Boolean.class);
								    }

                                    // Advanced parameters are numbered from 0; a null result,
                                    // meaning every criterion was skipped, leaves the query
                                    // without a where clause.
                                    CriteriaPart criteriaPart = parseAdvancedCriteria(criteria, 0);
                                    if (criteriaPart != null) {
                                        wherePart = criteriaPart.wherePart;
                                        parameterNames.addAll(criteriaPart.parameterNames);
                                        parameters.addAll(criteriaPart.parameters);
                                        beanParameterTypes.addAll(criteriaPart.beanParameterTypes);
                                    }
                                } else {
                                    
                                    // the code below treats top level criteria as ANDed simpleCriteria 
                                    
                                    for (String fieldName : criteria.keySet()) {
	                					DSField field = getField(fieldName);
	                					if (field == null) {
	                						log.warn("Field name: '" + fieldName + "' specified in criteria is not defined in data source. Skipping.");
	                						continue;
	                					}
                                		String propertyName = field.getBeanPropertyName();
                                		Object value = criteria.get(fieldName);
                                        Class propertyType;

                                        
                                        // Map entities take the property type from Hibernate's
                                        // ClassMetadata, bean entities from the bean class. The
                                        // type chooses the branch below and the cast applied to
                                        // the value.
                                        if (this.beanClass == null) {

                                            // We're dealing with maps, not beans
                                            propertyType = session.getSessionFactory().getClassMetadata(entityName).getPropertyType(propertyName).getReturnedClass();

                                        } else {
                                            
                                            // Look up the property type on the bean class
                                            propertyType = DataTools.getPropertyType(this.beanClass, propertyName);
                                            
                                        }
                                		// A null criterion value matches only rows whose property
                                		// is null.
                                		if (value == null) {
                                    		if(!"".equals(wherePart)) wherePart+=" and ";
                                    		wherePart += beanName+"."+propertyName+" is null";

                                		} else if (value instanceof Iterable) {
                                            // A list value becomes ORed equalities, one parameter
                                            // per castable non-null member. Example on id with [1,
                                            // 2]: "((_Order.id = :p0 or _Order.id = :p1) and
                                            // _Order.id is not null)"; with [1, null]: "(_Order.id
                                            // = :p0 or _Order.id is null)".
                                            Iterable valueList = (Iterable)value;
                                            boolean hasNulls = false;
                                            String wherePartList = "";

                                            // getting here because we have a list of values to look for

                                            for (Object singleValue: valueList) {
                                                
                                                Object typedParameterValue = null;
                                                
                                                try {

                                                    typedParameterValue = DataTools.castValue(singleValue, propertyType);                                                        

                                                    if (typedParameterValue == null) {
                                                        hasNulls = true;
                                                        continue;
                                                    }

                                                    if(!"".equals(wherePartList)) wherePartList+=" or ";
                                                    wherePartList += beanName+"."+propertyName+" = :p"+parameterCounter;
                                                    
                                                    parameterNames.add("p"+parameterCounter++);
                                                    parameters.add(typedParameterValue);
                                                    beanParameterTypes.add(propertyType);
                                                    
                                                } catch (Exception ex) {
                                                    // A member that cannot be cast is dropped with a
                                                    // warning instead of failing the whole request.
                                                    log.warn("Failed to cast value for field '" +
                                                        fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
                                                    
                                                }
                                            }

                                    		if (!"".equals(wherePart)) wherePart+=" and ";


                                            if(!"".equals(wherePartList)) {

                                                if(hasNulls) wherePart +=
                                                    "(" + wherePartList + " or "+
                                                    beanName+"."+propertyName+" is null)";
                                                else wherePart +=
                                                    "((" + wherePartList + ") and "+
                                                    beanName+"."+propertyName+" is not null)";

                                            }
                                            else {
                                                
                                                // Nothing castable remained: only nulls gives an
                                                // is-null test, nothing at all gives 1=2, which
                                                // matches no row.
                                                if(hasNulls) wherePart += "("+beanName+"."+propertyName+" is null)";
                                                else wherePart += "1=2";
                                                
                                            }
                                            
                                        } else if (DataTools.isTextType(propertyType)) {

                                            // Ok, getting here because we should treat a field as a text field

                                            if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle())) {
                                            	// Text with substring style: case-insensitive LIKE
                                            	// with the escaped value between % signs. Example:
                                            	// "50%_off" binds "%50~%~_off%", so the % and _
                                            	// typed by the user match literally.
                                            	if(!"".equals(wherePart)) wherePart+=" and ";
                                            	wherePart += "(lower("+beanName+"."+propertyName+") like lower(:p"+parameterCounter+") escape '"+ESCAPE_CHARACTER+"')";
                                            	parameterNames.add("p"+parameterCounter++);
                                            	parameters.add("%"+escapeValueForFilter(value, ESCAPE_CHARACTER.charValue())+"%");
                                                beanParameterTypes.add(propertyType);
                                            } else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle())) {
                                            	// startsWith style appends the % only; any other
                                            	// style falls to a case-insensitive equality on the
                                            	// cast value.
                                            	if(!"".equals(wherePart)) wherePart+=" and ";
                                            	wherePart += "(lower("+beanName+"."+propertyName+") like lower(:p"+parameterCounter+") escape '"+ESCAPE_CHARACTER+"')";
                                            	parameterNames.add("p"+parameterCounter++);
                                            	parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue())+"%");
                                                beanParameterTypes.add(propertyType);
                                            } else {
                                                Object typedParameterValue = null;
                                                try {
                                                    typedParameterValue = DataTools.castValue(value, propertyType);                                                        
                                                } catch (Exception ex) {
                                                    log.warn("Failed to cast value for field '" +
                                                        fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
                                                    continue;
                                                }
                                    		if(!"".equals(wherePart)) wherePart+=" and ";
                                    		wherePart += "(lower("+beanName+"."+propertyName+") = lower(:p"+parameterCounter+"))";
                                    		parameterNames.add("p"+parameterCounter++);
                                    		parameters.add(typedParameterValue);
                                            beanParameterTypes.add(propertyType);
                                            }
                                		} else if (DataTools.isNumberType(propertyType)) {
                                            
                                            // Ok, getting here because we should treat a field as a number field
                                            
                                            if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle())) {
                                            		// Numbers searched by substring or startsWith are
                                            		// turned into text by concatenating '' and matched
                                            		// with LIKE, so the bound parameter is a String;
                                            		// exact matching binds the number cast to the
                                            		// property type.
                                            		if(!"".equals(wherePart)) wherePart+=" and ";
                                            		wherePart += "(lower(concat("+beanName+"."+propertyName+",''))" +
                                                                " like lower(:p"+parameterCounter+") escape '"+ESCAPE_CHARACTER+"')";
                                            		parameterNames.add("p"+parameterCounter++);
                                            		parameters.add("%"+escapeValueForFilter(value, ESCAPE_CHARACTER.charValue())+"%");
                                                    beanParameterTypes.add(String.class);
                                            } else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle())) {
                                            		if(!"".equals(wherePart)) wherePart+=" and ";
                                            		wherePart += "(lower(concat("+beanName+"."+propertyName+",''))" +
                                                                 " like lower(:p"+parameterCounter+") escape '"+ESCAPE_CHARACTER+"')";
                                            		parameterNames.add("p"+parameterCounter++);
                                            		parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue())+"%");
                                                    beanParameterTypes.add(String.class);
                                            } else {
                                                Object typedParameterValue = null;
                                                try {
                                                    typedParameterValue = DataTools.castValue(value, propertyType);                                                        
                                                } catch (Exception ex) {
                                                    log.warn("Failed to cast value for field '" +
                                                        fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
                                                    continue;
                                                }
                                            		if(!"".equals(wherePart)) wherePart+=" and ";
                                            		wherePart += beanName+"."+propertyName+" = :p"+parameterCounter;
                                            		parameterNames.add("p"+parameterCounter++);
                                            		parameters.add(typedParameterValue);
                                                    beanParameterTypes.add(propertyType);
                                            }

                                        } else { // Ok, not list, not text and not number... 

                                            // Any other type, dates for instance, is cast to the
                                            // property type and compared with =; a value that
                                            // fails to cast drops this criterion.
                                            Object typedParameterValue = null;
                                            
                                            try {

                                                typedParameterValue = DataTools.castValue(value, propertyType);                                                        

                                            } catch (Exception ex) {
                                                log.warn("Failed to cast value for field '" +
                                                    fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
                                                continue;
                                            }

                                    	    if(!"".equals(wherePart)) wherePart+=" and ";
                                    	    wherePart += beanName+"."+propertyName+" = :p"+parameterCounter;
                                    	    parameterNames.add("p"+parameterCounter++);
                                    	    parameters.add(typedParameterValue);
                                            beanParameterTypes.add(propertyType);
                                            
                                        }

                                	}
                                }
                            }
                        	// Sort fields that are not declared are skipped with a warning; a
                        	// leading "-" sorts descending.
                        	List<String> sortBy = req.getSortByFields();
                        	for (String fieldName : sortBy) {
			    		DSField field = getField(fieldName.startsWith("-") ? fieldName.substring(1) : fieldName);
			    		if (field == null) {
			    			log.warn("Field name: '" + fieldName + "' specified in sort-by is not defined in data source. Skipping.");
			    			continue;
			    		}
                                String propertyName = field.getBeanPropertyName();
                                // A dotted property is ordered through the left outer join
                                // recorded for its path, so rows without that relation stay.
                                int lastDot = propertyName.lastIndexOf('.');
                                // Example: customer.name with join alias customer1 orders by
                                // customer1.name; a dotted field without a recorded join (useJoin
                                // false) orders by _Order.customer.name instead.
                                String orderBean = lastDot > 0 ? fromBeans.get(beanName+"."+propertyName.substring(0, lastDot)) : null;
                                if (orderBean != null) propertyName = propertyName.substring(lastDot+1);
                                else orderBean = beanName;
                                		if(!"".equals(orderByPart)) orderByPart+=", ";
                                		if (fieldName.startsWith("-")) {
                                    	orderByPart += orderBean+"."+propertyName+" desc";
                                		} else {
                                    		orderByPart += orderBean+"."+propertyName;
                                		}
                            }

                            // The same where text serves both queries, since both alias the root
                            // entity as beanName.
                            if(!"".equals(wherePart)) {
                                qStr += " where "+wherePart;
                                qCountStr += " where "+wherePart;
                            }
                            if(!"".equals(orderByPart)) {
                                qStr += " order by "+orderByPart;
                            }

                            log.info("Query string: "+qStr);
                            Query q =  session.createQuery(qStr);
                            Query qCount = session.createQuery(qCountStr);
                            // Each value is cast again to its recorded type and bound to both
                            // queries under the same name.
                            for (int i=0; i<parameters.size(); i++) {
                                Object parameterValue = parameters.get(i);
                                Class beanParameterType = beanParameterTypes.get(i);

                                Object typedParameterValue = DataTools.castValue(parameterValue, beanParameterType);
                                
                                q.setParameter(parameterNames.get(i), typedParameterValue);
                                qCount.setParameter(parameterNames.get(i), typedParameterValue);
                                log.debug("Parameter "+parameterNames.get(i)+": "+typedParameterValue);
                            }

                            // -1 marks "not counted"; unpaged fetches later report the result size
                            // as the total.
                            this.totalRows = -1;
                            if(req.isPaged()) {
                                
                                // A window wider than the batch size widens the batch. Example:
                                // startRow 0, endRow 150, batch 75 gives a batch of 150.
                                if (req.getEndRow() != -1) {  
                                    if(req.getEndRow() - req.getStartRow() > req.getBatchSize()) {
                                        req.setBatchSize(req.getEndRow() - req.getStartRow());
                                    }
                                }

                                // Counting happens only for paged requests, and the window is
                                // applied as requested, without the start-row shift that
                                // buildCriteria performs.
                                java.lang.Long rowCount = Long.parseLong(qCount.uniqueResult().toString());
                                this.totalRows = rowCount==null ? 0 : rowCount;
                                q.setFirstResult((int)req.getStartRow());
                                q.setMaxResults((int)req.getBatchSize());
                            }
                                           

                            results = null;
                            if (this.totalRows == 0) {
                                results = new ArrayList();
                            } else {
                                results = q.list();

                                // rows that come back as arrays (because of joined aliases) keep only their first element
                                if(results!=null && !results.isEmpty() &&  results.get(0).getClass().isArray() ) {
                                    List resultObjects = new ArrayList();                            
                                    Iterator resultIterator = results.iterator();
                                    while (resultIterator.hasNext()) {
                                        Object singleResult[] = (Object[])resultIterator.next();
                                        resultObjects.add(singleResult[0]);
                                    }
                                    results = resultObjects;
                                }                            
                            }
				}
                        } else {
                            // Ok, we have a custom selectBinding (customSQL/customHQL), means we have to 
                            // execute custom select
                            
                            //pass in standard Velocity objects
                            Map parameters = Velocity.getStandardContextMap(req);
                            
                            // Custom select templates see the standard context plus criteria,
                            // where and values maps of ":key" names, as the custom write path
                            // does.
                            Map criteriaNames = replaceCriteriaValuesWithVariableNames(req.getCriteria());
                            parameters.put("criteria", criteriaNames);
                            parameters.put("where", criteriaNames);  
                            Map valueNames = replaceCriteriaValuesWithVariableNames(req.getValues());
                            parameters.put("values", valueNames);
                            
                            Query q = null;
                            boolean missingAliases = false;
                            String aliases[] = null;

                            // get the query object
                            if (customHQL!=null) {
                                String queryString = Velocity.evaluateAsString(customHQL, parameters, opType, this, true);
                                q = session.createQuery(queryString);
                                
                                

                                // The code treats an alias that parses as an integer as a position
                                // in the select list, which it takes to mean an item written
                                // without an explicit alias; such positions are then named from
                                // the select text.
                                aliases = q.getReturnAliases();
                                // Only queries starting with "select " are examined. The select
                                // list is the text between "select " and the first " from ",
                                // located in a lower-cased copy with whitespace folded to spaces.
                                // Example: "select o, count(o) from Order o" gives "o, count(o)".
                                if (aliases != null && queryString.trim().toLowerCase().startsWith("select ")) {


                                    // Ok, let's see if we have all the aliases, particularly when they are null
                                    // This usually happens when the select was done for objects, like this:
                                    // select object, count(object) from table
                                    String selectClause = queryString.trim().substring(7, queryString.trim().toLowerCase().replaceAll("\\s", " ").indexOf(" from "));

                                    ((SessionFactoryImpl)getSessionFactory()).getDialect();

                                    String fieldNames[] = new String[aliases.length];



                                    // A small scanner splits the select list on commas outside
                                    // parentheses and single quotes, so "count(a, b)" and 'a,b'
                                    // each stay one item; fieldNames receives the items in order.
                                    int inParens = 0;
                                    int tokenStart = 0;
                                    int token = 0;
                                    boolean inQuotes = false;


                                    for (int i=0; i<selectClause.length(); i++) {
                                        char c = selectClause.charAt(i);
                                        if (c=='(' && !inQuotes) inParens++;
                                        if (c==')' && !inQuotes) inParens--;
                                        if (c=='\'') inQuotes = !inQuotes;

                                        if (c==',' && inParens==0 && !inQuotes) {
                                                fieldNames[token] = selectClause.substring(tokenStart, i).trim();
                                                if (fieldNames[token].startsWith("`\"[")) fieldNames[token] = fieldNames[token].substring("`\"[".length());
                                                if (fieldNames[token].endsWith("`\"]")) fieldNames[token] = fieldNames[token].substring(0, fieldNames[token].length() - "`\"]".length());
                                                tokenStart = i+1;
                                                token++;
                                        }
                                    }
                                    
                                    // the last item does not have a comma after it
                                    if (aliases.length > 0) {
                                        fieldNames[token] = selectClause.substring(tokenStart).trim();
                                        if (fieldNames[token].startsWith("`\"[")) fieldNames[token] = fieldNames[token].substring("`\"[".length());
                                        if (fieldNames[token].endsWith("`\"]")) fieldNames[token] = fieldNames[token].substring(0, fieldNames[token].length() - "`\"]".length());
                                    }



                                    // Now substitute number positions with field names
                                    // also, check for complex field expressions and possibly warn
                                    // (maybe there is a comma in there?)
                                    for (int i=0; i<aliases.length; i++) {
                                        int field = -1;
                                        try {
                                            field = Integer.parseInt(aliases[i]);
                                        } catch (NumberFormatException nfe) {}
                                        // Only numeric aliases are replaced, by the select text at
                                        // that position, and they set missingAliases; named
                                        // aliases stay as they are. Text with spaces or operator
                                        // characters is kept but warned about, since such an item
                                        // is an expression.
                                        if (field != -1) {
                                            missingAliases = true;
                                            aliases[i] = fieldNames[field].trim();
                                            if (aliases[i].indexOf(' ') != -1 ||
                                                aliases[i].indexOf('+') != -1 ||
                                                aliases[i].indexOf('|') != -1 ||
                                                aliases[i].indexOf('&') != -1 ||
                                                aliases[i].indexOf('/') != -1 ||
                                                aliases[i].indexOf('*') != -1 

                                            ) {
                                                log.warn("Found unlikely-looking field name '" +
                                                aliases[i] + "' whilst parsing HQL query. If this is an expression," +
                                                " try giving it an alias");
                                            }
                                        }
                                    }

                                }

                                // don't set transformer if a auto-generated list was returned
                                if (aliases != null && !missingAliases) q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

                            } else { // customSQL
                                String queryString = Velocity.evaluateAsString(customSQL, parameters, opType, this, true);
                                q = session.createSQLQuery(queryString);
                                // Native SQL rows are turned into maps keyed by column alias.
                                q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
                            }
                            
                            // attach named parameters
                            attachNamedParameters(q, req.getCriteria());
                            attachNamedParameters(q, req.getValues());
                            
                            // run the query
                            results = q.list();
                            // Custom selects are not paged here; the total is the full result
                            // size.
                            this.totalRows = results.size();

                            // Now that we have what we have, let's see if we need to patch it
                            if (aliases != null && missingAliases) {
                            
                                // ok, we have the results, but with metadata missing. 
                                // the field names are in the aliases array.
                                for (int i=0; i<results.size(); i++) {
                                    // A single select item comes back as the plain value.
                                    Object values[] = results.get(i) instanceof Object[] ? (Object[])results.get(i) : new Object[] {results.get(i)};
                                    // Rows are rewritten in place as maps from recovered select
                                    // text to value; a single select item arrives as the bare
                                    // value and is treated as a one-element row. Example: "select
                                    // o.name, count(o) ..." gives rows like {o.name: "A",
                                    // count(o): 3}.
                                    Map map = new HashMap();
                                    
                                    for (int j=0; j<values.length; j++) {
                                        map.put(aliases[j], values[j]);
                                    }
                                    
                                    results.set(i,map);
                                    
                                }                                
                            }
                        }
                        // Unpaged fetches report the result size as the total.
                        if (this.totalRows == -1) {
                			this.totalRows = results.size(); // set it the total size
                        }
                        dsResponse.setTotalRows(this.totalRows);

                        // Example: startRow 20 with 10 rows returned reports 20 to 30; a total of
                        // 0 leaves both at 0.
                        long startRow = 0;
                        long endRow = 0;
                		if (this.totalRows != 0) {
                			startRow = req.getStartRow();
                			endRow = startRow + results.size(); // do not decrement! endRow is the row number following the end
                            
                		}                        
                        dsResponse.setStartRow(startRow);
                        dsResponse.setEndRow(endRow);
                        dsResponse.setData(results);
                    }
                    
                    // Commits only a transaction this operation started. Joined or auto-started
                    // transactions are completed elsewhere. The early returns above commit it
                    // before they leave.
                    if (inlineTransaction == trx) {
                        HibernateTransaction.commitTransaction(trx);
                    }
        
                    return dsResponse;
        
                } catch(Exception ex) {
                    
                    // In the case of error, nuke transaction if
                    // one is owned by this operation
                    if (this.inlineTransaction == trx) {
                        HibernateTransaction.rollbackTransaction(trx);
                    }
                    
                    // Rethrow so the caller handles the error
                    throw ex;
                }

        }

        /**
         * Re-runs the request's criteria as a new fetch on this DataSource's name, sharing the
         * RPCManager and the freeOnExecute setting, then reduces a list result to one record with
         * forceSingle. The new request is kept in downloadDsRequest so freeResources can release
         * its DataSource.
         */
        public DSResponse executeDownload(DSRequest req) throws Exception {

           	req.getDownloadFieldName();
		Map criteria = req.getCriteria();

        	downloadDsRequest = new DSRequest(getName(), "fetch");
        	downloadDsRequest.setRPCManager(req.getRPCManager());
                downloadDsRequest.setCriteria(criteria);
                downloadDsRequest.setFreeOnExecute(req.getFreeOnExecute());

                DSResponse resp = downloadDsRequest.execute();
                // Copies the inner request's freeOnExecute back onto the original, whatever
                // execution left it as.
                req.setFreeOnExecute(downloadDsRequest.getFreeOnExecute());

		if (resp.getData() instanceof List)
			resp.setData(forceSingle(resp.getDataList()));

		return resp;
        }

        /**
         * Binds only keys that the query declares as named parameters, so extra criteria keys are
         * ignored instead of making Hibernate reject an unknown name. Long, Integer, Float and
         * Double use typed setters; any other value goes through setParameter, which infers the
         * type from the value. A null or empty map binds nothing.
         */
        private static void attachNamedParameters(Query q, Map criteria) {
            String named[] =  q.getNamedParameters();
            if(criteria!=null) {
                if (criteria.size()>0) {
                    Set keys = criteria.keySet();
                    Iterator i = keys.iterator();
                    while(i.hasNext()) {
                        String key = (String)i.next();
                        Object value = criteria.get(key);
                        boolean mapIt = false;
                        for(int j=0; j<named.length; j++) if(named[j].equals(key)) {
                            mapIt = true;
                            break;
                        }
                        if (mapIt) {
                            if (value instanceof java.lang.Long) q.setLong(key, ((Long)value).longValue());
                            else if (value instanceof java.lang.Integer) q.setInteger(key, ((Integer)value).intValue());
                            else if (value instanceof java.lang.Float) q.setFloat(key, ((Float)value).floatValue());
                            else if (value instanceof java.lang.Double) q.setDouble(key, ((Double)value).doubleValue());
                            else q.setParameter(key, criteria.get(key));      
                        }
                    }
                }
            }
        }

    

	/**
	 * Prepares a value for a LIKE pattern: the escape character is doubled first, then _ and % are
	 * prefixed with it. The doubling has to come first, or it would double the escapes just added.
	 * Example with '~': "a_b%~" becomes "a~_b~%~~"; null becomes "".
	 */
	public static String escapeValueForFilter(Object value, char escapeChar) {
  	    if (value == null) return "";
            String stringValue = value.toString();
            stringValue = stringValue.replaceAll(""+escapeChar, ""+escapeChar+escapeChar);
            stringValue = stringValue.replaceAll("_", ""+escapeChar+"_");
            stringValue = stringValue.replaceAll("%", ""+escapeChar+"%");
            return stringValue;
	}
        


    /**
     * Result of translating one advanced criterion: an HQL boolean fragment, the named parameters
     * it uses in matching order across the three lists, and the next free parameter number, which
     * the caller passes on to the next sibling.
     */
    private class CriteriaPart {
        String wherePart;
        int nextParameterNumber;

        List<String> parameterNames;
        List<Object> parameters;
        List<Class> beanParameterTypes;

        public CriteriaPart() {
            wherePart = "";
            nextParameterNumber = 0;

            parameterNames = new ArrayList<String>();
            parameters = new ArrayList<Object>();
            beanParameterTypes = new ArrayList<Class>();
        }
    }


    /**
     * Translates advanced filter criteria into an HQL where part with named parameters.
     *
     * @param criteria        criterion to translate
     * @param nextParameterNo number of the next named parameter
     * @return where part with its parameters, or null if the criterion is skipped
     * @throws Exception if property metadata cannot be resolved
     */
    private CriteriaPart parseAdvancedCriteria(Map<String, Object> criteria,
                                                    int nextParameterNo) throws Exception {

        // A null return means drop this criterion: combining operators leave it out, and at the
        // top level the query gets no where clause. Other returns carry a fragment, including
        // fixed ones such as 1=1 (keep all rows) and 1=2 (keep none).
        Object operator = criteria.get("operator");

        CriteriaPart criteriaPart;

        if (operator == null) {
            log.warn("Found criterion with a null operator. Skipping.");

            return null;
        }

        criteriaPart = new CriteriaPart();
        // Numbering continues from the caller, so names stay unique across the whole tree.
        // Example: and[equals a, equals b] yields :p0 for a and :p1 for b.
        criteriaPart.nextParameterNumber = nextParameterNo;

        String op = operator.toString(),
                fieldName = null;

        //****************************** common part ******************************
        try {
            fieldName = criteria.get("fieldName").toString();
        } catch (Exception ex) {
            //do nothing here, fieldName is null in case of AND/OR/NOT operator
        }

        Object subCriteria = criteria.get("criteria");
        //*************************************************************************

        //****************************** AND/OR/NOT group operators ****************
        if ("not".equalsIgnoreCase(op)) {
            if (subCriteria == null) {
                log.warn("Found criterion '" + op + "' with no defined sub-criteria. Skipping.");

                return null;
            } else if (!(subCriteria instanceof Iterable)) {
                log.warn("Found criterion '" + op + "' with sub-criteria that is not instance of Iterable." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            // not is built as an or over the same children, then wrapped: not[A, B] becomes "not
            // ((A or B))". A null from the or leaves the not null as well, so it is dropped.
            Map<String, Object> newCriteria = new HashMap(criteria);
            newCriteria.put("operator", "or");
            criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

            if (criteriaPart != null)
                criteriaPart.wherePart = "not (" + criteriaPart.wherePart + ")";

            return criteriaPart;
        } else if ("or".equalsIgnoreCase(op)) {
            if (subCriteria == null) {
                log.warn("Found criterion '" + op + "' with no defined sub-criteria. Skipping.");

                return null;
            } else if (!(subCriteria instanceof Iterable)) {
                log.warn("Found criterion '" + op + "' with sub-criteria that is not instance of Iterable." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            // Null children are left out and non-map entries only warned about; the rest are
            // joined with or in order, their parameter lists concatenated, and the whole wrapped
            // in parentheses. Example: children x and y give "(x or y)". If every child was
            // dropped, the or is dropped too.
            List<CriteriaPart> restrictions = new ArrayList<CriteriaPart>();

            for (Object criterion : ((Iterable) subCriteria)) {
                if (criterion instanceof Map) {
                    CriteriaPart restriction = parseAdvancedCriteria((Map) criterion, criteriaPart.nextParameterNumber);

                    if (restriction != null) {
                        restrictions.add(restriction);
                        criteriaPart.nextParameterNumber = restriction.nextParameterNumber;
                    }
                } else
                    log.warn("Found sub-criterion that is not instance of Map " +
                            "in criterion '" + op + "'. Skipping.");
            }

            if (restrictions.size() > 0) {
                for (CriteriaPart restriction : restrictions) {
                    if (!"".equals(criteriaPart.wherePart))
                        criteriaPart.wherePart += " or ";

                    criteriaPart.wherePart += restriction.wherePart;

                    criteriaPart.parameterNames.addAll(restriction.parameterNames);
                    criteriaPart.parameters.addAll(restriction.parameters);
                    criteriaPart.beanParameterTypes.addAll(restriction.beanParameterTypes);
                }

                criteriaPart.wherePart = "(" + criteriaPart.wherePart + ")";

                return criteriaPart;
            } else
                return null;

        } else if ("and".equalsIgnoreCase(op)) {
            if (subCriteria == null) {
                log.warn("Found criterion '" + op + "' with no defined sub-criteria. Skipping.");

                return null;
            } else if (!(subCriteria instanceof Iterable)) {
                log.warn("Found criterion '" + op + "' with sub-criteria that is not instance of Iterable." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            // Same construction as or, joined with and: children x and y give "(x and y)".
            List<CriteriaPart> restrictions = new ArrayList<CriteriaPart>();

            for (Object criterion : ((Iterable) subCriteria)) {
                if (criterion instanceof Map) {
                    CriteriaPart restriction = parseAdvancedCriteria((Map) criterion, criteriaPart.nextParameterNumber);

                    if (restriction != null) {
                        restrictions.add(restriction);
                        criteriaPart.nextParameterNumber = restriction.nextParameterNumber;
                    }
                } else
                    log.warn("Found sub-criterion that is not instance of Map " +
                            "in criterion '" + op + "'. Skipping.");
            }

            if (restrictions.size() > 0) {
                for (CriteriaPart restriction : restrictions) {
                    if (!"".equals(criteriaPart.wherePart))
                        criteriaPart.wherePart += " and ";

                    criteriaPart.wherePart += restriction.wherePart;

                    criteriaPart.parameterNames.addAll(restriction.parameterNames);
                    criteriaPart.parameters.addAll(restriction.parameters);
                    criteriaPart.beanParameterTypes.addAll(restriction.beanParameterTypes);
                }

                criteriaPart.wherePart = "(" + criteriaPart.wherePart + ")";

                return criteriaPart;
            } else
                return null;

        } else if ("regexp".equalsIgnoreCase(op)) {
            // regexp and iregexp produce no HQL; returning null drops them from the filter.
            return null;

        } else if ("iregexp".equalsIgnoreCase(op)) {
            return null;
        }
        //**************************************************************************

        //****************************** simple operators **************************
        if (fieldName == null) {
            // Each remaining operator needs a declared field; a missing or unknown one drops the
            // criterion.
            log.warn("Found criterion '" + op + "' with no field specified. Skipping.");

            return null;
        }

        DSField field = getField(fieldName);

        if (field == null) {
            log.warn("Field name: '" + fieldName + "' specified in criteria" +
                    " is not defined in data source. Skipping.");

            return null;
        }

        String propertyName = field.getBeanPropertyName();

        // without a bean class the property type comes from the Hibernate metadata
        Class propertyType = null;
        if (beanClass == null) {
             propertyType = getSessionFactory().getClassMetadata(entityName).getPropertyType(propertyName).getReturnedClass();
        } else {
            propertyType = DataTools.getPropertyType(beanClass, propertyName);
        }

        // Scalar operators read value, range operators read start and end; field-comparison
        // operators later read value as the other field's name.
        Object value = criteria.get("value"),
                start = criteria.get("start"),
                end = criteria.get("end");
        //**************************************************************************

        if ("equals".equalsIgnoreCase(op)) {

            // equals: a date field compared with a non-date value, or a non-date field with a
            // date, counts as a mismatch; otherwise the value is cast to the property type. A cast
            // failure is handled the same way as a mismatch.
            if ((value != null) && ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
                    (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass())))) {

                //skip. types don't match

                log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

                // A mismatch matches nothing either way: strict mode emits "x <> x", false or
                // unknown on every row; non-strict emits "1=2 and x is not null".
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName;
                } else {
                    criteriaPart.wherePart += "1=2 and " + beanName + "." + propertyName + " is not null";
                }

                return criteriaPart;

            } else {
                try {
                    value = DataTools.castValue(value, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName;
                    } else {
                        criteriaPart.wherePart += "1=2 and " + beanName + "." + propertyName + " is not null";
                    }

                    return criteriaPart;
                }
            }

            // A null value: strict mode binds null into "x = :pN", which SQL evaluates as unknown;
            // non-strict tests "x is null" instead.
            if (value == null) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = beanName + "." + propertyName + " is null";

                    return criteriaPart;
                }
            }

            if ((DataTools.isTextType(propertyType))
                    && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                criteriaPart.wherePart = "cast (" + beanName + "." + propertyName + " as binary) = " +
                        "cast (:p" + criteriaPart.nextParameterNumber + " as binary)";
            } else {
                criteriaPart.wherePart = beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;
            }

            criteriaPart.wherePart = beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(value);
            criteriaPart.beanParameterTypes.add(propertyType);

            // Non-strict adds a not-null guard, e.g. "_Order.name = :p0 and _Order.name is not
            // null".
            if (!strictSQLFiltering) {
                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
            }

            return criteriaPart;

        } else if ("notEqual".equalsIgnoreCase(op)) {

            if ((value != null) && ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
                    (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass())))) {

                //skip. types don't match

                log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

                // The notEqual mismatch is the reverse of equals: strict "x = x" keeps every
                // non-null row, and non-strict "(1=1 or ...)" keeps every row.
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " = " + beanName + "." + propertyName;
                } else {
                    criteriaPart.wherePart += "(1=1 or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;

            } else {
                try {
                    value = DataTools.castValue(value, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " = " + beanName + "." + propertyName;
                    } else {
                        criteriaPart.wherePart += "(1=1 or " + beanName + "." + propertyName + " is null)";
                    }

                    return criteriaPart;
                }
            }

            // A null value: non-strict keeps rows whose column is set; strict binds null into "x
            // <> :pN".
            if (value == null) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = beanName + "." + propertyName + " is not null";

                    return criteriaPart;
                }
            }

            // Strict mode emits the bare inequality, so null columns fail it; non-strict below
            // adds "or x is null", e.g. "(_Order.qty <> :p0 or _Order.qty is null)".
            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber;
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(value);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            }

            if ((DataTools.isTextType(propertyType))
                    && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) <> " +
                        "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " or " +
                        beanName + "." + propertyName + " is null" + ")";
            } else {
                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber +
                        " or " + beanName + "." + propertyName + " is null" + ")";
            }

            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(value);
            criteriaPart.beanParameterTypes.add(propertyType);

            return criteriaPart;

        } else if ("greaterThan".equalsIgnoreCase(op)) {

            // greaterThan: mismatches and cast failures match nothing; a missing value gives 1=1
            // when non-strict; the value must be Comparable, and non-strict comparisons add "and x
            // is not null".
            if ((value != null) && ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
                    (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass())))) {

                //skip. types don't match

                log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

                if (strictSQLFiltering) {
                    // Strict mismatch "x <> x and x is null" is false or unknown for every row, so
                    // nothing matches.
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart += "1=2 and " + beanName + "." + propertyName + " is not null";
                }

                return criteriaPart;

            } else {
                try {
                    value = DataTools.castValue(value, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                    } else {
                        criteriaPart.wherePart += "1=2 and " + beanName + "." + propertyName + " is not null";
                    }

                    return criteriaPart;
                }
            }

            if (value == null) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    // Non-strict with no value keeps every row.
                    criteriaPart.wherePart = "1=1";

                    return criteriaPart;
                }
            }

            if (Comparable.class.isInstance(value)) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    if ((DataTools.isTextType(propertyType))
                            && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                        criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) > " +
                                "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " and " +
                                beanName + "." + propertyName + " is not null" + ")";
                    } else {
                        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " is not null" + ")";
                    }
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(value);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;

            } else {
                log.warn("Found criterion '" + op + "' with value that is not instance of Comparable.");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart += "1=2 and " + beanName + "." + propertyName + " is not null";
                }

                return criteriaPart;
            }

        } else if ("lessThan".equalsIgnoreCase(op)) {

            // lessThan differs from greaterThan on nulls: non-strict mismatches and cast failures
            // give "x is null", and a real comparison becomes "(x < :pN or x is null)", so null
            // columns count as less than any value.
            if ((value != null) && ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
                    (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass())))) {

                //skip. types don't match

                log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart += beanName + "." + propertyName + " is null";
                }

                return criteriaPart;

            } else {
                try {
                    value = DataTools.castValue(value, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                    } else {
                        criteriaPart.wherePart += beanName + "." + propertyName + " is null";
                    }

                    return criteriaPart;
                }
            }

            if (value == null) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " < :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = "1=1";

                    return criteriaPart;
                }
            }

            if (Comparable.class.isInstance(value)) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " < :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    if ((DataTools.isTextType(propertyType))
                        && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                        criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) < " +
                            "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " or " +
                            beanName + "." + propertyName + " is null" + ")";
                    } else {
                        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " < :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null" + ")";
                    }
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(value);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;

            } else {
                log.warn("Found criterion '" + op + "' with value that is not instance of Comparable.");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart += beanName + "." + propertyName + " is null";
                }

                return criteriaPart;
            }

        } else if ("greaterOrEqual".equalsIgnoreCase(op)) {

            // greaterOrEqual: same rules as greaterThan with >=; non-strict comparisons exclude
            // null columns.
            if ((value != null) && ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
                    (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass())))) {

                //skip. types don't match

                log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart += "1=2 and " + beanName + "." + propertyName + " is not null";
                }

                return criteriaPart;

            } else {
                try {
                    value = DataTools.castValue(value, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                    } else {
                        criteriaPart.wherePart += "1=2 and " + beanName + "." + propertyName + " is not null";
                    }

                    return criteriaPart;
                }
            }

            if (value == null) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = "1=1";

                    return criteriaPart;
                }
            }

            if (Comparable.class.isInstance(value)) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    if ((DataTools.isTextType(propertyType))
                            && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                        criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) >= " +
                                "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " and " +
                                beanName + "." + propertyName + " is not null" + ")";
                    } else {
                        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " is not null" + ")";
                    }
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(value);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;

            } else {
                log.warn("Found criterion '" + op + "' with value that is not instance of Comparable.");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart += "1=2 and " + beanName + "." + propertyName + " is not null";
                }

                return criteriaPart;
            }

        } else if ("lessOrEqual".equalsIgnoreCase(op)) {

            // lessOrEqual: same rules as lessThan with <=; non-strict comparisons include null
            // columns.
            if ((value != null) && ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
                    (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass())))) {

                //skip. types don't match

                log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart += beanName + "." + propertyName + " is null";
                }

                return criteriaPart;

            } else {
                try {
                    value = DataTools.castValue(value, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                    } else {
                        criteriaPart.wherePart += beanName + "." + propertyName + " is null";
                    }

                    return criteriaPart;
                }
            }

            if (value == null) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <= :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = "1=1";

                    return criteriaPart;
                }
            }

            if (Comparable.class.isInstance(value)) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <= :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    if ((DataTools.isTextType(propertyType))
                            && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                        criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) <= " +
                                "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " or " +
                                beanName + "." + propertyName + " is null" + ")";
                    } else {
                        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " <= :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null" + ")";
                    }
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(value);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;

            } else {
                log.warn("Found criterion '" + op + "' with value that is not instance of Comparable.");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart += beanName + "." + propertyName + " is null";
                }

                return criteriaPart;
            }

        } else if ("between".equalsIgnoreCase(op)) {

            // between excludes both ends (> start and < end). A date/non-date mismatch on either
            // bound matches nothing. Non-strict: only a start gives "(x > :pN and x is not null)",
            // only an end "(x < :pN or x is null)", neither gives 1=1. Example start 5, end 10:
            // "(x > :p0 and x < :p1 and x is not null)".
            if ((Date.class.isAssignableFrom(propertyType) && ((start != null && !Date.class.isAssignableFrom(start.getClass())) ||
                    (end != null && !Date.class.isAssignableFrom(end.getClass())))) ||
                    (!Date.class.isAssignableFrom(propertyType) && ((start != null && Date.class.isAssignableFrom(start.getClass())) ||
                            (end != null && Date.class.isAssignableFrom(end.getClass()))))) {

                //skip. types don't match

                log.warn("Trying to find " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' within range from " + (start == null ? "null" : (Date.class.isAssignableFrom(start.getClass()) ? "date" : start.getClass().getName())) + " type value to " + (end == null ? "null" : (Date.class.isAssignableFrom(end.getClass()) ? "date" : end.getClass().getName())) + " type value" + " in criterion '" + op + "'");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart = "1=2";
                }

                return criteriaPart;

            } else {
                try {
                    start = DataTools.castValue(start, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast start value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                    } else {
                        criteriaPart.wherePart = "1=2";
                    }

                    return criteriaPart;
                }

                try {
                    end = DataTools.castValue(end, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast end value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                    } else {
                        criteriaPart.wherePart = "1=2";
                    }

                    return criteriaPart;
                }
            }

            if (start != null) {
                if (Comparable.class.isInstance(start)) {
                    if (end == null) {
                        if (strictSQLFiltering) {
                            criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start);
                            criteriaPart.beanParameterTypes.add(propertyType);

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(end);
                            criteriaPart.beanParameterTypes.add(propertyType);

                            return criteriaPart;
                        } else {
                            if ((DataTools.isTextType(propertyType))
                                    && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                                criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) > " +
                                        "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " and " +
                                        beanName + "." + propertyName + " is not null" + ")";
                            } else {
                                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " is not null" + ")";
                            }
                        }

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(start);
                        criteriaPart.beanParameterTypes.add(propertyType);

                        return criteriaPart;
                    } else {
                        // With both bounds, the end must also be Comparable, otherwise 1=2.
                        if (Comparable.class.isInstance(end)) {
                            if ((DataTools.isTextType(propertyType))
                                    && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                                criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) > " +
                                        "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " and " +
                                        "cast (" + beanName + "." + propertyName + " as binary) < " +
                                        "cast (:p" + (criteriaPart.nextParameterNumber + 1) + " as binary)";
                            } else {
                                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " < :p" + (criteriaPart.nextParameterNumber + 1);
                            }

                            if (!strictSQLFiltering) {
                                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
                            }

                            criteriaPart.wherePart += ")";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start);
                            criteriaPart.beanParameterTypes.add(propertyType);

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(end);
                            criteriaPart.beanParameterTypes.add(propertyType);

                            return criteriaPart;
                        } else {
                            log.warn("Found criterion '" + op + "' with end value that is not instance of Comparable." +
                                    "\nReturning predicate '1=2' (always false).");

                            criteriaPart.wherePart = "1=2";
                            return criteriaPart;
                        }
                    }
                } else {
                    log.warn("Found criterion '" + op + "' with start value that is not instance of Comparable." +
                            "\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

            } else if (end != null) {
                if (Comparable.class.isInstance(end)) {
                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(start);
                        criteriaPart.beanParameterTypes.add(propertyType);

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(end);
                        criteriaPart.beanParameterTypes.add(propertyType);

                        return criteriaPart;
                    } else {
                        if ((DataTools.isTextType(propertyType))
                                && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                            criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) < " +
                                    "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " or " +
                                    beanName + "." + propertyName + " is null" + ")";
                        } else {
                            criteriaPart.wherePart = "(" + beanName + "." + propertyName + " < :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null" + ")";
                        }
                    }

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(end);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    log.warn("Found criterion '" + op + "' with end value that is not instance of Comparable." +
                            "\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }
            } else {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " < :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(start);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(end);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = "1=1";

                    return criteriaPart;
                }
            }

        } else if ("betweenInclusive".equalsIgnoreCase(op)) {

            // betweenInclusive follows between with >= and <=, and "between :pN and :pN+1" when
            // both bounds are set. Example 5..10 non-strict: "(x between :p0 and :p1 and x is not
            // null)".
            if ((Date.class.isAssignableFrom(propertyType) && ((start != null && !Date.class.isAssignableFrom(start.getClass())) ||
                    (end != null && !Date.class.isAssignableFrom(end.getClass())))) ||
                    (!Date.class.isAssignableFrom(propertyType) && ((start != null && Date.class.isAssignableFrom(start.getClass())) ||
                            (end != null && Date.class.isAssignableFrom(end.getClass()))))) {

                //skip. types don't match

                log.warn("Trying to find " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' within range from " + (start == null ? "null" : (Date.class.isAssignableFrom(start.getClass()) ? "date" : start.getClass().getName())) + " type value to " + (end == null ? "null" : (Date.class.isAssignableFrom(end.getClass()) ? "date" : end.getClass().getName())) + " type value" + " in criterion '" + op + "'");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart = "1=2";
                }

                return criteriaPart;

            } else {
                try {
                    start = DataTools.castValue(start, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast start value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                    } else {
                        criteriaPart.wherePart = "1=2";
                    }

                    return criteriaPart;
                }

                try {
                    end = DataTools.castValue(end, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast end value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage());

                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                    } else {
                        criteriaPart.wherePart = "1=2";
                    }

                    return criteriaPart;
                }
            }

            if (start != null) {
                if (Comparable.class.isInstance(start)) {
                    if (end == null) {
                        if (strictSQLFiltering) {
                            criteriaPart.wherePart = "(" +
                                    beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " +
                                    beanName + "." + propertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start);
                            criteriaPart.beanParameterTypes.add(propertyType);

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(end);
                            criteriaPart.beanParameterTypes.add(propertyType);

                            return criteriaPart;
                        } else {
                            if ((DataTools.isTextType(propertyType))
                                    && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                                criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) >= " +
                                        "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " and " +
                                        beanName + "." + propertyName + " is not null" + ")";
                            } else {
                                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " is not null" + ")";
                            }
                        }

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(start);
                        criteriaPart.beanParameterTypes.add(propertyType);

                        return criteriaPart;
                    } else {
                        if (Comparable.class.isInstance(end)) {
                            if ((DataTools.isTextType(propertyType))
                                    && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                                criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) between " +
                                        "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " and " +
                                        "cast (:p" + (criteriaPart.nextParameterNumber + 1) + " as binary)";
                            } else {
                                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " between :p" + criteriaPart.nextParameterNumber + " and :p" + (criteriaPart.nextParameterNumber + 1);
                            }

                            if (!strictSQLFiltering) {
                                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
                            }

                            criteriaPart.wherePart += ")";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start);
                            criteriaPart.beanParameterTypes.add(propertyType);

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(end);
                            criteriaPart.beanParameterTypes.add(propertyType);

                            return criteriaPart;
                        } else {
                            log.warn("Found criterion '" + op + "' with end value that is not instance of Comparable." +
                                    "\nReturning predicate '1=2' (always false).");

                            criteriaPart.wherePart = "1=2";
                            return criteriaPart;
                        }
                    }
                } else {
                    log.warn("Found criterion '" + op + "' with start value that is not instance of Comparable." +
                            "\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

            } else if (end != null) {
                if (Comparable.class.isInstance(end)) {
                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(start);
                        criteriaPart.beanParameterTypes.add(propertyType);

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(end);
                        criteriaPart.beanParameterTypes.add(propertyType);

                        return criteriaPart;
                    } else {
                        if ((DataTools.isTextType(propertyType))
                                && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                            criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) <= " +
                                    "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " or " +
                                    beanName + "." + propertyName + " is null" + ")";
                        } else {
                            criteriaPart.wherePart = "(" + beanName + "." + propertyName + " <= :p" + criteriaPart.nextParameterNumber + " or " + beanName + "." + propertyName + " is null" + ")";
                        }
                    }

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(end);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    log.warn("Found criterion '" + op + "' with end value that is not instance of Comparable." +
                            "\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }
            } else {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(start);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(end);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = "1=1";

                    return criteriaPart;
                }
            }

        } else if ("iBetween".equalsIgnoreCase(op)) {
            // iBetween: case-insensitive exclusive range on lower(concat(x,'')), so numbers
            // compare as text. A bound that is neither text nor number, a date for instance, makes
            // it rerun as plain between through a recursive call starting from the same parameter
            // number.
            try {
                start = DataTools.castValue(start, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast start value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage());

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart = "1=2";
                }

                return criteriaPart;
            }

            try {
                end = DataTools.castValue(end, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast end value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage());

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart = "1=2";
                }

                return criteriaPart;
            }

            if (start != null) {
                if (DataTools.isTextType(start.getClass()) || DataTools.isNumberType(start.getClass())) {
                    if (end == null) {
                        if (strictSQLFiltering) {
                            criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) > lower(:p" + criteriaPart.nextParameterNumber + ")" + " and " + "lower(concat(" + beanName + "." + propertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start.toString());
                            criteriaPart.beanParameterTypes.add(String.class);

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(end);
                            criteriaPart.beanParameterTypes.add(propertyType);
                        } else {
                            criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) > lower(:p" + criteriaPart.nextParameterNumber + ")" + " and " + beanName + "." + propertyName + " is not null)";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start.toString());
                            criteriaPart.beanParameterTypes.add(String.class);
                        }

                        return criteriaPart;
                    } else {
                        if ((DataTools.isTextType(end.getClass()) || DataTools.isNumberType(end.getClass()))) {
                            // Example start "b", end "d", non-strict: "(lower(concat(x,'')) >
                            // lower(:p0) and lower(concat(x,'')) < lower(:p1) and x is not null)",
                            // with both bounds bound as strings.
                            criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) > lower(:p" + criteriaPart.nextParameterNumber + ")" + " and " + "lower(concat(" + beanName + "." + propertyName + ",'')) < lower(:p" + (criteriaPart.nextParameterNumber + 1) + ")";

                            if (!strictSQLFiltering) {
                                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
                            }

                            criteriaPart.wherePart += ")";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start.toString());
                            criteriaPart.beanParameterTypes.add(String.class);

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(end.toString());
                            criteriaPart.beanParameterTypes.add(String.class);

                            return criteriaPart;
                        } else {
                            Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                            newCriteria.put("operator", "between");

                            criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

                            return criteriaPart;
                        }
                    }
                } else {
                    Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                    newCriteria.put("operator", "between");

                    criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

                    return criteriaPart;
                }

            } else if (end != null) {
                // An end-only iBetween whose end is neither text nor number reruns as between.
                if (!(DataTools.isTextType(end.getClass()) || DataTools.isNumberType(end.getClass()))) {
                    Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                    newCriteria.put("operator", "between");

                    criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

                    return criteriaPart;
                }

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " + "lower(concat(" + beanName + "." + propertyName + ",'')) < lower(:p" + (criteriaPart.nextParameterNumber + 1) + "))";

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(start);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(end.toString());
                    criteriaPart.beanParameterTypes.add(String.class);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) < lower(:p" + criteriaPart.nextParameterNumber + ")" + " or " + beanName + "." + propertyName + " is null" + ")";

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(end.toString());
                    criteriaPart.beanParameterTypes.add(String.class);

                    return criteriaPart;
                }
            } else {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) > :p" + criteriaPart.nextParameterNumber + " and " + "lower(concat(" + beanName + "." + propertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(start);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(end);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = "1=1";

                    return criteriaPart;
                }
            }

        } else if ("iBetweenInclusive".equalsIgnoreCase(op)) {
            // iBetweenInclusive: inclusive twin of iBetween using >= and between, falling back to
            // betweenInclusive for bounds that are neither text nor number.
            try {
                start = DataTools.castValue(start, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast start value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage());

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart = "1=2";
                }

                return criteriaPart;
            }

            try {
                end = DataTools.castValue(end, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast end value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage());

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    criteriaPart.wherePart = "1=2";
                }

                return criteriaPart;
            }

            if (start != null) {
                if (DataTools.isTextType(start.getClass()) || DataTools.isNumberType(start.getClass())) {
                    if (end == null) {
                        if (strictSQLFiltering) {
                            criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) >= lower(:p" + criteriaPart.nextParameterNumber + ")" + " and " + "lower(concat(" + beanName + "." + propertyName + ",'')) <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start.toString());
                            criteriaPart.beanParameterTypes.add(String.class);

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(end);
                            criteriaPart.beanParameterTypes.add(propertyType);
                        } else {
                            criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) >= lower(:p" + criteriaPart.nextParameterNumber + ")" + " and " + beanName + "." + propertyName + " is not null)";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start.toString());
                            criteriaPart.beanParameterTypes.add(String.class);
                        }

                        return criteriaPart;
                    } else {
                        if ((DataTools.isTextType(end.getClass()) || DataTools.isNumberType(end.getClass()))) {
                            criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) between lower(:p" + criteriaPart.nextParameterNumber + ")" + " and lower(:p" + (criteriaPart.nextParameterNumber + 1) + ")";

                            if (!strictSQLFiltering) {
                                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
                            }

                            criteriaPart.wherePart += ")";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(start.toString());
                            criteriaPart.beanParameterTypes.add(String.class);

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            criteriaPart.parameters.add(end.toString());
                            criteriaPart.beanParameterTypes.add(String.class);

                            return criteriaPart;
                        } else {
                            Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                            newCriteria.put("operator", "betweenInclusive");

                            criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

                            return criteriaPart;
                        }
                    }
                } else {
                    Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                    newCriteria.put("operator", "betweenInclusive");

                    criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

                    return criteriaPart;
                }

            } else if (end != null) {
                // Here an end-only call tests Comparable instead, so only a non-Comparable end
                // reruns as betweenInclusive.
                if (Comparable.class.isInstance(end)) {
                    if (strictSQLFiltering) {
                        criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " + "lower(concat(" + beanName + "." + propertyName + ",'')) <= lower(:p" + (criteriaPart.nextParameterNumber + 1) + "))";

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(start);
                        criteriaPart.beanParameterTypes.add(propertyType);

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(end.toString());
                        criteriaPart.beanParameterTypes.add(String.class);

                        return criteriaPart;
                    } else {
                        criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) <= lower(:p" + criteriaPart.nextParameterNumber + ")" + " or " + beanName + "." + propertyName + " is null" + ")";

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(end.toString());
                        criteriaPart.beanParameterTypes.add(String.class);

                        return criteriaPart;
                    }
                } else {
                    Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                    newCriteria.put("operator", "betweenInclusive");

                    criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

                    return criteriaPart;
                }
            } else {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) >= :p" + criteriaPart.nextParameterNumber + " and " + "lower(concat(" + beanName + "." + propertyName + ",'')) <= :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(start);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(end);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    criteriaPart.wherePart = "1=1";

                    return criteriaPart;
                }
            }

        } else if ("iEquals".equalsIgnoreCase(op)) {
            // iEquals: case-insensitive equality on lower(concat(x,'')), for text and number
            // fields only; other types match nothing. A null value matches columns whose text is
            // empty, not null columns.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) = '' and " + beanName + "." + propertyName + " is not null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) = lower(:p" + criteriaPart.nextParameterNumber + ")" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(value.toString());
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else if ("iNotEqual".equalsIgnoreCase(op)) {
            // iNotEqual mirrors iEquals, but failures and unsupported types keep every row (1=1),
            // and null columns pass the inequality through "or x is null".
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=1' (always true).");

                    criteriaPart.wherePart = "1=1";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) <> '' or " + beanName + "." + propertyName + " is null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) <> lower(:p" + criteriaPart.nextParameterNumber + ")" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(value.toString());
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

        } else if ("contains".equalsIgnoreCase(op)) {
            // contains: LIKE with the escaped value between % signs. Numbers are turned into text
            // with concat and bound as String. A null value matches any non-null column. Example:
            // "a%" binds "%a~%%".
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                criteriaPart.wherePart = beanName + "." + propertyName + " is not null";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                // For the mysql db type the column and pattern are cast to binary, so the LIKE
                // compares bytes and respects case.
                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) like " +
                            "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " escape '" + ESCAPE_CHARACTER + "'" + " and " +
                            beanName + "." + propertyName + " is not null" + ")";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else if ("startsWith".equalsIgnoreCase(op)) {
            // startsWith: as contains, but the pattern is the escaped value followed by %.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                criteriaPart.wherePart = beanName + "." + propertyName + " is not null";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) like " +
                            "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " escape '" + ESCAPE_CHARACTER + "'" + " and " +
                            beanName + "." + propertyName + " is not null" + ")";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else if ("endsWith".equalsIgnoreCase(op)) {
            // endsWith: as contains, but the pattern is % followed by the escaped value.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                criteriaPart.wherePart = beanName + "." + propertyName + " is not null";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {
                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) like " +
                            "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " escape '" + ESCAPE_CHARACTER + "'" + " and " +
                            beanName + "." + propertyName + " is not null" + ")";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()));
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()));
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else if ("iContains".equalsIgnoreCase(op)) {
            // iContains: case-insensitive through lower() on both sides, for every dialect,
            // instead of a binary cast.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                criteriaPart.wherePart = beanName + "." + propertyName + " is not null";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(" + beanName + "." + propertyName + ")" +
                    " like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",''))" +
                    " like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else if ("iStartsWith".equalsIgnoreCase(op)) {
            // iStartsWith: lower() on both sides; the pattern is the escaped value followed by %.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(" + beanName + "." + propertyName + ")" +
                    " like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",''))" +
                    " like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else if ("iEndsWith".equalsIgnoreCase(op)) {
            // iEndsWith: lower() on both sides; the pattern is % followed by the escaped value.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                criteriaPart.wherePart = beanName + "." + propertyName + " is not null";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(" + beanName + "." + propertyName + ")" +
                    " like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()));
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",''))" +
                    " like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()));
                criteriaPart.beanParameterTypes.add(String.class);

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else if ("notContains".equalsIgnoreCase(op)) {
            // notContains: NOT LIKE with the contains pattern, accepting null columns; cast
            // failures and unsupported types keep every row. A null value gives "concat(x,'') not
            // like '%' or x is null", which keeps only null columns, since '%' matches any string.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=1' (always true).");

                    criteriaPart.wherePart = "1=1";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " not like '%'" + " or " + beanName + "." + propertyName + " is null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {

                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) not like " +
                            "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " escape '" + ESCAPE_CHARACTER + "'" + " or " +
                            beanName + "." + propertyName + " is null" + ")";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(propertyType);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(String.class);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

        } else if ("notStartsWith".equalsIgnoreCase(op)) {
            // notStartsWith: NOT LIKE with the startsWith pattern; same null and failure rules as
            // notContains.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=1' (always true).");

                    criteriaPart.wherePart = "1=1";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " not like '%'" + " or " + beanName + "." + propertyName + " is null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {

                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) not like " +
                            "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " escape '" + ESCAPE_CHARACTER + "'" + " or " +
                            beanName + "." + propertyName + " is null" + ")";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(propertyType);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(String.class);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

        } else if ("notEndsWith".equalsIgnoreCase(op)) {
            // notEndsWith: NOT LIKE with the endsWith pattern; same null and failure rules as
            // notContains.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=1' (always true).");

                    criteriaPart.wherePart = "1=1";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " not like '%'" + " or " + beanName + "." + propertyName + " is null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {

                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) not like " +
                            "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " escape '" + ESCAPE_CHARACTER + "'" + " or " +
                            beanName + "." + propertyName + " is null" + ")";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()));
                criteriaPart.beanParameterTypes.add(propertyType);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " not like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()));
                criteriaPart.beanParameterTypes.add(String.class);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

        } else if ("iNotContains".equalsIgnoreCase(op)) {
            // iNotContains: case-insensitive NOT LIKE through lower(); same null and failure rules
            // as notContains.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=1' (always true).");

                    criteriaPart.wherePart = "1=1";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " not like '%'" + " or " + beanName + "." + propertyName + " is null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(" + beanName + "." + propertyName + ")" +
                    " not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(propertyType);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",''))" +
                    " not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(String.class);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

        } else if ("iNotStartsWith".equalsIgnoreCase(op)) {
            // iNotStartsWith: case-insensitive NOT LIKE with the startsWith pattern.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=1' (always true).");

                    criteriaPart.wherePart = "1=1";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " not like '%'" + " or " + beanName + "." + propertyName + " is null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(" + beanName + "." + propertyName + ")" +
                    " not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(propertyType);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",''))" +
                    " not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                criteriaPart.beanParameterTypes.add(String.class);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

        } else if ("iNotEndsWith".equalsIgnoreCase(op)) {
            // iNotEndsWith: case-insensitive NOT LIKE with the endsWith pattern.
            try {
                value = DataTools.castValue(value, propertyType);
            } catch (Exception ex) {
                //skip. types don't match

                log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                        "'.\n" + ex.getMessage() +
                        "\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

            if (value == null) {
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=1' (always true).");

                    criteriaPart.wherePart = "1=1";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'')" +
                    " not like '%'" + " or " + beanName + "." + propertyName + " is null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(" + beanName + "." + propertyName + ")" +
                    " not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()));
                criteriaPart.beanParameterTypes.add(propertyType);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",''))" +
                    " not like lower(:p" + criteriaPart.nextParameterNumber + ") escape '" + ESCAPE_CHARACTER + "'" + " or " + beanName + "." + propertyName + " is null" + ")";

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()));
                criteriaPart.beanParameterTypes.add(String.class);

                if (!strictSQLFiltering) {
                    criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") or " + beanName + "." + propertyName + " is null)";
                }

                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

        } else if ("isNull".equalsIgnoreCase(op)) {
            // isNull and notNull ignore the value and strict mode.
            criteriaPart.wherePart = beanName + "." + propertyName + " is null";
            return criteriaPart;

        } else if ("notNull".equalsIgnoreCase(op)) {
            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
            return criteriaPart;

        } else if ("inSet".equalsIgnoreCase(op)) {
            // inSet: a list becomes ORed equalities after casting each member; uncastable members
            // are skipped with a warning and null members add an is-null branch. Example [1,
            // null]: "(x = :p0 or x is null)"; [1, 2]: "((x = :p0 or x = :p1) and x is not null)";
            // only nulls gives "x is null"; an empty list, or nothing usable, gives 1=2. A
            // non-list value becomes a single equality; a null value gives 1=2.
            if (value == null) {
                log.warn("Value list is not provided for field '" + fieldName + "'" +
                        " in criterion '" + op + "'" + "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            } else if (value instanceof Iterable) {
                Iterable valueList = ((Iterable) value);

                if (valueList.iterator().hasNext()) {
                    boolean hasNulls = false;

                    int realValueListSize = 0;

                    for (Object singleValue : valueList) {
                        Object typedParameterValue = null;

                        try {
                            typedParameterValue = DataTools.castValue(singleValue, propertyType);
                        } catch (Exception ex) {
                            //skip. types don't match

                            log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                                    "'.\n" + ex.getMessage() +
                                    "\nSkipping value: '" + singleValue.toString() + "'");

                            continue;
                        }

                        if (typedParameterValue == null) {
                            hasNulls = true;
                            continue;
                        }

                        if (!"".equals(criteriaPart.wherePart))
                            criteriaPart.wherePart += " or ";

                        criteriaPart.wherePart += beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(typedParameterValue);
                        criteriaPart.beanParameterTypes.add(propertyType);

                        realValueListSize++;
                    }

                    if (realValueListSize > 0) {
                        if (hasNulls) {
                            criteriaPart.wherePart = "(" + criteriaPart.wherePart + " or " + beanName + "." + propertyName + " is null" + ")";
                            return criteriaPart;
                        } else {
                            criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") and " + beanName + "." + propertyName + " is not null" + ")";
                            return criteriaPart;
                        }
                    } else {
                        if (hasNulls) {
                            criteriaPart.wherePart = beanName + "." + propertyName + " is null";
                            return criteriaPart;
                        } else {
                            criteriaPart.wherePart = "1=2";
                            return criteriaPart;
                        }
                    }
                } else {
                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }
            } else {
                try {
                    value = DataTools.castValue(value, propertyType);
                } catch (Exception ex) {
                    //skip. types don't match

                    log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                            "'.\n" + ex.getMessage() +
                            "\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                criteriaPart.wherePart = beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(value);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            }

        } else if ("notInSet".equalsIgnoreCase(op)) {
            // notInSet wraps the inSet fragment in not (...), keeping its parameters; a cast
            // failure inside inSet yields not (1=2), which keeps every row.
            Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
            newCriteria.put("operator", "inSet");

            criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

            if (criteriaPart != null)
                criteriaPart.wherePart = "not (" + criteriaPart.wherePart + ")";
            else
                criteriaPart.wherePart = "1=2";

            return criteriaPart;
        }

        //****************************** field comparison operators ****************
        // the value names the other field; its lookup precedes every remaining operator
        String otherFieldName = null;

        try {
            // value names the other field; a null value throws inside the try and the criterion
            // becomes 1=1.
            otherFieldName = value.toString();
        } catch (Exception ex) {
            log.warn("Found criterion '" + op + "' with no 'other' field specified." +
                    "\nReturning predicate '1=1' (always true).");

            criteriaPart.wherePart = "1=1";
            return criteriaPart;
        }

        // The other field must be declared too; its property type is found the same way as the
        // main field's.
        DSField otherField = getField(otherFieldName);

        if (otherField == null) {
            log.warn("'Other' field name: '" + otherFieldName + "' specified in criteria" +
                    " is not defined in data source." + "\nReturning predicate '1=1' (always true).");

            criteriaPart.wherePart = "1=1";
            return criteriaPart;
        }

        String otherPropertyName = otherField.getBeanPropertyName();

        Class otherPropertyType = null;
        if (beanClass == null) {
            otherPropertyType = getSessionFactory().getClassMetadata(entityName).getPropertyType(otherPropertyName).getReturnedClass();
        } else {
            otherPropertyType = DataTools.getPropertyType(beanClass, otherPropertyName);
        }

        // Field-to-field operators first require one property type to be assignable from the
        // other; otherwise the positive ones match nothing and notEqualField keeps every row.
        // equalsField counts two nulls as equal: "((a = b and a is not null and b is not null) or
        // (a is null and b is null))".
        if ("equalsField".equalsIgnoreCase(op)) {
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            criteriaPart.wherePart = "((" +
                beanName + "." + propertyName + " = " + beanName + "." + otherPropertyName +
                " and " + beanName + "." + propertyName + " is not null and "+ beanName + "." + otherPropertyName + " is not null) or (" +
                beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";

            return criteriaPart;

        } else if ("notEqualField".equalsIgnoreCase(op)) {
            // Exact negation of the equalsField text, so a row with one null and one set value
            // counts as unequal.
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

            criteriaPart.wherePart = "not ((" +
                beanName + "." + propertyName + " = " + beanName + "." + otherPropertyName +
                " and " + beanName + "." + propertyName + " is not null and "+ beanName + "." + otherPropertyName + " is not null) or (" +
                beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";

            return criteriaPart;

        } else if ("greaterThanField".equalsIgnoreCase(op)) {
            // Non-strict also accepts rows where this field is set and the other is null.
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " > " + beanName + "." + otherPropertyName;
                return criteriaPart;
            } else {
                criteriaPart.wherePart = "((" + beanName + "." + propertyName + " > " + beanName + "." + otherPropertyName +
                        ") or (" + beanName + "." + propertyName + " is not null and " + beanName + "." + otherPropertyName + " is null" + "))";
                return criteriaPart;
            }

        } else if ("lessThanField".equalsIgnoreCase(op)) {
            // Non-strict also accepts rows where this field is null and the other is set.
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " < " + beanName + "." + otherPropertyName;
                return criteriaPart;
            } else {
                criteriaPart.wherePart = "((" + beanName + "." + propertyName + " < " + beanName + "." + otherPropertyName +
                        ") or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is not null" + "))";
                return criteriaPart;
            }

        } else if ("greaterOrEqualField".equalsIgnoreCase(op)) {
            // Non-strict also accepts any row whose other field is null.
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " >= " + beanName + "." + otherPropertyName;
                return criteriaPart;
            } else {
                criteriaPart.wherePart = "((" + beanName + "." + propertyName + " >= " + beanName + "." + otherPropertyName +
                        ") or " + beanName + "." + otherPropertyName + " is null)";
                return criteriaPart;
            }

        } else if ("lessOrEqualField".equalsIgnoreCase(op)) {
            // Non-strict also accepts any row whose own field is null.
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " <= " + beanName + "." + otherPropertyName;
                return criteriaPart;
            } else {
                criteriaPart.wherePart = "((" + beanName + "." + propertyName + " <= " + beanName + "." + otherPropertyName +
                        ") or " + beanName + "." + propertyName + " is null)";
                return criteriaPart;
            }

        } else if ("containsField".equalsIgnoreCase(op)) {
            // containsField: the field is matched with LIKE against the other field's value
            // wrapped in % on both sides; non-strict mode also matches rows where both are null
            // and uses the binary cast for the mysql db type. Number fields are turned into text
            // with concat first.
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                if (!DataTools.isTextType(otherPropertyType) && !DataTools.isNumberType(otherPropertyType)) {
                    log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " like concat('%',concat(" + beanName + "." + otherPropertyName + ",'%'))";
                    return criteriaPart;
                }

                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) like " +
                            "concat('%',concat(" + beanName + "." + otherPropertyName + ",'%')) or (" +
                            beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " like concat('%',concat(" + beanName + "." + otherPropertyName + ",'%')) or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
                }

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                if (!DataTools.isTextType(otherPropertyType) && !DataTools.isNumberType(otherPropertyType)) {
                    log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = "concat(" + beanName + "." + propertyName + ",'') like concat('%',concat(" + beanName + "." + otherPropertyName + ",'%'))";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'') like concat('%',concat(" + beanName + "." + otherPropertyName + ",'%')) or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else if ("startsWithField".equalsIgnoreCase(op)) {
            // startsWithField: as containsField with a trailing % only.
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                if (!DataTools.isTextType(otherPropertyType) && !DataTools.isNumberType(otherPropertyType)) {
                    log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " like concat(" + beanName + "." + otherPropertyName + ",'%')";
                    return criteriaPart;
                }

                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) like " +
                            "concat(" + beanName + "." + otherPropertyName + ",'%') or (" +
                            beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " like concat(" + beanName + "." + otherPropertyName + ",'%') or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
                }

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                if (!DataTools.isTextType(otherPropertyType) && !DataTools.isNumberType(otherPropertyType)) {
                    log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = "concat(" + beanName + "." + propertyName + ",'') like concat(" + beanName + "." + otherPropertyName + ",'%')";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'') like concat(" + beanName + "." + otherPropertyName + ",'%') or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else if ("endsWithField".equalsIgnoreCase(op)) {
            // endsWithField: as containsField with a leading % only.
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType)) {
                if (!DataTools.isTextType(otherPropertyType) && !DataTools.isNumberType(otherPropertyType)) {
                    log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " like concat('%'," + beanName + "." + otherPropertyName + ")";
                    return criteriaPart;
                }

                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) like " +
                            "concat('%'," + beanName + "." + otherPropertyName + ") or (" +
                            beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " like concat('%'," + beanName + "." + otherPropertyName + ") or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
                }

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                if (!DataTools.isTextType(otherPropertyType) && !DataTools.isNumberType(otherPropertyType)) {
                    log.warn("Found criterion '" + op + "' with 'other' field '" + otherFieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = "concat(" + beanName + "." + propertyName + ",'') like concat('%'," + beanName + "." + otherPropertyName + ")";
                    return criteriaPart;
                }

                criteriaPart.wherePart = "(" + "concat(" + beanName + "." + propertyName + ",'') like concat('%'," + beanName + "." + otherPropertyName + ") or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";
                return criteriaPart;
            } else {
                log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                        " that is neither instance of String " + "nor instance of Character " +
                        "nor instance of Number.\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

        } else {
            // Unknown operators are dropped with a warning.
            log.warn("Not supported criterion '" + op + "'. Skipping.");

            return null;
        }
    }




    /**
     * Adds the restrictions in list order and returns the same Criteria. buildCriteria keeps them
     * in a list so the same restrictions can go onto both the count query and the re-created data
     * query.
     */
    private Criteria addAllCriterions(Criteria criteria, List criterions) {
        for (Iterator i = criterions.iterator(); i.hasNext(); ) {
            criteria.add((Criterion) i.next());
        }
        return criteria;
    }

    /**
     * Opens a new session that this method does not close; it stays with the returned Criteria,
     * and the caller is responsible for closing it.
     */
    public Criteria getCriteria(DSRequest dsRequest) throws Exception {
        Session session = getSessionFactory().openSession();
        return buildCriteria(dsRequest, session);
    }

    /**
     * Initialize list of property paths (like 'artist.user.name') and associated aliases '_ALIAS_#'.
     * In HQL query dotted property path a[.b[.c]]*.name are replaced with aliases '_ALIAS_#.name': A._ALIAS_1.name. 
     */
    protected void initAliases() {
        // Numbering follows field order and is per instance. Example: fields artist.user.name then
        // artist.title give artist → _ALIAS_1 and artist.user → _ALIAS_2 with parent _ALIAS_1; the
        // second field reuses artist. Only dotted properties get entries, and the last segment is
        // never aliased.
        int aliasNameCounter = 1;
        for (Object fieldObject : getFields()) {
            DSField field = (DSField) fieldObject;
            String beanPropertyName = field.getBeanPropertyName();
            if (beanPropertyName.indexOf('.') > 0) {
            	String propertyPath = "";
            	PropertyPath parentPropertyPath = null;
            	while (beanPropertyName.indexOf('.') > 0) {
            		String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
            		if(!"".equals(propertyPath)) {
            			propertyPath += ".";
            		}
            		propertyPath += pathPart;
            		if(!pathAliases.containsKey(propertyPath)) {
            			PropertyPath path = new PropertyPath(propertyPath, "_ALIAS_" + aliasNameCounter++, parentPropertyPath);
            			pathAliases.put(propertyPath, path);
            			parentPropertyPath = path;
            		} else {
            			parentPropertyPath = pathAliases.get(propertyPath);
            		}
            		beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
            	}
            }
        }
    }

    /**
     * Translate from <b>DataSourceField.beanPropertyName</b> DSField's property name to HQL query field name. 
     * @param field
     * @return String HQL query field name
     */
    protected String getFieldHQLName(DSField field) {
        // Only the full parent path is looked up: artist.user.name becomes _ALIAS_2.name and
        // artist.user is recorded as used. A plain property, or a dotted one whose path has no
        // alias, is returned unchanged; a null field gives "".
        if (field == null) {
            return "";
        }
        String beanPropertyName = field.getBeanPropertyName();
        if (beanPropertyName.indexOf('.') > 0) {
        	String propertyPath = beanPropertyName.substring(0, beanPropertyName.lastIndexOf('.'));
        	String propertyName = beanPropertyName.substring(beanPropertyName.lastIndexOf('.') + 1);
        	PropertyPath path = pathAliases.get(propertyPath); 
        	if(path != null) {
        		usedPathAliases.put(propertyPath, path);
        		return path.getAlias() + "." + propertyName;
        	}
        }
        return beanPropertyName;
    }
    
    /**
     * Creates a left-join alias for each used path and each of its ancestors, so using _ALIAS_2
     * (artist.user) also brings _ALIAS_1 (artist). LEFT_JOIN keeps root rows that have no related
     * object.
     */
    protected Criteria addAliases(Criteria criteria) {
    	// Paths that share a parent name it once; each alias is created only once.
    	Set<String> created = new HashSet<String>();
    	for (String propertyPath : usedPathAliases.keySet()) {
			PropertyPath path = usedPathAliases.get(propertyPath);
			if (created.add(path.getPath()))
				criteria.createAlias(path.getPath(), path.getAlias(), Criteria.LEFT_JOIN);
			// add all aliases in the path
			while(path.getParentPropertyPath() != null) {
				path = path.getParentPropertyPath();
				if (created.add(path.getPath()))
					criteria.createAlias(path.getPath(), path.getAlias(), Criteria.LEFT_JOIN);
			}
		}
    	return criteria;
    }
    
    
    /**
     * Allows PATH.TO.BEAN as a beanPropertyName to express path to the inner bean field;
     * fields with 'useJoin: false' get no join fetch here.
     * @param criteria
     * @return Criteria
     */
    private Criteria addJoins(Criteria criteria) {
        int beanNameCounter = 1;
        List<String> fromBeans = new ArrayList<String>();
        for (Object fieldObject : getFields()) {
            DSField field = (DSField) fieldObject;
            String beanPropertyName = field.getBeanPropertyName();
            if (beanPropertyName.indexOf('.') > 0
            		&& (field.get("useJoin") == null || field.getBoolean("useJoin")) // default behavior is same like for 'useJoin: true'
            		) {
            	String fromBeanFull = "";
            	// Each distinct path prefix gets FetchMode.JOIN once: a.b.c adds fetch joins for a
            	// and a.b.
            	while (beanPropertyName.indexOf('.') > 0) {
            		String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
            		if(!"".equals(fromBeanFull)) {
            			fromBeanFull += ".";
            		}
            		fromBeanFull += pathPart;
            		if(!fromBeans.contains(fromBeanFull)) {
            			pathPart += beanNameCounter++;
            			fromBeans.add(fromBeanFull);
            			criteria.setFetchMode(fromBeanFull, FetchMode.JOIN);
            		}
            		beanPropertyName = beanPropertyName.substring(beanPropertyName.indexOf('.') + 1);
            	}
            }
        }
        return criteria;
    }

    /**
     * Builds the Criteria for a fetch: criteria become Criterion objects first, then a Criteria on
     * entityName gets fetch joins, left-join aliases and the restrictions. For paged requests it
     * runs a row count, may move startRow back, then rebuilds the Criteria without the projection
     * and applies the window. Side effects: totalRows is set, and the request's batch size and
     * startRow may change.
     */
    private Criteria buildCriteria(DSRequest req, Session session) throws Exception {
        List criterions = new ArrayList();
        Map rCriteria = req.getCriteria();
        if (rCriteria != null) {
            if (isAdvancedCriteria(rCriteria)) {
            	strictSQLFiltering = false;
            	Object strictMode = rCriteria.get("strictSQLFiltering");
				if(strictMode == null) {
					strictMode = getProperty("strictSQLFiltering");
				}
				// Strict mode turns on only for Boolean TRUE or the exact string "true"; anything
				// else, "TRUE" included, leaves it off. The HQL path reads the same setting
				// through DataTools.castValue instead.
				if(strictMode != null && ( 
						(strictMode instanceof Boolean && strictMode.equals(Boolean.TRUE)) ||
						(strictMode instanceof String && strictMode.equals("true")) 
						) 
				) {
					strictSQLFiltering = true;
				}
            	// The advanced tree is translated by parseAdvancedCriteria(Map, DSRequest), the
            	// Criteria twin of the HQL translator with the same name.
            	Criterion advancedCriterion = parseAdvancedCriteria(rCriteria, req);
            	if(advancedCriterion != null) {
            		criterions.add(advancedCriterion);
            	}
            } else {
                // Simple criteria: each key becomes one Criterion; undeclared fields are skipped.
                // The substring and startsWith styles affect only text, string and numeric field
                // types; everything else uses equality.
                boolean isFilter = "substring".equals(req.getTextMatchStyle());
                boolean startsWith = "startsWith".equals(req.getTextMatchStyle());
                for (Iterator i = rCriteria.keySet().iterator(); i.hasNext(); ) {
                    String fieldName = (String) i.next();
                    Object value = castValue(rCriteria.get(fieldName), fieldName, req);
                    Criterion restriction = null;
                    DSField field = getField(fieldName);
                    if (field == null) {
                    	log.info("ignoring criteria for undeclared field '" + fieldName + "'");
                        continue;
                    }
                    String fieldType = field.getType();
                    // null gives is null, a List gives an OR of equalities, text with a match
                    // style gives LIKE ANYWHERE or START, numbers with a style get an SQL LIKE on
                    // the column's text.
                    if (value == null) {
                        restriction = Restrictions.isNull(getFieldHQLName(field));
                    } else if (value instanceof List) {
                        restriction = Restrictions.disjunction();
                        for (Iterator j = ((List) value).iterator(); j.hasNext(); ) {
                            ((Disjunction) restriction).add(Restrictions.eq(getFieldHQLName(field), j.next()));
                        }
                    } else if (isFilter && ("text".equals(fieldType) || "string".equals(fieldType))) {
                        restriction = Restrictions.like(getFieldHQLName(field), value.toString(), MatchMode.ANYWHERE);
                    } else if (startsWith && ("text".equals(fieldType) || "string".equals(fieldType))) {
                        restriction = Restrictions.like(getFieldHQLName(field), value.toString(), MatchMode.START);
                    } else if ((isFilter || startsWith) && ("integer".equals(fieldType) || "float".equals(fieldType) || "number".equals(fieldType) || "sequence".equals(fieldType))) {
                    	// Hibernate replaces {alias} with the root table alias; the column name
                    	// used is the beanPropertyName, so property and column names must match.
                    	// Example: substring with 12 binds "%12%", startsWith binds "12%".
                    	String sql = "{alias}." + field.getBeanPropertyName() + " LIKE ?";
                    	String pattern = value.toString() + "%";
                    	if(isFilter)
                    		pattern = "%" + pattern;
                    	restriction = Restrictions.sqlRestriction(sql, pattern, Hibernate.STRING);
                    } else {
                        restriction = Restrictions.eq(getFieldHQLName(field), value);
                    }
                    criterions.add(restriction);
                }
            }
        }
        // Joins and aliases are added before the restrictions, which may refer to _ALIAS_ names.
        Criteria criteria = session.createCriteria(entityName);
        addJoins(criteria);
        addAliases(criteria);

        addAllCriterions(criteria, criterions);

        // look for paging row requests
        totalRows = -1;
        // Paged requests run a count first, possibly move the window back, and then rebuild the
        // Criteria for the data.
        if (req.isPaged()) {
        	// If the requested range of rows is larger than the batch size,
            // enlarge the batch size to cover the whole requested range.
            if(req.getEndRow() != -1 && (req.getEndRow() - req.getStartRow()) > req.getBatchSize()) { 
                req.setBatchSize(req.getEndRow() - req.getStartRow());
        	}
            // First calculate the total number of rows in the dataset
			criteria.setProjection(Projections.rowCount()); 
            // The count may come back as Integer or Long; both are handled and anything else
            // counts as 0.
            Object rowCount = criteria.uniqueResult();
            if (rowCount instanceof Integer) {
            	totalRows = (Integer) rowCount;
            } else if (rowCount instanceof Long) {
                totalRows = ((Long) rowCount).intValue();
            } else {
            	totalRows = 0;
            }
            // Then shift our window to try to reach the end of the dataset, but
            // only if there is currently not enough data to satisfy the end of
            // the original requested window of data.
            if (req.getStartRow() > totalRows || (totalRows - req.getStartRow()) < req.getBatchSize()){
            	// Adjust startRow down to a lower value so that the returned window is
            	// sized exactly according to req.getBatchSize(). This value is never
            	// allowed to fall below 0.
            	long newStartRow = Math.max(totalRows - req.getBatchSize(), 0); 
            	// Example: 95 rows, startRow 90, batch 20 moves startRow to 75 so a full 20 rows
            	// return; 10 rows, startRow 0, batch 75 keeps startRow at max(10-75, 0) = 0. The
            	// request itself is changed, so processRequest reports the moved start.
            	req.setStartRow(newStartRow);
            }
            
            // Re-create the Criteria object to remove the row count projection, so that
            // you are now searching for the records which fall exactly into the new window.
            criteria = session.createCriteria(entityName);
            addJoins(criteria);
            addAliases(criteria);
            addAllCriterions(criteria, criterions);

            // Now set the Maximum number of records to return, and the row index
            // of first record found to return.
            criteria.setMaxResults((int) req.getBatchSize());
            // The window is applied last, after the possible start-row shift.
            criteria.setFirstResult((int) req.getStartRow());
        }

        return criteria;
    }
    
    private Criterion parseAdvancedCriteria(Map rCrit, DSRequest dsRequest) throws Exception {
    	return parseCriteriaRecursively(rCrit, dsRequest);    	
    }
    
    /**
     * Children are translated first and null results dropped, then this node's operator decides.
     * Example: {operator: "and", criteria: [A, B]} gives conjunction(A', B'); a child whose field
     * is flagged customSQL true returns null and so disappears from its parent.
     */
    private Criterion parseCriteriaRecursively(Map rCrit, DSRequest dsRequest) throws Exception {
    	Criterion criterion = null;
    	ArrayList subCriterions = new ArrayList();
    	Object subCriteria = rCrit.get("criteria");
    	Iterator i;
    	
    	// if there's subcriteria, recursively call this method until we get them all
    	if(subCriteria != null) {
    		// A non-list criteria value is treated as an empty list, with a warning.
    		if(!(subCriteria instanceof List)) {
    			log.warn("Found a subcriteria that was not a List - using empty ArrayList");
    			subCriteria = new ArrayList();
    		}    			
    		i = ((List)subCriteria).iterator();
    		while(i.hasNext()) {
    			Object map = i.next();
    			if(!(map instanceof Map)) {
    				log.error("Found a subcriterion that was not a Map");
    				continue;
    			}
    			criterion = parseCriteriaRecursively((Map)map, dsRequest);
    			if(criterion != null)
    				subCriterions.add(criterion);
    		}
    	}
    	
    	// if this index has a customSQL flag, then return null
    	DSField field = getField((String)rCrit.get("fieldName"));
    	// Junction nodes have no fieldName; getField(null) returns null, so they pass this check.
    	if(field != null && field.get("customSQL") != null) {
    		boolean customSQL = field.get("customSQL").toString().toLowerCase().equals("true");
    		if(customSQL) {
    			return null;
    		}
    	}
    	
    	String operator = (String)rCrit.get("operator");
    	if(operator == null) {
    		log.error("Found a null operator");
    	} else if(operator.equals("and") || operator.equals("or") || operator.equals("not")) { 
    		// one of the boolean operators...
    		if(operator.equals("and")) {
    			// and builds a conjunction, or and not a disjunction; not then wraps it, so not[A,
    			// B] means not(A or B).
    			criterion = Restrictions.conjunction();
    		} else {
    			criterion = Restrictions.disjunction(); 
    		}
    		for(int j=0; j < subCriterions.size(); j++) {
    			((Junction)criterion).add((Criterion)subCriterions.get(j));
    		}
    		if(operator.equals("not")) { // wrap final resulting criterion as a NOT.
    			criterion = Restrictions.not(criterion);
    		}
    	} else if(
    		operator.equals("contains") ||
    		operator.equals("iContains") ||
    		operator.equals("startsWith") ||
    		operator.equals("iStartsWith") ||
    		operator.equals("endsWith") ||
    		operator.equals("iEndsWith") ||
    		operator.equals("iEquals")
    	) { // just do without negation
    		// The string operators split into a positive group and a negated group; the negated
    		// ones reuse the same matching and get wrapped in not.
    		criterion = stringComparison(operator, rCrit, false); 
    	} else if(
    		operator.equals("notContains") ||
    		operator.equals("iNotContains") ||
    		operator.equals("notStartsWith") ||
    		operator.equals("iNotStartsWith") ||
    		operator.equals("notEndsWith") ||
    		operator.equals("iNotEndsWith") ||
    		operator.equals("iNotEqual")
    	) { // do with negation
    		criterion = stringComparison(operator, rCrit, true);
    	} else if(
    		operator.equals("equals") ||
    		operator.equals("notEqual") ||
    		operator.equals("greaterThan") ||
    		operator.equals("greaterOrEqual") ||
    		operator.equals("lessThan") ||
    		operator.equals("lessOrEqual") ||
    		operator.equals("between") ||
    		operator.equals("betweenInclusive") ||
    		operator.equals("iBetween") ||
    		operator.equals("iBetweenInclusive")
    	) { // just do without negation
    		criterion = valueComparison(operator, rCrit, dsRequest);
    	} else if(
    		operator.equals("isNull") ||
    		operator.equals("notNull")
    	) { // just do, without negation
    		criterion = nullComparison(operator, rCrit);
    	} else if(
    		operator.equals("inSet") ||
			operator.equals("notInSet")
		){
    		// notInSet is inSet with negation.
    		criterion = setComparison(operator, rCrit, operator.equals("notInSet"), dsRequest); //look for negation
    		
    	} else if(
    		operator.equals("equalsField") ||
    		operator.equals("notEqualField")
    	) { // look for negation
    		criterion = fieldComparison(operator, rCrit, operator.equals("notEqualField"));
    	} else if(
    		operator.equals("regexp") || 
    		operator.equals("iregexp")
    	) {
    		// regexp and iregexp leave the criterion null, so they do not filter.
    		log.info("'regexp' and 'iregexp' conditions are ignored on the server");
    	} else {
    		// unknown operator
    		log.warn("Found unknown operator " + operator);
    	}
    	
    	return criterion;
    }

    // string filters: contains, startsWith, endsWith, their insensitive versions, and their negations
    private Criterion stringComparison(String operator, Map rCrit, boolean negate) throws Exception {
    	Criterion hbCriterion = null; 
    	// An unknown or missing field returns null, which drops the criterion.
    	String fieldName = (String)rCrit.get("fieldName");
    	
    	if(fieldName == null) {
    		log.error("Found a null fieldName");
    		return null;
    	}
    	
    	DSField thisField = getField(fieldName);

    	if (thisField == null) {
    		log.error("Field " + fieldName + " is unknown!");
    		return null;
    	}
		
    	// do a regular string match if the field is text or unknown,
    	// otherwise fall through to a LIKE on numeric types.
		String columnType = getSimpleBaseType(thisField.getType());
		// Field types are reduced by getSimpleBaseType; an unknown type is treated as text. A null
		// value becomes "", so contains with no value matches any non-null column.
		if(columnType == null) columnType = "text";
		
		Object objVal = rCrit.get("value");
		if(objVal == null)
			objVal = "";
		String value = objVal.toString();
    	
    	if("text".equals(columnType)) // strings

    	{
    		MatchMode matchMode;

			// The operator name picks the MatchMode by substring, so contains, iContains,
			// notContains and iNotContains all map to ANYWHERE; iEquals and iNotEqual fall through
			// to EXACT.
			if(operator.indexOf("ontains") != -1)
				matchMode = MatchMode.ANYWHERE;
			else if(operator.indexOf("artsWith") != -1)
				matchMode = MatchMode.START;
			else if(operator.indexOf("ndsWith") != -1)
				matchMode = MatchMode.END;
			else // we might get asked to do an exact match.
				matchMode = MatchMode.EXACT;

			// Names starting with "i" use ilike. Case-sensitive operators on a MySQL dialect use
			// an SQL "like binary" on the column with the wildcards added by hand; other dialects
			// use plain like.
			if (operator.startsWith("i")) {
				hbCriterion = Restrictions.ilike(getFieldHQLName(thisField), value, matchMode);
    		} else {
                Dialect currentDialect = ((SessionFactoryImplementor)getSessionFactory()).getDialect();  
                if (currentDialect instanceof MySQLDialect) { // force a case sensitive match on MySQL
                	String sql = "{alias}." + thisField.getBeanPropertyName() + " like binary ?";
                    String compare = value;
                    // Example: contains with "ab" gives "%ab%", endsWith "%ab", startsWith "ab%".
                    if(matchMode == MatchMode.ANYWHERE || matchMode == MatchMode.END) {
                    	compare = "%" + compare;
                    }
                    if(matchMode == MatchMode.ANYWHERE || matchMode == MatchMode.START) {
                    	compare = compare + "%";
                    }
                    hbCriterion = Restrictions.sqlRestriction(sql, compare, Hibernate.STRING);
                } else {
                	hbCriterion = Restrictions.like(getFieldHQLName(thisField), value, matchMode);
                }
            }
    	} else if("integer".equals(columnType) || "float".equals(columnType) || "number".equals(columnType) || "sequence".equals(columnType)) { // non-string
    		// numeric types are matched with an SQL LIKE; wildcards are added according to the operator
        	String sql = "{alias}." + thisField.getBeanPropertyName() + " LIKE ?";
        	// Numbers: the same wildcards around the value's text, matched with SQL LIKE against
        	// the column. Example: contains with 12 gives "%12%", endsWith "%12".
        	String pattern = value;
        	if(operator.indexOf("ontains") != -1 || operator.indexOf("ndsWith") != -1)
        		pattern = "%" + pattern;
            if(operator.indexOf("ontains") != -1 || operator.indexOf("artsWith") != -1)
            	pattern += "%";
        	// The null exclusion and negation further down apply as for text. Example: "contains"
        	// with 12 gives "%12%", "endsWith" gives "%12".
        	hbCriterion = Restrictions.sqlRestriction(sql, pattern, Hibernate.STRING);
    	} else {
    		// Other types: positive operators match nothing through "1 = 2"; negated ones return
    		// null, so they do not filter.
    		if(negate)
    			return null;
    		else // give back a criterion that matches nothing
    			return Restrictions.sqlRestriction("1 = 2");
    	}

        // Unless in strictSQLFiltering mode, exclude NULL values
        if(!strictSQLFiltering) {
        	// The not-null guard sits inside the negation, so non-strict notContains becomes
        	// NOT(like AND not null) and lets null columns through.
        	hbCriterion = Restrictions.and(hbCriterion, Restrictions.isNotNull(getFieldHQLName(thisField)));
        }
        
		if(negate) {
			hbCriterion = Restrictions.not(hbCriterion);
		}		
    	
    	return hbCriterion;
    }




	/**
	 * Builds a DataSource config by reflection over a class: ID from the simple class name,
	 * serverType hibernate, beanClassName, and fields from Reflection.getBeanFields. When the
	 * class cannot be loaded it returns a message String instead of a Map, which init tests for.
	 */
	static Object getDataSourceConfigFromJavaClass(String className, String ID, boolean isAutoDeriveDS, Map deriverConfig) throws Exception {
		Class loadedClass = null;
		try {
			loadedClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			return "Class not found: " + className;
		}
		if (loadedClass == null) {
			Package pkg = Package.getPackage(className);
			if (pkg == null)
				return "Package not found for Class: " + className;
			else
				return "Class not found: " + className;
		}

		Map config = new HashMap();
		config.put("ID", className.substring(className.lastIndexOf('.') + 1));
		config.put("dataSourceVersion", String.valueOf(1));
		config.put("serverType", "hibernate");
		config.put("beanClassName", className);
		config.put("__autoConstruct", "DataSource");
		// With isAutoDeriveDS the config gets the _inheritsFrom marker, which init later turns
		// into an _inheritsFrom suffix on the DataSource name.
		if (isAutoDeriveDS) {
			config.put("_inheritsFrom", "true");
			ID = ID + "_inheritsFrom";
		}

		Config iscConfig = Config.getGlobal();
		if (iscConfig != null) {
			// generatedBy records the global config's iscVersion and iscPackageDate strings.
			String version = iscConfig.getString("iscVersion") + " " + iscConfig.getString("iscPackageDate");
			config.put("generatedBy", version);
		}

		List fields = Reflection.getBeanFields(className);
		config.put("fields", fields);

		return config;
	}

	/**
	 * A helper method to create a HibernateDataSource programmatically based on
	 * the definition of a SQL table.  You can then call methods on the
	 * HibernateDataSource, such as {@link DataSource#fetchData} or
	 * {@link DataSource#addData}, which will be executed against the database.
	 *
	 * @param tableName the name of the table in the SQL database
	 * @param schema the name of the schema in the SQL database to which this
	 * dataSource will map
	 * @throws Exception on failure
	 *
	 * @return a HibernateDataSource created from the definition of the
	 * specified SQL table
	 */
	public static DataSource fromTable(String tableName, String schema) throws Exception {
		// Uses the table name as the ID and caches the result.
		return fromTable(tableName, schema, tableName, true, null);
	}

	/**
	 * Override for fromTable(tableName, schema) which additionally accepts
	 * boolean paramater cacheDS.
	 *
	 * @param tableName same as {@link HibernateDataSource#fromTable(String, String)} 
	 * @param schema same as {@link HibernateDataSource#fromTable(String, String)}
	 * @param cacheDS whether to cache this DataSource object
	 * @throws Exception on failure
	 *
	 * @return a HibernateDataSource created from the definition of the
	 * specified SQL table
	 */
	public static DataSource fromTable(String tableName, String schema, boolean cacheDS) throws Exception {
		return fromTable(tableName, schema, tableName, cacheDS, null);
	}

	/**
	 * Override for fromTable(tableName, schema) which additionally accepts
	 * parameter ID.
	 *
	 * @param tableName same as {@link HibernateDataSource#fromTable(String, String)} 
	 * @param schema same as {@link HibernateDataSource#fromTable(String, String)}
	 * @param ID the ID for the new DataSource
	 * @throws Exception on failure
	 *
	 * @return a HibernateDataSource created from the definition of the
	 * specified SQL table
	 */
	public static DataSource fromTable(String tableName, String schema, String ID) throws Exception {
		return fromTable(tableName, schema, ID, true, null);
	}

	/**
	 * Override for fromTable(tableName, schema) which additionally accepts
	 * parameter ID, boolean parameter cacheDS and a map of overridden fields.
	 *
	 * @param tableName same as {@link HibernateDataSource#fromTable(String, String)} 
	 * @param schema same as {@link HibernateDataSource#fromTable(String, String)}
	 * @param ID the ID for the new DataSource
	 * @param cacheDS same as {@link HibernateDataSource#fromTable(String, String, boolean)}
	 * @param overriddenFields field definitions overriding the derived ones
	 * @throws Exception on failure
	 *
	 * @return a HibernateDataSource created from the definition of the
	 * specified SQL table
	 */
	public static DataSource fromTable(String tableName, String schema, String ID, boolean cacheDS, Map overriddenFields) throws Exception {
		// Borrows the JDBC Connection of a new tracked session for the table lookup and releases
		// it in finally, committing and closing that session, even if derivation throws.
		Connection conn = getConnection();
		try {
			return SQLDataSource.fromTable(conn, tableName, schema, ID, "hibernate", null, null, cacheDS, overriddenFields);
		} finally {
			freeConnection(conn);
		}
	}

	/**
	 * Returns the config for a DataSource loaded by {@link #fromTable}, without
	 * actually creating a DataSource.
	 *
	 * @param tableName same as {@link HibernateDataSource#fromTable(String, String)} 
	 * @param schema same as {@link HibernateDataSource#fromTable(String, String)}
	 * @throws Exception on failure
	 *
	 * @return a Map of the DataSource configuration
	 */
	public static Map getConfigFromTable(String tableName, String schema) throws Exception {
		Connection conn = getConnection();
		try {
			return SQLDataSource.getConfigFromTable(conn, tableName, schema, tableName, "hibernate", null, null, null);
		} finally {
			freeConnection(conn);
		}
	}

	/**
	 * A helper method to create a HibernateDataSource based on the Hibernate
	 * mapping of an entity.
	 *
	 * @param className the entity name of the mapped class
	 * @throws Exception on failure
	 *
	 * @return a DataSource for the mapped class, or null if no mapping exists
	 */
	public static DataSource fromMappedClass(String className) throws Exception {
		return fromMappedClass(className, null, false, null);
	}

	public static DataSource fromMappedClass(String entityName, String ID) throws Exception {
		return fromMappedClass(entityName, ID, false, null);
	}

	public static DataSource fromMappedClass(String entityName, String ID, boolean isAutoDeriveDS) throws Exception {
		return fromMappedClass(entityName, ID, isAutoDeriveDS, null);
	}

	/**
	 * Returns null when Hibernate has no mapping; otherwise builds the DataSource and caches it
	 * under its final ID, suffixed in auto-derive mode. Example: entity com.x.Item with ID null
	 * and isAutoDeriveDS true is cached as Item_inheritsFrom.
	 */
	public static DataSource fromMappedClass(String entityName, String ID, boolean isAutoDeriveDS, Map deriverConfig) throws Exception {
		Map config = getConfigFromMappedClass(entityName, ID);
		if (config == null)
			return null;
		ID = (String) config.get("ID");

		config.put("__autoConstruct", "DataSource");
		if (isAutoDeriveDS) {
			config.put("_inheritsFrom", "true");
			ID = ID + "_inheritsFrom";
		}

		DataSource ds = DataSource.fromConfig(config, null);

		DataStructCache.addCachedObjectWithNoConfigFile(ID, ds);
		return ds;
	}

	/**
	 * Reads the mapping from the static config (the Spring one when present) and describes it as a
	 * DataSource config with fields taken by reflection from the mapped class. Returns null when
	 * the entity is not mapped; ID defaults to the simple entity name.
	 */
	public static Map getConfigFromMappedClass(String entityName, String ID) throws Exception {
		initStaticConfigAndSessionFactory();
		PersistentClass pc = getStaticHibernateConfig().getClassMapping(entityName);
		if (pc == null)
			return null;
		if (ID == null)
			ID = entityName.substring(entityName.lastIndexOf('.') + 1);
		Map config = new HashMap();
		config.put("ID", ID);
		config.put("entityName", entityName);
		config.put("dataSourceVersion", String.valueOf(1));
		config.put("serverType", "hibernate");
		config.put("beanClassName", pc.getClassName());
		config.put("xmlFromConfig", "true");

		Config iscConfig = Config.getGlobal();
		if (iscConfig != null) {
			String version = iscConfig.getString("iscVersion") + " " + iscConfig.getString("iscPackageDate");
			config.put("generatedBy", version);
		}

		List fields = Reflection.getBeanFields(pc.getClassName());

		// Only the first primary key column is marked, on the field named as the identifier
		// property (as the column, when there is no such property).
		PrimaryKey pk = pc.getTable().getPrimaryKey();
		Dialect dialect = ((SessionFactoryImpl) HibernateDataSource.getStaticSessionFactory()).getDialect();
		// A generated key (any generator but "assigned") makes the matching field type "sequence".
		boolean pkIsSequence = !"assigned".equals(((SimpleValue) pc.getIdentifier()).getIdentifierGeneratorStrategy());
		String pkColumn = null;
		// Only the first key column is used; any further ones appear only in the warning.
		Iterator it = pk.getColumnIterator();
		if (it.hasNext()) {
			pkColumn = ((Column) it.next()).getName();
			if (it.hasNext()) {
				String warn = "Mapped class with entity name '"
					+ entityName + "' specifies a "
					+ "multi-part primary key, which is not supported; marking just the "
					+ "first column as primaryKey.  The multi-part key is as follows: ";
				warn = warn + "'" + pkColumn + "'";
				while (it.hasNext()) {
					warn = warn + ", '" + ((Column) it.next()).getName() + "'";
				}
				log.warn(warn);
			}
		}

		if (pkColumn != null) {
			// The identifier property name is preferred, the column name used when the mapping has
			// no identifier property; the first field with that name is marked, and becomes type
			// sequence when the key is generated.
			String pkProperty = pc.getIdentifierProperty() == null ? pkColumn : pc.getIdentifierProperty().getName();
			for (Iterator i = fields.iterator(); i.hasNext();) {
				Map field = (Map) i.next();
				if (pkProperty.equals(field.get("name"))) {
					field.put("primaryKey", Boolean.TRUE);
					if (pkIsSequence)
						field.put("type", "sequence");
					break;
				}
			}
		}
		config.put("fields", fields);
		return config;
	}

	/**
	 * Opens a new Hibernate session and returns its SQL Connection.
	 * <p>
	 * Connections returned by this method should be released by
	 * passing the Connection to freeConnection().
	 */
	public static synchronized Connection getConnection() throws Exception {
		initStaticConfigAndSessionFactory();
		Session newSession = getStaticSessionFactory().openSession();
		// A Connection already held by a tracked session is refused, so each tracked session maps
		// to its own Connection, which freeConnection relies on when it searches by identity.
		if (isHibernateConnection(newSession.connection()))
			throw new Exception("New session's connection is already in use");

		openSessions.add(newSession);
		log.debug("Opened new session \"" + newSession.hashCode() + "\"");
		return newSession.connection();
	}

	/**
	 * Finds the owning session by Connection identity, removes it from tracking, commits, and
	 * closes the session in finally even if commit throws. A Connection not obtained from
	 * getConnection is ignored.
	 */
	public static synchronized void freeConnection(Connection conn) throws Exception {
		for (Iterator i = openSessions.iterator(); i.hasNext();) {
			Session session = (Session) i.next();
			if (session.connection() == conn) {
				log.debug("Closed session \"" + session.hashCode() + "\"");
				i.remove();
				try {
					session.connection().commit();
				} finally {
					session.close();
				}
				return;
			}
		}
	}

	/**
	 * Criteria-API twin of the HQL comparison operators. Dates compared against a text field match
	 * nothing, or for notEqual apply no filter. In map mode a value, start or end that castValue
	 * did not turn into Long, Double or Date for an integer, float or date field counts as a
	 * mismatch.
	 */
	private Criterion valueComparison(String operator, Map rCrit, DSRequest dsRequest) throws Exception {
		Criterion restriction = null;
		String fieldName = (String) rCrit.get("fieldName");

		if (fieldName == null) {
			log.error("Found a null fieldName");
			return null;
		}

		DSField thisField = getField(fieldName);
		if (thisField == null) {
			log.error("Field " + fieldName + " is unknown!");
			return null;
		}

		Object value = rCrit.get("value");
		Object start = rCrit.get("start");
		Object end = rCrit.get("end");

		String columnType = getSimpleBaseType(thisField.getType());
		if (columnType == null)
			columnType = "text";

		// Checked before casting, because castValue turns a non-string value for a text field into
		// its toString.
		if ("text".equals(columnType) && (value instanceof Date || start instanceof Date || end instanceof Date)) {
			if (operator.equals("notEqual"))
				return null;
			else
				return Restrictions.sqlRestriction("1 = 2");
		}

		// All three operands are cast, whichever of them the operator reads.
		value = castValue(value, fieldName, dsRequest);
		start = castValue(start, fieldName, dsRequest);
		end = castValue(end, fieldName, dsRequest);

		// values that could not be cast to the column's type can never match
		if (beanClass == null &&
		    (("integer".equals(columnType) && value != null && (!(value instanceof Long))) ||
		     ("float".equals(columnType)  && value != null && (!(value instanceof Double))) ||
		     ("date".equals(columnType)  && value != null && (!(value instanceof Date))) ||
		     ("integer".equals(columnType) && start != null && (!(start instanceof Long))) ||
		     ("float".equals(columnType)  && start != null && (!(start instanceof Double))) ||
		     ("date".equals(columnType)  && start != null && (!(start instanceof Date))) ||
		     ("integer".equals(columnType) && end != null && (!(end instanceof Long))) ||
		     ("float".equals(columnType)  && end != null && (!(end instanceof Double))) ||
		     ("date".equals(columnType)  && end != null && (!(end instanceof Date)))))
		{
			// Mismatch outcomes: notEqual applies no filter (strict: x = x, keeping non-null
			// rows); lessThan and lessOrEqual keep null columns when non-strict; every other
			// operator matches nothing.
			if (operator.equals("notEqual")) {
				if (strictSQLFiltering)
					return Restrictions.eqProperty(getFieldHQLName(thisField), getFieldHQLName(thisField));
				else
					return null;
			} else if (operator.equals("lessThan") || operator.equals("lessOrEqual")) {
				if (strictSQLFiltering)
					return Restrictions.and(
										Restrictions.neProperty(getFieldHQLName(thisField), getFieldHQLName(thisField)),
										Restrictions.isNull(getFieldHQLName(thisField)));
				else
					return Restrictions.isNull(getFieldHQLName(thisField));
			} else {
				if (strictSQLFiltering)
					return Restrictions.and(
										Restrictions.neProperty(getFieldHQLName(thisField), getFieldHQLName(thisField)),
										Restrictions.isNull(getFieldHQLName(thisField)));
				else
					return Restrictions.sqlRestriction("1 = 2");
			}
		}

		// Non-strict equals with a value adds is not null; a null value means is null.
		if (operator.equals("equals")) {
			if (strictSQLFiltering)
				restriction = Restrictions.eq(getFieldHQLName(thisField), value);
			else if (value != null)
				restriction = Restrictions.and(
								Restrictions.eq(getFieldHQLName(thisField), value),
								Restrictions.isNotNull(getFieldHQLName(thisField)));
			else
				restriction = Restrictions.isNull(getFieldHQLName(thisField));
		} else if (operator.equals("notEqual")) {
			if (strictSQLFiltering)
				restriction = Restrictions.ne(getFieldHQLName(thisField), value);
			else if (value != null)
				restriction = Restrictions.or(
								Restrictions.ne(getFieldHQLName(thisField), value),
								Restrictions.isNull(getFieldHQLName(thisField)));
			else
				restriction = Restrictions.isNotNull(getFieldHQLName(thisField));
		} else if (operator.equals("greaterThan")) {
			// For greaterThan through lessOrEqual, a null value in non-strict mode leaves
			// restriction null, so no filter applies.
			if (strictSQLFiltering)
				restriction = Restrictions.gt(getFieldHQLName(thisField), value);
			else if (value != null)
				restriction = Restrictions.and(
								Restrictions.gt(getFieldHQLName(thisField), value),
								Restrictions.isNotNull(getFieldHQLName(thisField)));
		} else if (operator.equals("greaterOrEqual")) {
			if (strictSQLFiltering)
				restriction = Restrictions.ge(getFieldHQLName(thisField), value);
			else if (value != null)
				restriction = Restrictions.and(
								Restrictions.ge(getFieldHQLName(thisField), value),
								Restrictions.isNotNull(getFieldHQLName(thisField)));
		} else if (operator.equals("lessThan")) {
			// The less-than forms include null columns when non-strict, as in the HQL builder.
			if (strictSQLFiltering)
				restriction = Restrictions.lt(getFieldHQLName(thisField), value);
			else if (value != null)
				restriction = Restrictions.or(
								Restrictions.lt(getFieldHQLName(thisField), value),
								Restrictions.isNull(getFieldHQLName(thisField)));
		} else if (operator.equals("lessOrEqual")) {
			if (strictSQLFiltering)
				restriction = Restrictions.le(getFieldHQLName(thisField), value);
			else if (value != null)
				restriction = Restrictions.or(
								Restrictions.le(getFieldHQLName(thisField), value),
								Restrictions.isNull(getFieldHQLName(thisField)));
		} else if (operator.equals("between")) {
			// between is exclusive, betweenInclusive inclusive. Non-strict: only an end gives lt
			// or le, or null; only a start gives gt or ge; both give the range plus not null;
			// neither applies no filter.
			if (strictSQLFiltering)
				restriction = Restrictions.and(
								Restrictions.gt(getFieldHQLName(thisField), start),
								Restrictions.lt(getFieldHQLName(thisField), end));
			else if (start == null && end != null)
				restriction = Restrictions.or(
								Restrictions.lt(getFieldHQLName(thisField), end),
								Restrictions.isNull(getFieldHQLName(thisField)));
			else if (start != null && end == null)
				restriction = Restrictions.gt(getFieldHQLName(thisField), start);
			else if (start != null && end != null)
				restriction = (Restrictions.conjunction().add(Restrictions.gt(getFieldHQLName(thisField), start)).add(Restrictions.lt(getFieldHQLName(thisField), end)).add(Restrictions.isNotNull(getFieldHQLName(thisField))));
		} else if (operator.equals("betweenInclusive")) {
			if (strictSQLFiltering)
				restriction = Restrictions.between(getFieldHQLName(thisField), start, end);
			else if (start == null && end != null)
				restriction = Restrictions.or(
								Restrictions.le(getFieldHQLName(thisField), end),
								Restrictions.isNull(getFieldHQLName(thisField)));
			else if (start != null && end == null)
				restriction = Restrictions.ge(getFieldHQLName(thisField), start);
			else if (start != null && end != null)
				restriction = Restrictions.and(
								Restrictions.between(getFieldHQLName(thisField), start, end),
								Restrictions.isNotNull(getFieldHQLName(thisField)));
		} else if (operator.equals("iBetween")) {
			// iBetween on a non-text field reruns as plain between; on text, ignoreCase is applied
			// only to a bound that is set.
			if (!"text".equals(columnType))
				return valueComparison("between", rCrit, dsRequest);

			SimpleExpression gt = Restrictions.gt(getFieldHQLName(thisField), start);
			if (start != null)
				gt = gt.ignoreCase();
			SimpleExpression lt = Restrictions.lt(getFieldHQLName(thisField), end);
			if (end != null)
				lt = lt.ignoreCase();
			if (strictSQLFiltering)
				restriction = Restrictions.and(gt, lt);
			else if (start == null && end != null)
				restriction = Restrictions.or(
								lt,
								Restrictions.isNull(getFieldHQLName(thisField)));
			else if (start != null && end == null)
				restriction = gt;
			else if (start != null && end != null)
				restriction = (Restrictions.conjunction().add(gt).add(lt).add(Restrictions.isNotNull(getFieldHQLName(thisField))));
		} else if (operator.equals("iBetweenInclusive")) {
			if (!"text".equals(columnType))
				return valueComparison("betweenInclusive", rCrit, dsRequest);

			SimpleExpression ge = Restrictions.ge(getFieldHQLName(thisField), start);
			if (start != null)
				ge = ge.ignoreCase();
			SimpleExpression le = Restrictions.le(getFieldHQLName(thisField), end);
			if (end != null)
				le = le.ignoreCase();
			if (strictSQLFiltering)
				restriction = Restrictions.and(ge, le);
			else if (start == null && end != null)
				restriction = Restrictions.or(
								le,
								Restrictions.isNull(getFieldHQLName(thisField)));
			else if (start != null && end == null)
				restriction = ge;
			else if (start != null && end != null)
				restriction = (Restrictions.conjunction().add(ge).add(le).add(Restrictions.isNotNull(getFieldHQLName(thisField))));
		}

		return restriction;
	}

	private Criterion nullComparison(String operator, Map rCrit) {
		Criterion hbCriterion = null;

		String fieldName = (String) rCrit.get("fieldName");
		if (fieldName == null) {
			log.error("Found a null fieldName");
			return null;
		}

		DSField thisField = getField(fieldName);
		if (thisField == null) {
			log.error("Field " + fieldName + " is unknown!");
			return null;
		}

		// isNull and notNull map directly to the Hibernate restrictions; any other operator yields
		// null.
		if (operator.equals("isNull")) {
			hbCriterion = Restrictions.isNull(getFieldHQLName(thisField));
		} else if (operator.equals("notNull")) {
			hbCriterion = Restrictions.isNotNull(getFieldHQLName(thisField));
		}

		return hbCriterion;
	}

	private Criterion setComparison(String operator, Map rCrit, boolean negate, DSRequest dsRequest) {
		Criterion hbCriterion = null;

		String fieldName = (String) rCrit.get("fieldName");
		if (fieldName == null) {
			log.error("Found a null fieldName");
			return null;
		}

		DSField thisField = getField(fieldName);
		if (thisField == null) {
			log.error("Field " + fieldName + " is unknown!");
			return null;
		}

		Object value = rCrit.get("value");
		// value is normalized to a list: null becomes empty, a scalar becomes a one-element list.
		// A list coming from rCrit is modified in place.
		if (value == null)
			value = new ArrayList();
		if (!(value instanceof List)) {
			Object val = value;
			value = new ArrayList();
			((List) value).add(val);
		}

		// Checked before casting, so a null the caller sent survives as one trailing null after
		// all nulls, including failed casts, are removed.
		boolean containsNull = ((List) value).contains(null);

		int size = ((List) value).size();
		for (int i = 0; i < size; i++) {
			Object work = ((List) value).get(i);
			work = castValue(work, fieldName, dsRequest);
			// In map mode a member that did not become Long, Double or Date for an integer, float
			// or date field is replaced by null and so removed below.
			if (beanClass == null && ((("integer".equals(thisField.getType()) && work != null && (!(work instanceof Long)))) || (("float".equals(thisField.getType()) && work != null && (!(work instanceof Double)))) || (("date".equals(thisField.getType()) && work != null && (!(work instanceof Date))))))
				((List) value).set(i, null);
			else
				((List) value).set(i, work);
		}

		while (((List) value).contains(null))
			((List) value).remove(null);
		if (containsNull)
			((List) value).add(null);

		// An empty set gives 2 = 1, matching nothing; otherwise IN plus not null. Negation wraps
		// the whole result, so notInSet with an empty set keeps every row.
		if (((List) value).isEmpty()) {
			hbCriterion = Restrictions.sqlRestriction("2 = 1");
		} else {
			hbCriterion = Restrictions.and(
								Restrictions.in(getFieldHQLName(thisField), ((List) value)),
								Restrictions.isNotNull(getFieldHQLName(thisField)));
		}

		if (negate) {
			hbCriterion = Restrictions.not(hbCriterion);
		}

		return hbCriterion;
	}

	private Criterion fieldComparison(String operator, Map rCrit, boolean negate) {
		Criterion hbCriterion = null;

		String fieldName = (String) rCrit.get("fieldName");

		if (fieldName == null) {
			log.error("Found a null fieldName");
			return null;
		}

		DSField thisField = getField(fieldName);
		if (thisField == null) {
			log.error("Field " + fieldName + " is unknown!");
			return null;
		}

		String otherFieldName = (String) rCrit.get("value");
		if (otherFieldName == null) {
			log.error("Found a null 'other' fieldName in a field comparison");
			return null;
		}

		// The other field is looked up in dsFields directly, so additional output fields cannot
		// serve as the other field.
		DSField otherField = (DSField) dsFields.get(otherFieldName);
		if (otherField == null) {
			log.error("'Other' field " + otherFieldName + " is unknown!");
			return null;
		}

		// If non-matching types, there is no overlap
		if (!thisField.getType().equals(otherField.getType())) {
			// Different declared types: equalsField matches nothing, notEqualField applies no
			// filter.
			return (negate ? null : Restrictions.sqlRestriction("1 = 2"));
		}

		// Two nulls count as equal; one null and one value count as unequal, so the negated form
		// keeps such rows.
		hbCriterion = Restrictions.or(
							Restrictions.and(
								Restrictions.isNull(getFieldHQLName(thisField)),
								Restrictions.isNull(getFieldHQLName(otherField))),
							Restrictions.and(
								Restrictions.eqProperty(getFieldHQLName(thisField), getFieldHQLName(otherField)),
								Restrictions.and(
									Restrictions.isNotNull(getFieldHQLName(thisField)),
									Restrictions.isNotNull(getFieldHQLName(otherField)))));

		if (negate) {
			hbCriterion = Restrictions.not(hbCriterion);
		}

		return hbCriterion;
	}

	/**
	 * Bean mode: DataTools.coerceProperty converts to the bean property's type, and on failure the
	 * value is returned unchanged with a warning. Map mode: strings become Long for integer and
	 * sequence fields and Double for float, unparseable strings stay strings; a non-string,
	 * non-list value for a text field becomes its toString. Example: "42" for an integer field
	 * gives 42L.
	 */
	private Object castValue(Object value, String fieldName, DSRequest dsRequest) {
		DSField thisField = getField(fieldName);

		// in beanClass mode, let DataTools coerce the value to the bean property's type
		if (beanClass != null) {
			try {
				return DataTools.coerceProperty(fieldName, value, beanClass, this, dsRequest);
			} catch (Exception e) {
				log.warn(e);
				return value;
			}
		}

		if (value instanceof String) {
			try {
				if ("integer".equals(thisField.getType()) || "sequence".equals(thisField.getType())) {
					value = new Long((String) value);
				}
				if ("float".equals(thisField.getType())) {
					value = new Double((String) value);
				}
			} catch (Exception e) {
				log.warn("String '" + value + "' was passed as filter criteria for non-" + "String field " + fieldName + ". We could not parse it.");
			}
		}

		// Numbers or dates (not lists) compared against a text field are turned into their toString form.
		if (value != null && (!(value instanceof String)) && !(value instanceof List) && "text".equals(thisField.getType())) {
			value = value.toString();
		}

		return value;
	}


    /**
     * Returns true if the specified JDBC connection belongs to one of the currently open
     * Hibernate sessions.
     */
    public static synchronized boolean isHibernateConnection(Connection conn) throws Exception {
        Iterator i = openSessions.iterator();
        while (i.hasNext()) {
            final Session session = (Session) i.next();
            // Compares by reference, not equals: only the very Connection object a tracked session
            // returns counts.
            if (session.connection() == conn)
                return true;
        }
        return false;
    }

    /**
     * Returns a list of persistent classes from hibernate.cfg.xml (or hibernate.properties) configuration.
     * <p>
     * Returns a list of maps where map contains at least two values: "entityName" and "className". There
     * might be embedded (component) entities when className is null, set excludeNullMappings = true to
     * exclude them from result.
     * <p>
     * Caller can use returned values to create list of available persistent classes for UI or to
     * find hibernate entity name (java class equivalent) for specified database table name.
     * @param excludeNullMappings - set to true to exclude mappings that do not explicitly specify mapped class name (i.e. embedded components)
     * @return List of Map {entityName: '', className: ''}
     * @throws Exception
     */
    public static List getMappedClasses(boolean excludeNullMappings) throws Exception {
        initStaticConfigAndSessionFactory();
        List<Map> classes = new ArrayList<Map>();
        // Reads the static config, so mappings that exist only in a per-DataSource configBean
        // config are not listed.
        Iterator i = getStaticHibernateConfig().getClassMappings();
        while (i.hasNext()) {
            PersistentClass pc = (PersistentClass) i.next();
            if (excludeNullMappings && pc.getClassName() == null)
                continue;
            Map map = new HashMap();
            map.put("entityName", pc.getEntityName());
            map.put("className", pc.getClassName());
            classes.add(map);
        }
        return classes;
    }


    /**
     * Instance-level shortcut for {@link #isHibernateConnection(Connection)}.
     */
    public boolean isStaticHibernateConnection(Connection conn) throws Exception {
        return isHibernateConnection(conn);
    }

    /**
     * Get JDBC connection used by Hibernate
     */
    public Connection getStaticConnection() throws Exception {
        return getConnection();
    }

    /**
     * Closes connection previously received through call to getStaticConnection.
     */
    public void freeStaticConnection(Connection conn) throws Exception {
        freeConnection(conn);
    }

    /**
     * Returns custom hibernate dialects mapped to SmartClient db dialects
     * 
     * Useful if you need native SQL queries as SQL is slightly differs across DBs.
     */
    public synchronized String getHibernateDialectAsSmartClientDbType() throws Exception {
        initConfigAndSessionFactory();
        // Maps the dialect to a db type string through instanceof in the order shown, so a dialect
        // subclass gets its parent's entry; an unlisted dialect gives null, which the filter
        // builders treat as not mysql.
        Dialect dialect = ((SessionFactoryImpl) getSessionFactory()).getDialect();
        String dbType = null;
        if (dialect instanceof Cache71Dialect)
            dbType = "cache";
        else if (dialect instanceof DB2Dialect)
            dbType = "db2";
        else if (dialect instanceof HSQLDialect)
            dbType = "hsqldb";
        else if (dialect instanceof MySQLDialect)
            dbType = "mysql";
        else if (dialect instanceof OracleDialect)
            dbType = "oracle";
        else if (dialect instanceof PostgreSQLDialect)
            dbType = "postgresql";
        else if (dialect instanceof SQLServerDialect)
            dbType = "sqlserver";
        return dbType;
    }

    /** 
     * Call this method from custom <code>transformRequest</code> method to get existing or start new
     * pessimistic hibernate transaction and make sure it would be committed or rolled back at the end of
     * of request processing.
     *
     * <p>For example, calling this method in the beginning of transformRequest method of your hibernate DataSource:
     *
     * <blockquote>
     * <pre>
     * public boolean transformRequest(DSRequest req) {
     *   try {
     *     getOrStartTransaction(req);
     *   } catch (Exception e) ...
     *   ...
     * }
     * </pre>
     * </blockquote>
    */
    public Transaction getOrStartTransaction(DSRequest req) throws Exception {
        // First try to get existing global transaction
        Transaction trx = (Transaction) getTransactionObject(req);
        // If no global transaction found then start an inline hibernate transaction
        if (trx == null) {
            // Registers this instance for completion only when it started the transaction and the
            // request has an RPCManager; with a null request or no RPCManager, the caller has to
            // commit or roll back.
            trx = HibernateTransaction.startTransaction(req == null ? null : req.rpc);
            // We started inline transaction so register it for rollback /commit in case of error
            if (req != null && req.rpc != null)
                req.rpc.registerCallback(this);
        }
        return trx;
    }

    public String getTransactionObjectKey() throws Exception {
        return "_isc_hibernate_transaction_";
    }

    /**
     * Called when the request queue succeeds; commits the transaction attached to that RPCManager.
     */
    public void onSuccess(RPCManager rpc) throws Exception {
        // Commit our new transaction 
        HibernateTransaction.commitTransaction(rpc);
    }

    /**
     * Only a failed transaction rolls back; if the transaction itself did not fail it is committed
     * even though the queue reports failure.
     */
    public void onFailure(RPCManager rpc, boolean transactionFailed) throws Exception {
        // In case of failure rollback or commit current transaction.
        if (transactionFailed)
            HibernateTransaction.rollbackTransaction(rpc);
        else
            HibernateTransaction.commitTransaction(rpc);
    }

    /**
     * Reads the "hibernate.autoJoinTransactions" setting: "true" / "ALL" always join, "false" / "NONE"
     * never join, "FROM_FIRST_CHANGE" and "ANY_CHANGE" join iff the request queue includes updates.
     *
     * @return null if there is no provider-level setting, otherwise whether transactions should be joined
     */
	protected Boolean autoJoinAtProviderLevel(DSRequest req) {
        String autoJoin = config.getString("hibernate.autoJoinTransactions");
        if (autoJoin == null)
            return null;
        // true and false are compared case-insensitively, as are ALL and NONE. FROM_FIRST_CHANGE
        // and ANY_CHANGE must match exactly and both depend on whether the queue holds updates.
        // Other values, or no RPCManager, give null.
        if (autoJoin.toLowerCase().equals("true") || autoJoin.equalsIgnoreCase("ALL"))
            return true;
        if (autoJoin.toLowerCase().equals("false") || autoJoin.equalsIgnoreCase("NONE"))
            return false;
        if (req != null && req.rpc != null) {
            if (autoJoin.equals("FROM_FIRST_CHANGE"))
                return req.rpc.requestQueueIncludesUpdates();
            if (autoJoin.equals("ANY_CHANGE"))
                return req.rpc.requestQueueIncludesUpdates();
        }
        return null;
    }

    /**
     * Start new <code>org.hibernate.Transaction</code>. Should be called preferrably from
     * within your DataSource native or custom operation.
     * <p>
     * Started transaction <b>MUST</b> be either committed or rolledback explicitly.
     * Typical usage would be:
     *
     * <blockquote>
     * <pre>
     * org.hibernate.Transaction trx = null;
     * try {
     *   trx = HibernateDataSource.startTransaction();
     *   ... perform changes
     *   HibernateDataSource.commitTransaction(trx);
     * } catch (Exception e) {
     *   HibernateDataSource.rollbackTransaction(trx);
     * }
     * return response;
     * </pre>
     * </blockquote>
     */
    public static Transaction startTransaction() throws Exception {
        // Not bound to any RPCManager, so nothing commits it automatically.
        return HibernateTransaction.startTransaction(null);
    }

    /**
     * Use this method in case of exception to rollback hibernate transaction and session.
     * @see #startTransaction
     */
    public static void rollbackTransaction(Transaction trx) throws Exception {
        HibernateTransaction.rollbackTransaction(trx, null);
    }

    /**
     * Use this method to commit your transaction.
     * @see #startTransaction
     */
    public static void commitTransaction(Transaction trx) throws Exception {
        HibernateTransaction.commitTransaction(trx, null);
    }

    @Override
    public void freeResources(DSRequest dsRequest) {
        // Closes the session of an inline transaction this instance started and clears the field
        // so the next request on this instance starts clean; a joined transaction's session is
        // left to its owner. A close failure is only logged.
        if (inlineTransaction != null) {
            try {
                // We are freeing resources, make sure hibernate session is also closed
                HibernateTransaction.closeSession(inlineTransaction);
            } catch (Exception e) {
                // Just log as this error does not affect SmartClient operation.
                log.warn("Encountered exception closing session during freeResources()", e);
            }
            // Clear local transaction
            inlineTransaction = null;
        }
        super.freeResources(dsRequest);
        // The download request's DataSource is returned to the pool after the base class frees its
        // resources.
        if (downloadDsRequest != null) {
            // Free the download DatasSource to put it back in the pool
            try {
                DataSourceManager.free(downloadDsRequest.getDataSource());
            } catch (Exception ex) {
                log.warn("Exception while freeing download DSRequest", ex);
            }
        }
    }

    /**
     * A {@link HibernateDataSource} handles relations itself, via
     * {@link #getRelationFieldValue(RelationFieldInfo, Object, List)} and
     * {@link #setRelationFieldValue(RelationFieldInfo, Object, Object)}
     * 
     *  @see com.belvenix.datasource.DataSource#handlesRelations
    */
    public boolean handlesRelations() {
        return true;
    }

    /**
     * Returns the value of the relation field described by relationFieldInfo for the specified bean:
     * either the related key value(s) or the properties of the related object(s).
     * 
     * @param relationFieldInfo description of the relation field
     * @param obj (POJO) bean instance to read the relation from
     * @param recursedList objects already visited, used to detect looping references
     * @return related value(s) for the bean
     * @throws Exception if obj is not an instance of the bean class
     */
    protected Object getRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, List recursedList) throws Exception {
        // Reads the raw property, then shapes it by relation kind: multiple relations held as Map
        // or Collection, or a single object. Each shape yields either full related records through
        // relatedDS.getProperties (object encapsulated) or only the related key values.
        // recursedList stops cycles: an already visited object is warned about and left out, or
        // returned as null.
        if (beanClass.isInstance(obj)) {
            Object value = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
            DataSource relatedDS = DataSource.forName(relationFieldInfo.getRelatedDSName(), null);
            if (relationFieldInfo.isMultiple()) {
                // Map-valued relations keep their keys and transform only the values.
                if (value instanceof Map) {
                    // Return map of either related field values or fetched objects encapsulating
                    // related field.
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        HashMap pkMap = new HashMap();
                        for (Object key : ((Map) value).keySet()) {
                            Object singleValue = ((Map) value).get(key);
                            if (!DataTools.containsByReference(recursedList, singleValue)) {
                                pkMap.put(key, relatedDS.getProperties(singleValue, null, true, true, null, recursedList));
                            } else {                                
                                log.warn(singleValue.getClass().getName() + " contains a (potentially indirect) looping" +
                                     " reference to itself.  Returning null for recursed value.");
                            }
                        }
                        return pkMap;
                    } else {
                        // Assuming value is Map where Key is related PK and value is related object itself
                        // Just fetch related PK from map objects 
                        HashMap pkMap = new HashMap();
                        for (Object key : ((Map) value).keySet()) {
                            Object singleValue = ((Map) value).get(key);
                            pkMap.put(key, DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName()));
                        }
                        return pkMap;
                    }
                } else if (value instanceof Collection) {
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        // Return list containing object
                        ArrayList pkList = new ArrayList();
                        for (Object singleValue : (Collection) value) {
                            if (!DataTools.containsByReference(recursedList, singleValue)) {
                                pkList.add(relatedDS.getProperties(singleValue, null, true, true, null, recursedList));
                            } else {                                
                                log.warn(singleValue.getClass().getName() + " contains a (potentially indirect) looping" +
                                     " reference to itself.  Returning null for recursed value.");
                            }

                        }
                        return pkList;
                    } else {
                        // Assuming value is List of related objects
                        // Just fetch related PK from each object 
                        ArrayList pkList = new ArrayList();
                        for (Object singleValue : (Collection) value) {
                            pkList.add(DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName()));
                        }
                        return pkList;
                    }
                } else {
                    // A multiple relation holding a single object yields a one-element list when
                    // encapsulated, but a bare key value otherwise.
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        // Return the related object's properties wrapped in a list
                        if (!DataTools.containsByReference(recursedList, value)) {
                            return DataTools.buildList(
                                    relatedDS.getProperties(value, null, true, true, null, recursedList));
                        }
                        log.warn(value.getClass().getName() + " contains a (potentially indirect) looping" +
                                 " reference to itself.  Returning null for recursed value.");
                        return null;
                    } else {
                        // Assume value is just related object.
                        // Just fetch related PK from the related object
                        return DataTools.getProperties(value, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                    }
                }
            } else {
                if (relationFieldInfo.isObjectEncapsulated()) {
                    // Return properties of the related pojo
                    if (!DataTools.containsByReference(recursedList, value)) {
                        return relatedDS.getProperties(value, null, true, true, null, recursedList);
                    }
                    log.warn(value.getClass().getName() + " contains a (potentially indirect) looping" +
                             " reference to itself.  Returning null for recursed value.");
                    return null;
                } else {
                    // Just fetch related PK from pojo object
                    return DataTools.getProperties(value, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                }
            }
        } else
            throw new Exception("Specified object is not instance of " + beanClass.getName());
    }

    /**
     * Sets (updates) the related value of the specified obj for the relation field described by
     * relationFieldInfo.
     * 
     * @param relationFieldInfo description of the relation field
     * @param obj (POJO) pojo object
     * @param value (Object) related field value
     * @throws Exception
     */
    protected void setRelationFieldValue(RelationFieldInfo relationFieldInfo, Object obj, Object value) throws Exception {
        // We always set new object or modify existing related object.
        // We never delete fetched related object by setting it's field to null.
        HibernateDataSource relatedDS = (HibernateDataSource) DataSource.forName(relationFieldInfo.getRelatedDSName(), null);
        // Related objects are resolved by key through currentTransaction's session, updated from
        // the passed values when encapsulated, or created and saved when missing; only the owning
        // bean's property, or the collection it holds, is changed.
        if (beanClass.isInstance(obj)) {
            if (relationFieldInfo.isMultiple()) {
                Object oldValue = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
                // An empty property of a multiple relation is first set to a new ArrayList or
                // HashMap by declared type and then read back, so later changes go to the object
                // the bean actually holds.
                if (oldValue == null) {
                    Class propertyType = DataTools.getPropertyType(beanClass, relationFieldInfo.getFieldName());
                    if (Collection.class.isAssignableFrom(propertyType)) {
                        oldValue = new ArrayList<Object>();
                    } else if (Map.class.isAssignableFrom(propertyType)) {
                        oldValue = new HashMap<Object, Object>();
                    }
                    if (oldValue != null) {
                        DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), oldValue), obj);
                        // Get linked old value back in case copy was returned from setProperties 
                        oldValue = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
                    }
                }
                // Map relations: keys missing from the passed map are removed, existing keys are
                // updated in place when encapsulated, and new keys are resolved to a found or
                // newly created related object.
                if (oldValue instanceof Map) {
                    if (value instanceof Map) {
                        // Remove all keys from oldValue which does not exists any more in passed related values
                        ArrayList keysToRemove = new ArrayList();
                        for (Object key : ((Map) oldValue).keySet()) {
                            if (!((Map) value).containsKey(key))
                                keysToRemove.add(key);
                        }
                        for (Object key : keysToRemove) {
                            ((Map) oldValue).remove(key);
                        }
                        // Iterate passed values to add or merge with oldValue
                        for (Object key : ((Map) value).keySet()) {
                            Object singleValue = ((Map) value).get(key);
                            if (((Map) oldValue).containsKey(key)) {
                                // Update the existing related object with the passed values
                                if (relationFieldInfo.isObjectEncapsulated()) {
                                    Object currentValue = ((Map) oldValue).get(key);
                                    if (singleValue instanceof Map)
                                        DataTools.setProperties((Map) singleValue, currentValue);
                                    else
                                        DataTools.setProperties(DataTools.getProperties(singleValue), currentValue);
                                }
                            } else {
                                // Get or create related object by passed key value (ID).
                                Object relatedId = singleValue;
                                if (relationFieldInfo.isObjectEncapsulated()) {
                                    // Find key (ID) value in passed related values.
                                    if (singleValue instanceof Map)
                                        relatedId = ((Map) singleValue).get(relationFieldInfo.getRelatedFieldName());
                                    else
                                        relatedId = DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                                }
                                // Looks the related object up through the session of
                                // currentTransaction, so that field must be set before this runs.
                                // The HQL aliases the related entity as "_" plus its beanName. For
                                // beanName "_Order", entityName "Order" and related field "id", it
                                // reads "select __Order from Order __Order where __Order.id = :p0".
                                // relatedDS.castValue converts the passed id to the related field's type
                                // before binding.
                                Session session = HibernateTransaction.getTransactionSession(currentTransaction);
                                Query q = session.createQuery("select _" + relatedDS.beanName + " from " + relatedDS.entityName + " _" + relatedDS.beanName + " where _" + relatedDS.beanName + "." + relationFieldInfo.getRelatedFieldName() + " = :p0");
                                // Cast relatedId value to correct type
                                q.setParameter("p0", relatedDS.castValue(relatedId, relationFieldInfo.getRelatedFieldName(), null));
                                // The first match is used when several related rows share the key
                                // value.
                                List resultList = q.list();
                                Object newValue = null;
                                if (resultList != null && !resultList.isEmpty()) {
                                    newValue = resultList.get(0);
                                    // Update fetched object using singleValue
                                    if (relationFieldInfo.isObjectEncapsulated()) {
                                        if (singleValue instanceof Map)
                                            DataTools.setProperties((Map) singleValue, newValue);
                                        else
                                            DataTools.setProperties(DataTools.getProperties(singleValue), newValue);
                                    }
                                } else {
                                    // Found no existing related object. Create a new one
                                    newValue = relatedDS.beanClass.newInstance();
                                    if (relationFieldInfo.isObjectEncapsulated()) {
                                        // Just copy over fetched values
                                        if (singleValue instanceof Map)
                                        	DataTools.setProperties((Map) singleValue, newValue);
                                        else
	                                        DataTools.setProperties(DataTools.getProperties(singleValue), newValue);
                                    } else {
                                        // Set only pk value
                                        DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getRelatedFieldName(), singleValue), newValue);
                                    }
                                    session.save(newValue);
                                }
                                // Let modified oldValue track newly created new object
                                ((Map) oldValue).put(key, newValue);
                            }
                        }
                    } else {
                        throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is Map but passed value is not Map");
                    }
                } else if (oldValue instanceof Collection) {
                    // A single value passed for a collection relation is wrapped in a one-element
                    // list.
                    if (value instanceof Collection) {
                        // All fine and good
                    } else {
                        // That is ok too if one one related object is passed 
                        value = DataTools.buildList(value);
                    }
                    // Update Collection type.
                    // in fact it is a Set containing loaded and tracked objects
                    // we have to update (changing objects as necessary)
                    ArrayList newValues = new ArrayList();
                    Object newValue = null;
                    for (Object singleValue : (Collection) value) {
                        // Search for existing single value in current list
                        // and if not found try load it from DB or creating new value
                        Object relatedId = singleValue;
                        if (relationFieldInfo.isObjectEncapsulated()) {
                            // Find key (ID) value in passed related values.
                            if (singleValue instanceof Map)
                                relatedId = ((Map) singleValue).get(relationFieldInfo.getRelatedFieldName());
                            else
                                relatedId = DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                        }
                        Session session = HibernateTransaction.getTransactionSession(currentTransaction);
                        Query q = session.createQuery("select _" + relatedDS.beanName + " from " + relatedDS.entityName + " _" + relatedDS.beanName + " where _" + relatedDS.beanName + "." + relationFieldInfo.getRelatedFieldName() + " = :p0");
                        // Cast relatedId value to correct type
                        q.setParameter("p0", relatedDS.castValue(relatedId, relationFieldInfo.getRelatedFieldName(), null));
                        List resultList = q.list();
                        newValue = null;
                        if (resultList != null && !resultList.isEmpty()) {
                            newValue = resultList.get(0);
                            // Update fetched object using singleValue
                            if (relationFieldInfo.isObjectEncapsulated()) {
                                if (singleValue instanceof Map)
                                    DataTools.setProperties((Map) singleValue, newValue);
                                else
                                    DataTools.setProperties(DataTools.getProperties(singleValue), newValue);
                            }
                        }
                        if (newValue == null) {
                            // Found no existing related object. Create a new one
                            newValue = relatedDS.beanClass.newInstance();
                            if (relationFieldInfo.isObjectEncapsulated()) {
                                // Just copy over fetched values
                                if (singleValue instanceof Map)
                                	DataTools.setProperties((Map) singleValue, newValue);
                                else
                                    DataTools.setProperties(DataTools.getProperties(singleValue), newValue);
                            } else {
                                // Set only pk value
                                DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getRelatedFieldName(), singleValue), newValue);
                            }
                            session.save(newValue);
                        }
                        newValues.add(newValue);
                    }
                    // Difference by equals: members no longer passed are removed and new ones
                    // added, while unchanged members stay in place in the held collection.
                    ArrayList valuesToRemove = new ArrayList();
                    ArrayList valuesToAdd = new ArrayList();
                    for (Object singleValue : (Collection) oldValue) {
                        if (!newValues.contains(singleValue))
                            valuesToRemove.add(singleValue);
                    }
                    for (Object singleValue : newValues) {
                        if (!((Collection) oldValue).contains(singleValue))
                            valuesToAdd.add(singleValue);
                    }
                    ((Collection) oldValue).removeAll(valuesToRemove);
                    ((Collection) oldValue).addAll(valuesToAdd);
                } else {
                    throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is neither Map nor Collection");
                }
            } else {
                // Single related value is a related object 
                Object newValue = null;
                Object relatedId = null;
                // Single relation: the key is the passed value, or its related-field property when
                // encapsulated. A found object is updated; a missing one is created only when
                // encapsulated, otherwise the property becomes null, with a warning when a key was
                // given.
                if (relationFieldInfo.isObjectEncapsulated()) {
                    if (value instanceof Map)
                        relatedId = ((Map) value).get(relationFieldInfo.getRelatedFieldName());
                    else
                        relatedId = DataTools.getProperties(value, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName());
                } else
                    relatedId = value;
                Session session = HibernateTransaction.getTransactionSession(currentTransaction);
                Query q = session.createQuery("select _" + relatedDS.beanName + " from " + relatedDS.entityName + " _" + relatedDS.beanName + " where _" + relatedDS.beanName + "." + relationFieldInfo.getRelatedFieldName() + " = :p0");
                // Cast relatedId value to correct type
                q.setParameter("p0", relatedDS.castValue(relatedId, relationFieldInfo.getRelatedFieldName(), null));
                List resultList = q.list();
                if (resultList != null && !resultList.isEmpty()) {
                    newValue = resultList.get(0);
                    // Update fetched object using value
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        if (value instanceof Map)
                            DataTools.setProperties((Map) value, newValue);
                        else
                            DataTools.setProperties(DataTools.getProperties(value), newValue);
                    }
                }
                if (newValue == null) {
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        // We can create new fetched object only if passed value is pojo object with deep-copied fields.
                        // In other case we just can't create related object.
                        // Related object contains required fields.
                        newValue = relatedDS.beanClass.newInstance();
                        if (relationFieldInfo.isObjectEncapsulated()) {
                            // Copy over set values from passed object 
                            if (value instanceof Map)
                                DataTools.setProperties((Map) value, newValue);
                            else
                                DataTools.setProperties(DataTools.getProperties(value), newValue);
                            session.save(newValue);
                        }
                    } else if (relatedId != null) {
                        log.warn("Can not find related object with id=" + relatedId.toString() + ". Setting to NULL.");
                    } else {
                        // We do get related null PK which maps to null related object
                    }
                }
                // The owning bean's property is set last, to the found, created or null object.
                DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), newValue), obj, this);
            }
        } else
            throw new Exception("Can not set related value to specified object. Not instance of " + beanClass.getName());
    }

    /**
     * Indicates if this DataExecutor can perform JOINs in order to support retrieving values for more than one
     * to one relation in a single query based on 'getProperties' metadata return.
     * <p>
     * If this method returns true, DataExecutor should be able to do queries as "select br.*, br2.banana" and join could
     * be based on pk-fk constraint or on relation field values if explicitly specified in DataSource
     * dmi description. 
     * @return true if this DataExecutor can perform joins when fetching related values, false if there will be separate SELECT query for each relation.
     */
    public boolean canJoinIncludedFields() {
        return true;
    }

    /**
     * One node of a dotted property path: the full path text such as artist.user, its generated
     * alias, and the node one segment shorter. addAliases walks the parent links so every ancestor
     * gets its alias too.
     */
    protected class PropertyPath {

        private String path;
        private String alias;
        private PropertyPath parentPropertyPath;
        
        public PropertyPath(String path, String alias, PropertyPath parentPropertyPath) {
            this.path = path;
            this.alias = alias;
            this.parentPropertyPath = parentPropertyPath;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public PropertyPath getParentPropertyPath() {
            return parentPropertyPath;
        }

        public void setParentPropertyPath(PropertyPath parentPropertyPath) {
            this.parentPropertyPath = parentPropertyPath;
        }
        
        @Override
        public String toString() {
            
            // Recurses through the parents, so a deep path prints its whole chain.
            return getClass().getName() + "[" +
            "path=" + (getPath() == null ? "null" : getPath().toString()) + ", " +
            "alias=" + (getAlias() == null ? "null" : getAlias().toString()) + ", " +
            "parentPropertyPath=" + (getParentPropertyPath() == null ? "null" : getParentPropertyPath().toString()) + "]";
        }
    }
}
