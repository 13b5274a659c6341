package com.belvenix.hibernate;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.RelationFieldInfo;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.util.DataTools;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.dialect.Cache71Dialect;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.mapping.PersistentClass;

public class HibernateDataSource extends BasicDataSource implements IHibernateDataSource,
        RPCManagerCompletionCallback
{
    private static Logger log =
            new Logger(HibernateDataSource.class.getName());

    /**
     * Shared by all instances and read only under the class lock.
     */
    private static List openSessions = new ArrayList();
    protected String entityName;
    protected Class beanClass;
    protected String beanName;

    /**
     * Per-instance transaction state, so one instance must not serve overlapping requests.
     */
    Transaction inlineTransaction = null;
    Transaction currentTransaction = null;
    private DSRequest downloadDsRequest;

    /**
     * Returns true if the specified JDBC connection belongs to one of the currently open
     * Hibernate sessions.
     */
    public static synchronized boolean isHibernateConnection(Connection conn) throws Exception {
        // Iterates the shared static list under the class lock held by this synchronized static
        // method. Connections are compared by identity, not equals. With no open sessions the
        // result is false.
        Iterator i = openSessions.iterator();
        while (i.hasNext()) {
            final Session session = (Session) i.next();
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
        // Configuration must be initialized before getStaticHibernateConfig is read below.
        initStaticConfigAndSessionFactory();
        List<Map> classes = new ArrayList<Map>();
        Iterator i = getStaticHibernateConfig().getClassMappings();
        while (i.hasNext()) {
            PersistentClass pc = (PersistentClass) i.next();
            // Mappings with a null class name are components. They are kept unless
            // excludeNullMappings is true, in which case className is null in their map.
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
        // The cast requires the session factory to be a SessionFactoryImpl, otherwise
        // ClassCastException is thrown.
        Dialect dialect = ((SessionFactoryImpl) getSessionFactory()).getDialect();
        String dbType = null;
        // The first matching instanceof wins, so a dialect subclassing a listed one takes that
        // branch. Dialects not listed return null.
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
            // Starts an inline transaction only when no shared one exists. The commit/rollback
            // callback is registered only when an RPCManager is present. With a null request or
            // rpc, the caller must end the transaction itself.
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
     * Invoked through the registered callback once the RPCManager finishes successfully.
     */
    public void onSuccess(RPCManager rpc) throws Exception {
        // Commit our new transaction 
        HibernateTransaction.commitTransaction(rpc);
    }

    /**
     * A failure that did not fail the transaction still commits, so work done before the failure
     * is kept.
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
        // Returns null when the setting is absent, unrecognized, or FROM_FIRST_CHANGE / ANY_CHANGE
        // without an RPCManager, so the caller can fall back to other settings.
        // "true"/"false"/"ALL"/"NONE" match in any case, while the two change modes must match
        // exactly. Both change modes currently give the same answer.
        String autoJoin = config.getString("hibernate.autoJoinTransactions");
        if (autoJoin == null)
            return null;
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
        // The session is closed and the field cleared even if closing fails, so a repeated call
        // does not try again. A failure is only logged.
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
        // Base resources are freed after the session is closed.
        super.freeResources(dsRequest);
        // The download data source is handed back to DataSourceManager. An exception is logged so
        // freeResources itself never throws from this step.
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
        // Relation values are read and written by the two methods below rather than by the generic
        // handling.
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
        // obj must be an instance of beanClass, otherwise an Exception is thrown. beanClass must
        // therefore be set before relations are read.
        if (beanClass.isInstance(obj)) {
            Object value = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
            DataSource relatedDS = DataSource.forName(relationFieldInfo.getRelatedDSName(), null);
            if (relationFieldInfo.isMultiple()) {
                if (value instanceof Map) {
                    // Return map of either related field values or fetched objects encapsulating
                    // related field.
                    if (relationFieldInfo.isObjectEncapsulated()) {
                        // Keys are kept as given. Each value becomes the related data source's
                        // property map for the related object.
                        HashMap pkMap = new HashMap();
                        for (Object key : ((Map) value).keySet()) {
                            Object singleValue = ((Map) value).get(key);
                            // Cycle check by reference against recursedList. A looping entry is
                            // left out of the result map, so the map can hold fewer entries than
                            // value.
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
                            // A looping element is skipped, so the returned list can be shorter
                            // than the source collection.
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
                        // Each element must be a bean exposing the related field. The result keeps
                        // the collection's iteration order.
                        for (Object singleValue : (Collection) value) {
                            pkList.add(DataTools.getProperties(singleValue, DataTools.buildList(relationFieldInfo.getRelatedFieldName())).get(relationFieldInfo.getRelatedFieldName()));
                        }
                        return pkList;
                    }
                } else {
                    // A multi-valued relation whose value is neither Map nor Collection is treated
                    // as a single related object. The encapsulated form is wrapped in a
                    // one-element list, while the key form returns the bare key.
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
                // Single-valued relation: returns the related object's properties, or null when it
                // loops back to an object already visited.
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
        // relatedDS is cast to HibernateDataSource before the instance check, because its
        // beanName, entityName and beanClass build the lookup query and new related objects. A
        // related data source of another type fails here with ClassCastException.
        if (beanClass.isInstance(obj)) {
            if (relationFieldInfo.isMultiple()) {
                Object oldValue = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
                // A null multi-valued property is replaced by an empty ArrayList or HashMap,
                // chosen by the declared property type. If the type is neither, oldValue stays
                // null and the method throws below.
                if (oldValue == null) {
                    Class propertyType = DataTools.getPropertyType(beanClass, relationFieldInfo.getFieldName());
                    if (Collection.class.isAssignableFrom(propertyType)) {
                        oldValue = new ArrayList<Object>();
                    } else if (Map.class.isAssignableFrom(propertyType)) {
                        oldValue = new HashMap<Object, Object>();
                    }
                    if (oldValue != null) {
                        // The property is read back after setting it because the setter may store
                        // a copy. Later changes must go to the instance obj actually holds.
                        DataTools.setProperties(DataTools.buildMap(relationFieldInfo.getFieldName(), oldValue), obj);
                        // Get linked old value back in case copy was returned from setProperties 
                        oldValue = DataTools.getProperties(obj, DataTools.buildList(relationFieldInfo.getFieldName())).get(relationFieldInfo.getFieldName());
                    }
                }
                if (oldValue instanceof Map) {
                    if (value instanceof Map) {
                        // Remove all keys from oldValue which does not exists any more in passed related values
                        ArrayList keysToRemove = new ArrayList();
                        // Keys are collected first and removed in a second loop, because removing
                        // from a map while iterating its keySet would throw
                        // ConcurrentModificationException.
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
                            // An existing key is updated only for object-encapsulated relations.
                            // For plain key relations the entry already points at the right
                            // object, so nothing changes.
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
                                // For encapsulated values the id comes from the passed Map or
                                // bean, otherwise the passed value is the id.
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
                                // beanName "Order", entityName "Order" and related field "id", it
                                // reads "select _Order from Order _Order where _Order.id = :p0".
                                // castValue converts the passed id to the related field's type
                                // before binding.
                                Session session = HibernateTransaction.getTransactionSession(currentTransaction);
                                Query q = session.createQuery("select _" + relatedDS.beanName + " from " + relatedDS.entityName + " _" + relatedDS.beanName + " where _" + relatedDS.beanName + "." + relationFieldInfo.getRelatedFieldName() + " = :p0");
                                // Cast relatedId value to correct type
                                q.setParameter("p0", castValue(relatedId, relationFieldInfo.getRelatedFieldName(), null));
                                List resultList = q.list();
                                Object newValue = null;
                                // Only the first match is used when several rows share the related
                                // field value. An empty or null result falls through to creating a
                                // new object.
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
                                    // A newly created related object is saved in the current
                                    // session before it is linked into the map.
                                    session.save(newValue);
                                }
                                // Let modified oldValue track newly created new object
                                ((Map) oldValue).put(key, newValue);
                            }
                        }
                    } else {
                        // A Map-typed field accepts only a Map value, because entries are matched
                        // by key.
                        throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is Map but passed value is not Map");
                    }
                } else if (oldValue instanceof Collection) {
                    // A single non-collection value is accepted and wrapped in a one-element list.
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
                        q.setParameter("p0", castValue(relatedId, relationFieldInfo.getRelatedFieldName(), null));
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
                    ArrayList valuesToRemove = new ArrayList();
                    ArrayList valuesToAdd = new ArrayList();
                    // Computes the difference and then mutates oldValue in place instead of
                    // assigning newValues, so obj keeps the collection instance it already holds.
                    // Old [A, B] and new [B, C] remove A and add C, leaving B untouched.
                    // Membership uses contains, so it follows the related class's equals.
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
                    // Multi-valued fields must hold a Map or Collection, including one created
                    // above for a null field.
                    throw new Exception("Can not update relation. Field " + relationFieldInfo.getFieldName() + " is neither Map nor Collection");
                }
            } else {
                // Single related value is a related object 
                Object newValue = null;
                Object relatedId = null;
                // For encapsulated relations the id is read from the Map entry or bean property
                // named by getRelatedFieldName. Otherwise the passed value is the id itself.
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
                q.setParameter("p0", castValue(relatedId, relationFieldInfo.getRelatedFieldName(), null));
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
                // Without an existing match, a new related object is created and saved only for
                // object-encapsulated relations, since only then are the other field values
                // available.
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
                // newValue may be null here, either for a null id or for a missing related object,
                // and the property is then cleared.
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
        // Tells callers that related values for to-one relations may be fetched by joins in the
        // main query.
        return true;
    }

    /**
     * One step of a property path with its query alias, linked to its parent step. Following
     * parents leads back to the root.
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
            
            // toString recurses through the parent chain, so that chain must not loop or this
            // overflows the stack.
            return getClass().getName() + "[" +
            "path=" + (getPath() == null ? "null" : getPath().toString()) + ", " +
            "alias=" + (getAlias() == null ? "null" : getAlias().toString()) + ", " +
            "parentPropertyPath=" + (getParentPropertyPath() == null ? "null" : getParentPropertyPath().toString()) + "]";
        }
    }
}
