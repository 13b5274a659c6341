package com.belvenix.hibernate;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.TextMatchStyle;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.transform.Transformers;

// DataSource that runs fetch, add, update, remove and custom operations through Hibernate
// sessions and transactions, building HQL/SQL queries from the request criteria.
public class HibernateDataSource extends BasicDataSource implements IHibernateDataSource, RPCManagerCompletionCallback {

	private static Logger log = new Logger(HibernateDataSource.class.getName());

    /**
     * Must match both the escape clause written into each LIKE and the character passed to
     * escapeValueForFilter. A value escaped with one character and matched with another would
     * treat "%" and "_" as wildcards.
     */
    public static final Character ESCAPE_CHARACTER = '~';

	protected String entityName;

    protected Class beanClass;

    protected boolean strictSQLFiltering = false;

	/**
	 * Holds -1 while the row count is unknown, 0 when the count found nothing, and otherwise the
	 * count. It is instance state and is read again on the next fetch.
	 */
	protected long totalRows;

	protected String beanName;

	protected Map<String, PropertyPath> usedPathAliases;

    /**
     * Non-null when this DataSource started the transaction itself. That decides whether the
     * operation commits or rolls back on its own.
     */
    Transaction inlineTransaction = null;
	Transaction currentTransaction = null;

    private DSRequest downloadDsRequest;

    protected DSResponse processRequest(DSRequest req) throws Exception {
        // The nested fetch made by executeDownload copies this flag, and its result is copied back
        // onto this request.
        req.setFreeOnExecute(false);
        // Operations this DataSource does not handle itself go to the superclass.
        String operationType = req.getOperationType();
		// Operation types other than fetch, add, remove, update, custom and replace go to the
		// superclass without validation or transaction handling.
		if (!isFetch(operationType) && !isAdd(operationType) && !isRemove(operationType) && !isUpdate(operationType) && !isCustom(operationType)
               && !operationType.equals("replace")) 
                return super.execute(req);

                // must return if invalid
                DSResponse validationFailure = validateDSRequest(req);
                // Validation runs before any session or transaction is opened, so a failed request
                // touches no database.
                if (validationFailure != null) return validationFailure;

                req.setRequestStarted(true);
                
                req.operationConfig(); // Apply operation config settings.

                String opType = req.getOperationType();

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
                // Only the first primary key is used. With a composite key, the lookup uses just
                // that one value.
                List pks = getPrimaryKeys();
                if (pks.size() > 0) {
                    primaryKey = pks.get(0);
                    id = (Serializable)req.getFieldValue(primaryKey);
                }

                Object record = null;
                // For update and remove, the existing record is loaded in a separate session that
                // is closed at once, so it arrives detached. With no id value, record stays null.
                if(isRemove(req.getOperationType()) || isUpdate(req.getOperationType())) {
                    Session readSession = getSessionFactory().openSession();    
                    if (id != null)
                        record = readSession.get(entityName, id);
                    readSession.close();
                }

                // Figure out if we should start a transaction or simply use a session.
                Transaction trx = null;
                Session session = null;

                // Three paths follow. Join the request's current transaction; or auto-start a
                // shared one; or start a private one stored in inlineTransaction, which this
                // method then commits or rolls back.
                if (shouldAutoJoinTransaction(req)) {
                    trx = (Transaction) getTransactionObject(req);
                    
                    // If no transaction currently available, and auto-starting transactions
                    // is enabled, then obtain a transaction from transaction helper
                    if (trx == null) {   
                        if (shouldAutoStartTransaction(req, false)) {
                            trx = getOrStartTransaction(req);
                        } else {
                            
                            trx = (Transaction) HibernateTransaction.startTransaction(null);
                            this.inlineTransaction = (Transaction) trx; 
                        }
                        if (trx != null) {
                            req.setPartOfTransaction(true);
                        }
                    }
                } else {
                    trx =(Transaction) HibernateTransaction.startTransaction(null);
                    this.inlineTransaction = (Transaction) trx; 
                }
                this.currentTransaction = trx;
                
                session = HibernateTransaction.getTransactionSession(trx);
                // Reset for every request so path aliases from a previous request are not reused.
                usedPathAliases = new HashMap<String, PropertyPath>();
                try {

                    DSResponse dsResponse = new DSResponse(this);
                    dsResponse.setSuccess();

                    Map operationBinding = req.getDataSource().getOperationBinding(req.getOperationType(), req.getOperationId());
                    String customHQL = null;
                    String customSQL = null;
                    if (operationBinding != null) {
                        customHQL = (String)operationBinding.get("customHQL");
                        customSQL = (String)operationBinding.get("customSQL");
                    }

                    if (isCustom(opType)) {
                        // A custom operation with neither customHQL nor customSQL returns success
                        // with no data and runs nothing.
                        if (customHQL == null && customSQL == null) { 
                            log.warn("Operation '" + (operationBinding != null ? operationBinding.get("operationId") : req.getOperationId()) + "' on " +
                                     "DataSource '" + req.getDataSource().getName() + "' is of type 'custom', " +
                                     "but does not specify a 'customSQL' or 'customHQL' property. This is not " + 
                                     "valid - 'custom' operations have no built-in behavior");
                            return dsResponse;  
                        }
                    }

                    // The write branch covers add, update, remove and replace. It covers custom
                    // only when the binding's sqlType is "update", and operationBinding is
                    // non-null there because of the check above. Other custom operations run as
                    // fetches.
                    if (!isFetch(opType) && (!isCustom(opType) || "update".equals(operationBinding.get("sqlType")))) {
                        //handle custom operation cases
                        if (customSQL != null || customHQL != null) { 
                            
                            HashMap parameters = new HashMap();
                            // Templates receive criteria and values in the form produced by
                            // replaceCriteriaValuesWithVariableNames. The real values are bound
                            // afterwards by attachNamedParameters.
                            Map criteriaNames = replaceCriteriaValuesWithVariableNames(req.getCriteria());
                            Map valueNames = replaceCriteriaValuesWithVariableNames(req.getValues());

                            parameters.put("criteria", criteriaNames);
                            // "where" is a second name for the same criteria map in templates.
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
                            attachNamedParameters(q, req.getCriteria());
                            // Values are bound after criteria, so a name present in both is bound
                            // last with the value from values.
                            attachNamedParameters(q, req.getValues());
                            
                            int affectedRows = q.executeUpdate();
                            dsResponse.setAffectedRows(affectedRows);
                            // Zero affected rows only logs a warning. The response stays
                            // successful, but caches are invalidated only when rows changed.
                            if (affectedRows > 0) {
                                dsResponse.setInvalidateCache(true);
                            } else {
                            	log.warning(opType + " operation affected no rows");
                            }
                            // Response data for a custom write: remove returns the criteria, add
                            // and update return the values, and custom returns none.
                            if (isRemove(opType)) {
                                dsResponse.setData(req.getCriteria());
                            } else if (!isCustom(opType)) {
                                dsResponse.setData(req.getValues());
                            }
                        } else if (isRemove(opType)) { 
                            try {
                                // Deletes the instance loaded earlier in the separate read
                                // session.
                                session.delete(entityName, record);
                            } catch (Exception e) {
                                log.error("Failed to delete record: "+DataTools.prettyPrint(record));
                                throw e;
                            }
                            dsResponse.setData(req.getCriteria());
                        } else if (isDownload(opType)) {
                           return executeDownload(req);
			} else {
                            List valueSets = req.getValueSets();
                            
                            // add of several records at once: save each value set separately
                            if (isAdd(req.getOperationType()) && valueSets.size() > 1) {
                        	Iterator i = valueSets.iterator();
                	        while(i.hasNext()) {
                        	    Map rec = (Map)i.next();
                        	    if (beanClass != null) {
                        	        // With a bean class, the bean is built from entityName, so
                        	        // entityName must be a class name Reflection can instantiate.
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

        		        // With no loaded record (an add, or an update whose id matched nothing), a
        		        // fresh bean or map is built and saveOrUpdate stores it as new.
        		        if (record == null) {
            			    if (beanClass != null) {
                				record = Reflection.instantiateClass(entityName);
                			} else {
                				record = new HashMap();
                			}
        	                }
                                if (record instanceof Map) {
                                	// When record is a Map, we merge the request values into this Map.
                                    record = DataTools.mapMerge(req.getValues(), (Map)record);
                                } else {

        			    // LockMode.NONE reattaches the detached record to this session without a
        			    // database lock or version check. The values set next are then tracked by
        			    // this session.
        			    if (isUpdate(req.getOperationType())) {
                                	// Lock the object.
                        		session.lock(record, LockMode.NONE);
        			    }
                                    setProperties(req.getValues(), record, req);
                                }
				try {
                                    session.saveOrUpdate(entityName, record);
                                    // The transaction's operation count grows only after the save
                                    // succeeds.
                                    HibernateTransaction.incrementTransactionOpCount(trx);
				} catch (Exception e) {
        				log.error("Failed to saveOrUpdate record of type: "+record.getClass().getName()+" with values: "+DataTools.prettyPrint(record)+" exception: "+e);
        				throw e;
				}

                                dsResponse.setData(record);
                            }
                        }

                    } else { 
                        // handle fetches

        		List  results = null;  
        		if (customHQL == null && customSQL == null) { 

                            // use criteria API to do the query
        		    if ("criteria".equals(this.getProperty("queryVia"))) {
                                Criteria criteria = buildCriteria(req, session);
                                // A totalRows of 0 returns an empty list without running the
                                // criteria query.
                                if (this.totalRows == 0) {
                		           results = new ArrayList();
                        		} else {
            				    List sortBy = req.getSortByFields();
            				    Iterator i = sortBy.iterator();
                        		    while(i.hasNext()) {
                        			String sortByField = (String)i.next();
                        			// A leading "-" means descending order. The name is trimmed
                        			// after removing it.
                        			DSField field = this.getField(sortByField.startsWith("-") ? sortByField.substring(1).trim() : sortByField);
                                                    if (field != null) {
                                                        // Fields whose customSQL is "true"
                                                        // (case-insensitive) are left out of the ordering.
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
                        		if (results!=null && !results.isEmpty() && results.get(0).getClass().isArray() ) {
                        		    List resultObjects = new ArrayList();
                        		    Iterator resultIterator = results.iterator();
                        		    while (resultIterator.hasNext()) {
                            			Object singleResult[] = (Object[])resultIterator.next();
                            			resultObjects.add(((Object[])singleResult)[0]);
                            		    }
                            		    results = resultObjects;
                        		}
                    		    }

        		    } else { // use straight HQL to do the query

                            String qStr = "select " + beanName;
                        	String qSelect = "";
                        	String qFrom = "";
				int beanNameCounter = 1;
                        	
                        	Map<String, String> fromBeans = new HashMap<String, String>(); 
                            
                            // handle outer joins
                            for (Object fieldObject : this.getFields()) {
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
								// Each join alias is also added to the select list. Because of
								// this, HQL rows come back as Object[] with the root entity at
								// index 0, which is why only element 0 is kept after the query
								// runs.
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

				qStr += qSelect + " from " + entityName + " " + beanName + qFrom;
                        	// The count query counts the first primary key and has no joins. It
                        	// can share wherePart with the main query only because every criteria
                        	// clause refers to beanName.property and never to a join alias.
                        	String qCountStr = "select count (" + beanName + "." + getPrimaryKey() + ") from " + entityName +
                                                		  " " + beanName;
                        	                                
                            String wherePart    = "";
                            String orderByPart  = "";

                            int parameterCounter = 0;             // how many parameters we have used so far
                            List<String>    parameterNames          = new ArrayList<String>();
                            List<Object>    parameters              = new ArrayList<Object>();
                            List<Class>     beanParametersTypes     = new ArrayList<Class>();

                            
                            Map<String,Object> criteria = (Map<String,Object>)req.getCriteria();
                            if (criteria != null) {

                                // strictSQLFiltering is reset for each advanced request. It is
                                // taken from the criteria first, then from the DataSource
                                // property, and stays on the instance for the parse that follows.
                                if (isAdvancedCriteria(criteria)) {
								    this.strictSQLFiltering = false;
									Object strictMode = (Object) criteria.get("strictSQLFiltering");
									if (strictMode == null) strictMode = this.getProperty("strictSQLFiltering");
									if (strictMode != null) {
                            		this.strictSQLFiltering = (Boolean)DataTools.castValue(strictMode, Boolean.class);
								    }

                                    // Advanced criteria bring their own where clause and parameter
                                    // lists. The simple-criteria numbering below is not used with
                                    // them.
                                    CriteriaPart criteriaPart = parseAdvancedCriteria(criteria, 0);
                                    if (criteriaPart != null) {
                                        wherePart = criteriaPart.wherePart;
                                        parameterNames.addAll(criteriaPart.parameterNames);
                                        parameters.addAll(criteriaPart.parameters);
                                        beanParametersTypes.addAll(criteriaPart.beanParameterTypes);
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

                                        
                                        // For map entities the type comes from Hibernate class
                                        // metadata. For beans it comes from the bean class
                                        // property.
                                        if (this.beanClass == null) {

                                            // We're dealing with maps, not beans
                                            propertyType = session.getSessionFactory().getClassMetadata(entityName).getPropertyType(propertyName).getReturnedClass();

                                        } else {
                                            
                                            // Look up the property type on the bean class
                                            propertyType = DataTools.getPropertyType(this.beanClass, propertyName);
                                            
                                        }
                                		// A null criterion becomes "is null" and adds no
                                		// parameter.
                                		if (value == null) {
                                    		if(!"".equals(wherePart)) wherePart+=" and ";
                                    		wherePart += beanName+"."+propertyName+" is null";

                                		} else if (value instanceof Iterable) {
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
                                                    beanParametersTypes.add(propertyType);
                                                    
                                                } catch (Exception ex) {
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
                                                
                                                if(hasNulls) wherePart += "("+beanName+"."+propertyName+" is null)";
                                                else wherePart += "1=2";
                                                
                                            }
                                            
                                        } else if (DataTools.isTextType(propertyType)) {

                                            // Ok, getting here because we should treat a field as a text field

                                            if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle())) {
                                            	if(!"".equals(wherePart)) wherePart+=" and ";
                                            	wherePart += "(lower("+beanName+"."+propertyName+") like lower(:p"+parameterCounter+") escape '"+ESCAPE_CHARACTER+"')";
                                            	parameterNames.add("p"+parameterCounter++);
                                            	parameters.add("%"+escapeValueForFilter(value, ESCAPE_CHARACTER.charValue())+"%");
                                                beanParametersTypes.add(propertyType);
                                            } else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle())) {
                                            	if(!"".equals(wherePart)) wherePart+=" and ";
                                            	wherePart += "(lower("+beanName+"."+propertyName+") like lower(:p"+parameterCounter+") escape '"+ESCAPE_CHARACTER+"')";
                                            	parameterNames.add("p"+parameterCounter++);
                                            	parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue())+"%");
                                                beanParametersTypes.add(propertyType);
                                            } else {
                                                Object typedParameterValue = null;
                                                try {
                                                    typedParameterValue = DataTools.castValue(value, propertyType);                                                        
                                                } catch (Exception ex) {
                                                    log.warn("Failed to cast value for field '" +
                                                        fieldName + "'.\n" + ex.getMessage() + "\nSkipping.");
                                                    // A value that cannot be cast drops the whole
                                                    // criterion for this field.
                                                    continue;
                                                }
                                    		if(!"".equals(wherePart)) wherePart+=" and ";
                                    		wherePart += "(lower("+beanName+"."+propertyName+") = lower(:p"+parameterCounter+"))";
                                    		parameterNames.add("p"+parameterCounter++);
                                    		parameters.add(typedParameterValue);
                                            beanParametersTypes.add(propertyType);
                                            }
                                		} else if (DataTools.isNumberType(propertyType)) {
                                            
                                            // Ok, getting here because we should treat a field as a number field
                                            
                                            if (TextMatchStyle.SUBSTRING.getValue().equals(req.getTextMatchStyle())) {
                                            		if(!"".equals(wherePart)) wherePart+=" and ";
                                            		wherePart += "(lower(concat("+beanName+"."+propertyName+",''))" +
                                                                " like lower(:p"+parameterCounter+") escape '"+ESCAPE_CHARACTER+"')";
                                            		parameterNames.add("p"+parameterCounter++);
                                            		parameters.add("%"+escapeValueForFilter(value, ESCAPE_CHARACTER.charValue())+"%");
                                                    beanParametersTypes.add(String.class);
                                            } else if (TextMatchStyle.STARTS_WITH.getValue().equals(req.getTextMatchStyle())) {
                                            		if(!"".equals(wherePart)) wherePart+=" and ";
                                            		wherePart += "(lower(concat("+beanName+"."+propertyName+",''))" +
                                                                 " like lower(:p"+parameterCounter+") escape '"+ESCAPE_CHARACTER+"')";
                                            		parameterNames.add("p"+parameterCounter++);
                                            		parameters.add(escapeValueForFilter(value, ESCAPE_CHARACTER.charValue())+"%");
                                                    beanParametersTypes.add(String.class);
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
                                                    beanParametersTypes.add(propertyType);
                                            }

                                        } else { // Ok, not list, not text and not number... 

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
                                            beanParametersTypes.add(propertyType);
                                            
                                        }

                                	}
                                }
                            }
                        	List<String> sortBy = req.getSortByFields();
                        	for (String fieldName : sortBy) {
			    		DSField field = getField(fieldName.startsWith("-") ? fieldName.substring(1) : fieldName);
			    		if (field == null) {
			    			log.warn("Field name: '" + fieldName + "' specified in sort-by is not defined in data source. Skipping.");
			    			continue;
			    		}
                                String propertyName = field.getBeanPropertyName();
                                		if(!"".equals(orderByPart)) orderByPart+=", ";
                                		if (fieldName.startsWith("-")) {
                                    	orderByPart += beanName+"."+propertyName+" desc";
                                		} else {
                                    		orderByPart += beanName+"."+propertyName;
                                		}
                            }

                            // The same where clause restricts the count query. Order by is added
                            // only to the main query.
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
                            // Every parameter is cast again to its recorded type and bound to both
                            // queries. The names, values and types lists must stay index-aligned.
                            for (int i=0; i<parameters.size(); i++) {
                                Object parameterValue = parameters.get(i);
                                Class beanParameterType = beanParametersTypes.get(i);

                                Object typedParameterValue = DataTools.castValue(parameterValue, beanParameterType);
                                
                                q.setParameter(parameterNames.get(i), typedParameterValue);
                                qCount.setParameter(parameterNames.get(i), typedParameterValue);
                                log.debug("Parameter "+parameterNames.get(i)+": "+typedParameterValue);
                            }

                            // -1 marks "not counted". Unpaged fetches replace it with the result
                            // size further down.
                            this.totalRows = -1;
                            if(req.isPaged()) {
                                
                                if (req.getEndRow() != -1) {  
                                    // The batch size is widened to the requested range so that one
                                    // page covers startRow..endRow. Example: start 0, end 75,
                                    // batch 50 gives batch 75.
                                    if(req.getEndRow() - req.getStartRow() > req.getBatchSize()) {
                                        req.setBatchSize(req.getEndRow() - req.getStartRow());
                                    }
                                }

                                // The count query runs only for paged requests.
                                java.lang.Long rowCount = Long.parseLong(qCount.uniqueResult().toString());
                                this.totalRows = rowCount==null ? 0 : rowCount;
                                q.setFirstResult((int)req.getStartRow());
                                q.setMaxResults((int)req.getBatchSize());
                            }
                                           

                            results = null;
                            // When the count is zero, the main query is skipped.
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
                                        resultObjects.add(((Object[])singleResult)[0]);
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
                                
                                

                                // An alias that parses as an integer is treated as a position in
                                // the select list. It is replaced below by the text of that select
                                // item, and missingAliases is set.
                                aliases = q.getReturnAliases();
                                if (aliases != null && queryString.trim().toLowerCase().startsWith("select ")) {


                                    // Ok, let's see if we have all the aliases, particularly when they are null
                                    // This usually happens when the select was done for objects, like this:
                                    // select object, count(object) from table
                                    String selectClause = queryString.trim().substring(7, queryString.trim().toLowerCase().indexOf(" from "));

                                    ((SessionFactoryImpl)getSessionFactory()).getDialect();

                                    String fieldNames[] = new String[aliases.length];



                                    // Splits the select clause on top-level commas only. Commas
                                    // inside parentheses or single quotes are ignored. Example:
                                    // "a.name, count(a.id), 'x,y'" yields three items.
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
                                                // A leading three-character sequence `"[ and a
                                                // trailing `"] are stripped from each item.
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
                                        if (field != -1) {
                                            missingAliases = true;
                                            aliases[i] = fieldNames[field].trim();
                                            // Names with spaces or operators are probably
                                            // expressions. They are still used as keys, but a
                                            // warning suggests giving them an alias.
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
                                // Custom SQL rows are always returned as maps keyed by column
                                // alias.
                                q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
                            }
                            
                            // attach named parameters
                            attachNamedParameters(q, req.getCriteria());
                            attachNamedParameters(q, req.getValues());
                            
                            // run the query
                            results = q.list();
                            // Custom fetches are not paged. totalRows is the full result size.
                            this.totalRows = results.size();

                            // Now that we have what we have, let's see if we need to patch it
                            if (aliases != null && missingAliases) {
                            
                                // ok, we have the results, but with metadata missing. 
                                // the field names are in the aliases array.
                                for (int i=0; i<results.size(); i++) {
                                    Object values[] = (Object[])results.get(i);
                                    Map map = new HashMap();
                                    
                                    for (int j=0; j<values.length; j++) {
                                        map.put(aliases[j], values[j]);
                                    }
                                    
                                    results.set(i,map);
                                    
                                }                                
                            }
                        }
                        if (this.totalRows == -1) {
                			this.totalRows = (long)results.size(); // set it the total size
                        }
                        dsResponse.setTotalRows(this.totalRows);

                        long startRow = 0;
                        long endRow = 0;
                		// With no rows, startRow and endRow are both 0. Otherwise endRow is
                		// exclusive, so startRow 20 with 10 rows gives endRow 30.
                		if (this.totalRows != 0) {
                			startRow = req.getStartRow();
                			endRow = startRow + results.size(); // do not decrement! endRow is the row number following the end
                            
                		}                        
                        dsResponse.setStartRow(startRow);
                        dsResponse.setEndRow(endRow);
                        dsResponse.setData(results);
                    }
                    
                    // Commits only a transaction this operation started. Joined or auto-started
                    // transactions are completed elsewhere. The early returns above leave before
                    // this point.
                    if (inlineTransaction!=null) {
                        HibernateTransaction.commitTransaction(trx);
                    }
        
                    return dsResponse;
        
                } catch(Exception ex) {
                    
                    // In the case of error, nuke transaction if
                    // one is owned by this operation
                    if (this.inlineTransaction!=null) {
                        // Only a transaction owned by this operation is rolled back. The exception
                        // is rethrown unchanged.
                        HibernateTransaction.rollbackTransaction(trx);
                    }
                    
                    // Rethrow so the caller handles the error
                    throw ex;
                }

        }

        /**
         * Runs a separate fetch with the same criteria and RPCManager. When the result is a list,
         * it is reduced to a single record.
         */
        public DSResponse executeDownload(DSRequest req) throws Exception {

           	req.getDownloadFieldName();
		Map criteria = req.getCriteria();

        	downloadDsRequest = new DSRequest(getName(), "fetch");
        	downloadDsRequest.setRPCManager(req.getRPCManager());
                downloadDsRequest.setCriteria(criteria);
                downloadDsRequest.setFreeOnExecute(req.getFreeOnExecute());

                DSResponse resp = downloadDsRequest.execute();
                req.setFreeOnExecute(downloadDsRequest.getFreeOnExecute());

		if (resp.getData() instanceof List)
			resp.setData(forceSingle(resp.getDataList()));

		return resp;
        }

        /**
         * Binds only the keys the query declares as named parameters. Other keys are ignored, and
         * an empty or null map binds nothing. Long, Integer, Float and Double use typed setters;
         * anything else uses setParameter.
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
         * Holds a where fragment with its parameters. parameterNames, parameters and
         * beanParameterTypes are parallel lists indexed together.
         */
        private class CriteriaPart {
            String wherePart = "";
            int nextParameterNumber = 0; // what is the next parameter number to use in this part
            List<String> parameterNames = new ArrayList<String>();
            List<Object>    parameters = new ArrayList<Object>();
            List<Class>     beanParameterTypes = new ArrayList<Class>();
        }        

	public static String escapeValueForFilter(Object value, char escapeChar) {
  	    // A null value becomes an empty string, so the LIKE patterns built from it are just "%" or
  	    // "%%".
  	    if (value == null) return "";
            String stringValue = value.toString();
            // The escape character is doubled first, so the escapes added for "_" and "%" are not
            // doubled again. With '~', "a~b_c%" becomes "a~~b~_c~%". replaceAll reads escapeChar
            // as a regex pattern, and '~' has no special meaning there.
            stringValue = stringValue.replaceAll(""+escapeChar, ""+escapeChar+escapeChar);
            stringValue = stringValue.replaceAll("_", ""+escapeChar+"_");
            stringValue = stringValue.replaceAll("%", ""+escapeChar+"%");
            return stringValue;
	}
        
}
