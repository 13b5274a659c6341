package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.dialect.Dialect;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;

/**
 * This class provides for fetching data or performing data operations via
 * a Hibernate domain model or JDBC.
 */
public class HibernateDataSource extends BasicDataSource implements IHibernateDataSource, RPCManagerCompletionCallback {

	private static Logger log = new Logger(HibernateDataSource.class.getName());
	/**
	 * Holds sessions opened by getConnection. It is guarded by the class lock of the synchronized
	 * static methods.
	 */
	private static List openSessions = new ArrayList();

	protected Class beanClass;
	/**
	 * When true, criteria follow plain SQL semantics, so a comparison against a null column
	 * matches nothing. When false, null rows are explicitly included or excluded for each
	 * operator.
	 */
	protected boolean strictSQLFiltering = false;

	static Object getDataSourceConfigFromJavaClass(String className, String ID, boolean isAutoDeriveDS, Map deriverConfig) throws Exception {
		Class loadedClass = Class.forName(className);
		if (loadedClass == null) {
			Package pkg = Package.getPackage(className);
			if (pkg == null)
				return "Package not found for Class: " + className;
			else
				return "Class not found: " + className;
		}

		Map config = new HashMap();
		// The ID is the simple class name, so "a.b.Order" becomes "Order".
		config.put("ID", className.substring(className.lastIndexOf('.') + 1));
		config.put("dataSourceVersion", String.valueOf(1));
		config.put("serverType", "hibernate");
		config.put("beanClassName", className);
		config.put("__autoConstruct", "DataSource");
		if (isAutoDeriveDS) {
			config.put("_inheritsFrom", "true");
			ID = ID + "_inheritsFrom";
		}

		Config iscConfig = Config.getGlobal();
		if (iscConfig != null) {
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
		// The ID defaults to the table name, and the DataSource is cached.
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
		// The connection comes from a new Hibernate session. freeConnection commits it and closes
		// that session.
		Connection conn = getConnection();
		DataSource ds = SQLDataSource.fromTable(conn, tableName, schema, ID, "hibernate", null, null, cacheDS, overriddenFields);
		freeConnection(conn);
		return ds;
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
		// The table name doubles as the ID in the returned config.
		Map config = SQLDataSource.getConfigFromTable(conn, tableName, schema, tableName, "hibernate", null, null, null);
		freeConnection(conn);
		return config;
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

	public static DataSource fromMappedClass(String entityName, String ID, boolean isAutoDeriveDS, Map deriverConfig) throws Exception {
		Map config = getConfigFromMappedClass(entityName, ID);
		if (config == null)
			return null;

		config.put("__autoConstruct", "DataSource");
		if (isAutoDeriveDS) {
			config.put("_inheritsFrom", "true");
			// The suffix is added after the config has been built. The cache key therefore differs
			// from the "ID" stored in config.
			ID = ID + "_inheritsFrom";
		}

		DataSource ds = DataSource.fromConfig(config, null);

		// The DataSource is cached under ID even though it has no config file.
		DataStructCache.addCachedObjectWithNoConfigFile(ID, ds);
		return ds;
	}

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

		// Only the first primary key column is marked. A field is marked only when its bean
		// property name equals that column name exactly.
		PrimaryKey pk = pc.getTable().getPrimaryKey();
		Dialect dialect = ((SessionFactoryImpl) HibernateDataSource.getStaticSessionFactory()).getDialect();
		// A generated key makes the matching field type "sequence".
		boolean pkIsSequence = pk.isGenerated(dialect);
		String pkColumn = null;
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
			for (Iterator i = fields.iterator(); i.hasNext();) {
				Map field = (Map) i.next();
				if (pkColumn.equals(field.get("name"))) {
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
		if (isHibernateConnection(newSession.connection()))
			throw new Exception("New session's connection is already in use");

		// The session is tracked so that freeConnection can find it by its connection.
		openSessions.add(newSession);
		log.debug("Opened new session \"" + newSession.hashCode() + "\"");
		return newSession.connection();
	}

	/**
	 * Sessions are matched by connection identity. The connection is committed before the session
	 * is closed. A connection not obtained from getConnection is ignored.
	 */
	public static synchronized void freeConnection(Connection conn) throws Exception {
		for (Iterator i = openSessions.iterator(); i.hasNext();) {
			Session session = (Session) i.next();
			if (session.connection() == conn) {
				log.debug("Closed session \"" + session.hashCode() + "\"");
				i.remove();
				session.connection().commit();
				session.close();
				return;
			}
		}
	}

	/**
	 * Returns null when no restriction should be applied, including for an unknown field or
	 * operator.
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

		// A Date can never equal text, so for a text column every comparison but notEqual becomes
		// an always-false restriction; notEqual returns null, which adds no restriction and lets
		// every row pass.
		if ("text".equals(columnType) && (value instanceof Date || start instanceof Date || end instanceof Date)) {
			if (operator.equals("notEqual"))
				return null;
			else
				return Restrictions.sqlRestriction("1 = 2");
		}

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
			// Reached only when a value failed to cast to the column's type. Non-strict mode
			// treats nulls as lower than any value, so lessThan and lessOrEqual still match null
			// rows. Strict mode's ne(f, f) AND isNull can never be true, and eq(f, f) matches
			// every non-null row.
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

		// In non-strict mode nulls are handled explicitly rather than by SQL rules. equals and
		// greater comparisons exclude null rows, while notEqual and less comparisons include them.
		// If value is null, greaterThan through lessOrEqual leave restriction null, so no filter
		// is applied.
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
			// between uses exclusive bounds. With start 1 and end 5, the values 1 and 5 do not
			// match; betweenInclusive would accept them.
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
			// Case-insensitive ranges only mean something for text, so other types fall back to
			// the case-sensitive operator with the same criterion.
			if (!"text".equals(columnType))
				return valueComparison("between", rCrit, dsRequest);

			SimpleExpression gt = Restrictions.gt(getFieldHQLName(thisField), start);
			// ignoreCase is applied only to a bound that is present. A null bound is used only by
			// the strict branch.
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

	/**
	 * Operators other than isNull and notNull yield null.
	 */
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
		if (value == null)
			value = new ArrayList();
		// When value is a List, it is the caller's own list and the loop below rewrites it in
		// place.
		if (!(value instanceof List)) {
			Object val = value;
			value = new ArrayList();
			((List) value).add(val);
		}

		// Captured before casting. A null in the caller's list is kept, but values set to null
		// because their cast failed are dropped.
		boolean containsNull = ((List) value).contains(null);

		int size = ((List) value).size();
		for (int i = 0; i < size; i++) {
			Object work = ((List) value).get(i);
			work = castValue(work, fieldName, dsRequest);
			// This compares the raw field type, not the simple base type used in valueComparison.
			if ((("integer".equals(thisField.getType()) && work != null && (!(work instanceof Long)))) || (("float".equals(thisField.getType()) && work != null && (!(work instanceof Double)))) || (("date".equals(thisField.getType()) && work != null && (!(work instanceof Date)))))
				((List) value).set(i, null);
			else
				((List) value).set(i, work);
		}

		// The loop removes every null, including cast failures. At most one null is added back,
		// and only if the original list had one.
		while (((List) value).contains(null))
			((List) value).remove(null);
		if (containsNull)
			((List) value).add(null);

		// An empty list (null, empty or all failed casts) becomes an always-false restriction.
		if (((List) value).isEmpty()) {
			hbCriterion = Restrictions.sqlRestriction("2 = 1");
		} else {
			// isNotNull keeps null rows out of the positive match. NOT(in AND isNotNull) is true
			// for a null row, so the negated form includes those rows.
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

		DSField otherField = (DSField) dsFields.get(otherFieldName);
		if (otherField == null) {
			log.error("'Other' field " + otherFieldName + " is unknown!");
			return null;
		}

		// If non-matching types, there is no overlap
		if (!thisField.getType().equals(otherField.getType())) {
			return (negate ? null : Restrictions.sqlRestriction("1 = 2"));
		}

		// Two nulls count as equal here, unlike SQL's =, so rows where both fields are null match.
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

		// For example, "42" on an integer or sequence field becomes Long 42. "4x" stays a String,
		// and valueComparison then treats it as impossible to match.
		if (value instanceof String) {
			try {
				if ("integer".equals(thisField.getType()) || "sequence".equals(thisField.getType())) {
					Long temp = new Long((String) value);
					value = temp;
				}
				if ("float".equals(thisField.getType())) {
					Double temp = new Double((String) value);
					value = temp;
				}
			} catch (Exception e) {
				log.warn("String '" + value + "' was passed as filter criteria for non-" + "String field " + fieldName + ". We could not parse it.");
			}
		}

		// Numbers or dates compared against a text field are turned into their toString form.
		if (value != null && (!(value instanceof String)) && "text".equals(thisField.getType())) {
			value = value.toString();
		}

		return value;
	}
}
