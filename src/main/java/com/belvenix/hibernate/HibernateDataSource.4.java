package com.belvenix.hibernate;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.engine.SessionFactoryImplementor;

public class HibernateDataSource extends BasicDataSource implements IHibernateDataSource, RPCManagerCompletionCallback {

    private static Logger log = new Logger(HibernateDataSource.class.getName());

    protected String entityName;
    
    protected boolean strictSQLFiltering = false;
    
	protected long totalRows;
    
    //  maintains list of property paths for criteria and fetch queries
    protected Map<String, PropertyPath> pathAliases;
    //  maintains list of used property paths
    protected Map<String, PropertyPath> usedPathAliases;

    /**
     * Every element must be a Criterion, or the cast throws ClassCastException.
     */
    private Criteria addAllCriterions(Criteria criteria, List criterions) {
        for (Iterator i = criterions.iterator(); i.hasNext(); ) {
            criteria.add((Criterion) i.next());
        }
        return criteria;
    }

    public Criteria getCriteria(DSRequest dsRequest) throws Exception {
        // The session opened here is not closed by this method. The returned Criteria runs on it.
        Session session = getSessionFactory().openSession();
        Criteria crit = buildCriteria(dsRequest, session);
        return crit;
    }

    /**
     * Initialize list of property paths (like 'artist.user.name') and associated aliases '_ALIAS_#'.
     * In HQL query dotted property path a[.b[.c]]*.name are replaced with aliases '_ALIAS_#.name': A._ALIAS_1.name. 
     */
    protected void initAliases() {
        // Example: "artist.user.name" maps "artist" to _ALIAS_1 and "artist.user" to _ALIAS_2,
        // with _ALIAS_1 as its parent. A later "artist.title" reuses _ALIAS_1. A path that starts
        // with '.' is not split.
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
        // A null field yields an empty name, not an exception.
        if (field == null) {
            return "";
        }
        String beanPropertyName = field.getBeanPropertyName();
        // Example: "artist.user.name" becomes "_ALIAS_2.name" and records "artist.user" as used. A
        // path with no alias is returned unchanged.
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
    
    protected Criteria addAliases(Criteria criteria) {
    	for (String propertyPath : usedPathAliases.keySet()) {
			PropertyPath path = usedPathAliases.get(propertyPath);
			criteria.createAlias(path.getPath(), path.getAlias(), 1);
			// add all aliases in the path
			while(path.getParentPropertyPath() != null) {
				path = path.getParentPropertyPath();
				criteria.createAlias(path.getPath(), path.getAlias(), 1);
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
            // A field with no useJoin value is join-fetched, the same as useJoin true.
            if (beanPropertyName.indexOf('.') > 0
            		&& (field.get("useJoin") == null || field.getBoolean("useJoin")) // default behavior is same like for 'useJoin: true'
            		) {
            	String fromBeanFull = "";
            	while (beanPropertyName.indexOf('.') > 0) {
            		String pathPart = beanPropertyName.substring(0, beanPropertyName.indexOf('.'));
            		if(!"".equals(fromBeanFull)) {
            			fromBeanFull += ".";
            		}
            		fromBeanFull += pathPart;
            		// Each path prefix gets its fetch mode only once, even when several fields
            		// share it.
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

    private Criteria buildCriteria(DSRequest req, Session session) throws Exception {
        List criterions = new ArrayList();
        Map rCriteria = req.getCriteria();
        if (rCriteria != null) {
            if (isAdvancedCriteria(rCriteria)) {
            	// The flag is instance state, so it is reset for every advanced request. A value
            	// in the request overrides the datasource property. Only Boolean TRUE or the exact
            	// string "true" enables it.
            	strictSQLFiltering = false;
            	Object strictMode = null;
				strictMode = rCriteria.get("strictSQLFiltering");
				if(strictMode == null) {
					strictMode = getProperty("strictSQLFiltering");
				}
				if(strictMode != null && ( 
						(strictMode instanceof Boolean && strictMode.equals(Boolean.TRUE)) ||
						(strictMode instanceof String && strictMode.equals("true")) 
						) 
				) {
					strictSQLFiltering = true;
				}
            	Criterion advancedCriterion = parseAdvancedCriteria(rCriteria, req);
            	if(advancedCriterion != null) {
            		criterions.add(advancedCriterion);
            	}
            } else {
                // In simple criteria, textMatchStyle "substring" gives a contains match and
                // "startsWith" gives a prefix match. Any other style gives equality, unless the
                // value is a List.
                boolean isFilter = "substring".equals(req.getTextMatchStyle());
                boolean startsWith = "startsWith".equals(req.getTextMatchStyle());
                for (Iterator i = rCriteria.keySet().iterator(); i.hasNext(); ) {
                    String fieldName = (String) i.next();
                    Object value = castValue(rCriteria.get(fieldName), fieldName, req);
                    Criterion restriction = null;
                    DSField field = getField(fieldName);
                    // Criteria on fields the datasource does not declare are skipped, not
                    // rejected.
                    if (field == null) {
                    	log.info("ignoring criteria for undeclared field '" + fieldName + "'");
                        continue;
                    }
                    String fieldType = field.getType();
                    if (value instanceof List) {
                        restriction = Restrictions.disjunction();
                        for (Iterator j = ((List) value).iterator(); j.hasNext(); ) {
                            ((Disjunction) restriction).add(Restrictions.eq(fieldName, j.next()));
                        }
                    } else if (isFilter && ("text".equals(fieldType) || "string".equals(fieldType))) {
                        restriction = Restrictions.like(getFieldHQLName(field), value.toString(), MatchMode.ANYWHERE);
                    } else if (startsWith && ("text".equals(fieldType) || "string".equals(fieldType))) {
                        restriction = Restrictions.like(getFieldHQLName(field), value.toString(), MatchMode.START);
                    } else if ((isFilter || startsWith) && ("integer".equals(fieldType) || "float".equals(fieldType) || "number".equals(fieldType) || "sequence".equals(fieldType))) {
                    	// {alias} is replaced by Hibernate with the root entity's SQL alias.
                    	// Example: value 12 gives "12%" for startsWith and "%12%" for substring.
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
        // Joins and aliases are added only after all criteria are parsed, because getFieldHQLName
        // fills usedPathAliases while the criteria are built and addAliases reads that map.
        Criteria criteria = session.createCriteria(entityName);
        addJoins(criteria);
        addAliases(criteria);

        addAllCriterions(criteria, criterions);

        // look for paging row requests
        totalRows = -1;
        if (req.isPaged()) {
        	// If the requested range of rows is larger than the batch size,
            // enlarge the batch size to cover the whole requested range.
            if(req.getEndRow() != -1 && (req.getEndRow() - req.getStartRow()) > req.getBatchSize()) { 
                req.setBatchSize(req.getEndRow() - req.getStartRow());
        	}
            // First calculate the total number of rows in the dataset
			criteria.setProjection(Projections.rowCount()); 
            Object rowCount = criteria.uniqueResult();
            // The row count may come back as Integer or Long. Any other result counts as 0 rows.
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
            criteria.setFirstResult((int) req.getStartRow());
        }

        return criteria;
    }
    
    private Criterion parseAdvancedCriteria(Map rCrit, DSRequest dsRequest) throws Exception {
    	return parseCriteriaRecursively(rCrit, dsRequest);    	
    }
    
    private Criterion parseCriteriaRecursively(Map rCrit, DSRequest dsRequest) throws Exception {
    	Criterion criterion = null;
    	ArrayList subCriterions = new ArrayList();
    	Object subCriteria = rCrit.get("criteria");
    	Iterator i;
    	
    	// if there's subcriteria, recursively call this method until we get them all
    	if(subCriteria != null) {
    		// A "criteria" value that is not a List is treated as having no subcriteria.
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
    			// Subcriteria that come back null are dropped, so the junction holds only the
    			// criteria that could be built.
    			if(criterion != null)
    				subCriterions.add(criterion);
    		}
    	}
    	
    	// if this index has a customSQL flag, then return null
    	DSField field = getField((String)rCrit.get("fieldName"));
    	// A field flagged customSQL "true" (any case) returns null, even after its subcriteria
    	// were parsed. The parent junction then leaves it out.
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
    			criterion = Restrictions.conjunction();
    		} else {
    			criterion = Restrictions.disjunction(); 
    		}
    		// "not" collects its subcriteria in a disjunction, so the result is NOT(any of them).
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
		// A type with no simple base type is matched as text.
		if(columnType == null) columnType = "text";
		
		Object objVal = rCrit.get("value");
		// A null value is treated as an empty string, so the toString call below cannot fail.
		if(objVal == null)
			objVal = new String("");
		String value = objVal.toString();
    	
    	if("text".equals(columnType)) // strings

    	{
    		MatchMode matchMode;

			// The first letter is left out of each search so both cases match. For example,
			// "ontains" covers contains, iContains, notContains and iNotContains. iEquals and
			// iNotEqual fall through to EXACT.
			if(operator.indexOf("ontains") != -1)
				matchMode = MatchMode.ANYWHERE;
			else if(operator.indexOf("artsWith") != -1)
				matchMode = MatchMode.START;
			else if(operator.indexOf("ndsWith") != -1)
				matchMode = MatchMode.END;
			else // we might get asked to do an exact match.
				matchMode = MatchMode.EXACT;

			// All case-insensitive operators start with "i". This holds as long as no other
			// operator name starts with that letter.
			if (operator.startsWith("i")) {
				hbCriterion = Restrictions.ilike(getFieldHQLName(thisField), value, matchMode);
    		} else {
                Dialect currentDialect = ((SessionFactoryImplementor)getSessionFactory()).getDialect();  
                // A raw SQL restriction skips MatchMode, so the wildcards are added by hand.
                // Example: startsWith "ab" gives "ab%", endsWith gives "%ab".
                if (currentDialect instanceof MySQLDialect) { // force a case sensitive match on MySQL
                	String sql = "{alias}." + thisField.getBeanPropertyName() + " like binary ?";
                    String compare = value;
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
        	String pattern = value;
        	if(operator.indexOf("ontains") != -1 || operator.indexOf("ndsWith") != -1)
        		pattern = "%" + pattern;
            if(operator.indexOf("ontains") != -1 || operator.indexOf("artsWith") != -1)
            	pattern += "%";
        	// Returns here, so the null exclusion and negation further down are not applied to
        	// numeric fields. Example: "contains" with 12 gives "%12%", "endsWith" gives "%12".
        	return Restrictions.sqlRestriction(sql, pattern, Hibernate.STRING);
    	} else {
    		// For types that are neither text nor numeric, a negated operator returns null, so the
    		// caller adds no restriction. Otherwise "1 = 2" makes the whole match empty.
    		if(negate)
    			return null;
    		else // give back a criterion that matches nothing
    			return Restrictions.sqlRestriction("1 = 2");
    	}

        // Unless in strictSQLFiltering mode, exclude NULL values
        if(!strictSQLFiltering) {
        	// The not-null test is added before the negation below, so a negated operator wraps it
        	// too: NOT(match AND not null) also returns rows whose value is NULL.
        	hbCriterion = Restrictions.and(hbCriterion, Restrictions.isNotNull(getFieldHQLName(thisField)));
        }
        
		if(negate) {
			hbCriterion = Restrictions.not(hbCriterion);
		}		
    	
    	return hbCriterion;
    }

}
