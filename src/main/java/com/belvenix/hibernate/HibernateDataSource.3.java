package com.belvenix.hibernate;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.util.DataTools;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DataSource bound to Hibernate entities. Advanced filter criteria are translated into
 * HQL where clauses with named parameters.
 */
public class HibernateDataSource
        extends BasicDataSource implements IHibernateDataSource, RPCManagerCompletionCallback {

    private static Logger log = new Logger(HibernateDataSource.class.getName());

    /**
     * Escape character used for wildcards in "like" patterns passed as query parameters.
     */
    public final static Character ESCAPE_CHARACTER = '~';

    /**
     * beanName is the alias put in front of every property in the generated fragments, as in
     * "beanName.propertyName". entityName selects the Hibernate class metadata when beanClass is
     * null.
     */
    protected String entityName,
            beanName;
    /**
     * When set, property types are read from this class through DataTools instead of from
     * Hibernate metadata.
     */
    protected Class beanClass;

    /**
     * One translated criterion: an HQL fragment plus three lists that run in parallel. Index i of
     * parameterNames, parameters and beanParameterTypes describes the same named parameter, so
     * every path adds to all three in the same order. nextParameterNumber is the first number this
     * part has not used.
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
     * When false (the default), the generated HQL spells out null handling. Equality and lower
     * bounds exclude nulls, while negations and upper bounds include them. When true, most
     * predicates are plain comparisons and nulls follow SQL rules.
     */
    protected boolean strictSQLFiltering = false;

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

        // Returning null means "skip this criterion". An enclosing and/or group then leaves it out
        // entirely, which differs from the "1=1" and "1=2" fragments that still take part in the
        // group.
        Object operator = criteria.get("operator");

        CriteriaPart criteriaPart;

        if (operator == null) {
            log.warn("Found criterion with a null operator. Skipping.");

            return null;
        }

        criteriaPart = new CriteriaPart();
        // Placeholder names are "p" followed by a running number. The caller passes in the first
        // free number, and each part hands back its next free number in nextParameterNumber. This
        // keeps placeholders unique across the whole where clause. For example, if the first child
        // of an "and" group binds p0 and p1, the second child starts at 2 and writes ":p2".
        criteriaPart.nextParameterNumber = nextParameterNo;

        String op = operator.toString(),
                fieldName = null;

        //****************************** common part ******************************
        try {
            // A missing fieldName makes get return null and toString throw. The exception is
            // swallowed so that group operators, which carry no field, pass through. Simple
            // operators stop at the null check further down.
            fieldName = criteria.get("fieldName").toString();
        } catch (Exception ex) {
            //do nothing here, fieldName is null in case of AND/OR/NOT operator
        }

        // Read for every criterion but used only by the and/or/not groups.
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

            // The criterion is copied before its operator is rewritten, so the caller's map still
            // says "not". Negation is "not" around the "or" of the sub-criteria. With sub-criteria
            // A and B the result is "not ((A or B))", which matches rows where none of them holds.
            Map<String, Object> newCriteria = new HashMap(criteria);
            newCriteria.put("operator", "or");
            criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

            // If every sub-criterion was skipped, the "or" returns null and the negation is
            // skipped with it, so no "not ()" is ever produced.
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

            List<CriteriaPart> restrictions = new ArrayList<CriteriaPart>();

            for (Object criterion : ((Iterable) subCriteria)) {
                if (criterion instanceof Map) {
                    // Each child starts numbering where the last accepted child stopped. Skipped
                    // children return null and use no numbers, so the counter only moves on a
                    // non-null result.
                    CriteriaPart restriction = parseAdvancedCriteria((Map) criterion, criteriaPart.nextParameterNumber);

                    if (restriction != null) {
                        restrictions.add(restriction);
                        criteriaPart.nextParameterNumber = restriction.nextParameterNumber;
                    }
                } else
                    log.warn("Found sub-criterion that is not instance of Map " +
                            "in criterion '" + op + "'. Skipping.");
            }

            // A group whose children were all skipped returns null, so its own parent ignores it
            // too; empty parentheses are never emitted.
            if (restrictions.size() > 0) {
                for (CriteriaPart restriction : restrictions) {
                    // The separator goes in only before the second and later fragments. The joined
                    // list is then wrapped in parentheses so the "or" cannot bind to operators
                    // around it, as in "C and (A or B)".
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

            // Same rule as the "or" group: no accepted child means the whole "and" is skipped
            // rather than becoming an always-true or always-false test.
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
            // Regular-expression operators are dropped like a skipped criterion. Inside an and/or
            // group they neither restrict nor exclude rows.
            return null;

        } else if ("iregexp".equalsIgnoreCase(op)) {
            return null;
        }
        //**************************************************************************

        //****************************** simple operators **************************
        if (fieldName == null) {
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
            // The resolved type drives every cast, the date mismatch checks and the choice between
            // text and number branches below.
            propertyType = DataTools.getPropertyType(beanClass, propertyName);
        }

        Object value = criteria.get("value"),
                start = criteria.get("start"),
                end = criteria.get("end");
        //**************************************************************************

        if ("equals".equalsIgnoreCase(op)) {

            // A date property compared with a non-date value, or a non-date property with a date,
            // is rejected before any cast is tried. castValue is therefore never asked to convert
            // between dates and other types here. A null value skips this check.
            if ((value != null) && ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
                    (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass())))) {

                //skip. types don't match

                log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

                if (strictSQLFiltering) {
                    // In strict mode "x <> x" is never true: it is false for a non-null column and
                    // unknown for a null one, so no row matches. The non-strict "1=2 and ..." is
                    // also always false. Appending with "+=" gives the same text only because
                    // wherePart is still empty at this point.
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

            // With no value, non-strict mode turns equality into "is null". Strict mode binds the
            // null as a parameter, and under SQL rules "x = null" is unknown for every row, so
            // nothing matches.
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

            // Non-strict mode adds an explicit "is not null" so a null column never passes an
            // equality test, whatever the database does with the comparison.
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
                // non-null row, and non-strict "1=1 or ..." keeps every row.
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " = " + beanName + "." + propertyName;
                } else {
                    criteriaPart.wherePart += "1=1 or " + beanName + "." + propertyName + " is null";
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
                        criteriaPart.wherePart += "1=1 or " + beanName + "." + propertyName + " is null";
                    }

                    return criteriaPart;
                }
            }

            if (value == null) {
                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    // With no value, non-strict notEqual keeps every row whose column is set.
                    criteriaPart.wherePart = beanName + "." + propertyName + " is not null";

                    return criteriaPart;
                }
            }

            // Strict mode stops at a plain "<>", so rows with a null column drop out because SQL
            // leaves the comparison unknown.
            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber;
                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                criteriaPart.parameters.add(value);
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            }

            // Casting both sides to binary makes MySQL compare bytes, so the comparison is
            // case-sensitive there; default MySQL collations compare text case-insensitively. The
            // "or is null" keeps null rows, which count as different from any value.
            if ((DataTools.isTextType(propertyType))
                    && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) <> " +
                        "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " or " +
                        beanName + "." + propertyName + " is null" + ")";
            } else {
                // With next number 3 this reads "(bean.prop <> :p3 or bean.prop is null)".
                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " <> :p" + criteriaPart.nextParameterNumber +
                        " or " + beanName + "." + propertyName + " is null" + ")";
            }

            // The placeholder was written with the current number before this increment, so the
            // name added here matches it. ":p3" pairs with "p3", and the counter becomes 4 for the
            // next criterion.
            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
            criteriaPart.parameters.add(value);
            criteriaPart.beanParameterTypes.add(propertyType);

            return criteriaPart;

        } else if ("greaterThan".equalsIgnoreCase(op)) {

            if ((value != null) && ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
                    (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass())))) {

                //skip. types don't match

                log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

                // "x <> x and x is null" can never be true, so a mismatched greaterThan matches
                // nothing in strict mode.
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
                    criteriaPart.wherePart = beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber;
                    criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                    criteriaPart.parameters.add(value);
                    criteriaPart.beanParameterTypes.add(propertyType);

                    return criteriaPart;
                } else {
                    // Without a value, non-strict mode drops the ordering test: "1=1" keeps every
                    // row.
                    criteriaPart.wherePart = "1=1";

                    return criteriaPart;
                }
            }

            // A value that cannot be ordered falls to the same always-false result as a type
            // mismatch, logged separately.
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
                        // In non-strict mode greaterThan and greaterOrEqual exclude nulls, while
                        // lessThan and lessOrEqual include them, so a null column behaves as lower
                        // than any value. With rows null, 3 and 7: "greater than 5" matches only
                        // 7, and "less than 5" matches null and 3.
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

            if ((value != null) && ((Date.class.isAssignableFrom(propertyType) && !Date.class.isAssignableFrom(value.getClass())) ||
                    (!Date.class.isAssignableFrom(propertyType) && Date.class.isAssignableFrom(value.getClass())))) {

                //skip. types don't match

                log.warn("Trying to compare " + (Date.class.isAssignableFrom(propertyType) ? "date" : propertyType.getName()) + " type field '" + fieldName + "' with " + (Date.class.isAssignableFrom(value.getClass()) ? "date" : value.getClass().getName()) + " type value in criterion '" + op + "'");

                if (strictSQLFiltering) {
                    criteriaPart.wherePart = beanName + "." + propertyName + " <> " + beanName + "." + propertyName + " and " + beanName + "." + propertyName + " is null";
                } else {
                    // A mismatched lessThan in non-strict mode keeps only rows whose column is
                    // null. This fits nulls sorting below every value; the greaterThan mismatch
                    // keeps none.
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
                        // Null rows pass an upper bound in non-strict mode, in line with nulls
                        // sorting lowest.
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
                        // lessOrEqual keeps nulls the same way as lessThan; only the boundary
                        // value itself differs.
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

            // Each bound is checked on its own and a null bound passes. One mismatching bound
            // rejects the whole range, in non-strict mode as "1=2".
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
                // start and end are cast separately; if either cast fails, the range matches
                // nothing.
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

            // between uses exclusive bounds. With start 10 and end 20, rows holding 10 or 20 do
            // not match, but 15 does. A start alone gives "> start and not null", an end alone
            // gives "< end or is null", and neither gives "1=1" in non-strict mode.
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
                        if (Comparable.class.isInstance(end)) {
                            if ((DataTools.isTextType(propertyType))
                                    && "mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                                criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) > " +
                                        "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " and " +
                                        "cast (" + beanName + "." + propertyName + " as binary) < " +
                                        "cast (:p" + (criteriaPart.nextParameterNumber + 1) + " as binary)";
                            } else {
                                // Placeholders n and n+1 are written before either increment, so
                                // the two adds below must stay in start-then-end order to line up
                                // with them.
                                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > :p" + criteriaPart.nextParameterNumber + " and " + beanName + "." + propertyName + " < :p" + (criteriaPart.nextParameterNumber + 1);
                            }

                            if (!strictSQLFiltering) {
                                criteriaPart.wherePart += " and " + beanName + "." + propertyName + " is not null";
                            }

                            // The opening parenthesis from either branch above is closed only
                            // here, after the optional null guard, so the guard sits inside the
                            // group.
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
                    // A start value that cannot be ordered makes the range match nothing in both
                    // modes, without checking end.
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
                            // An end bound alone keeps null rows, as lessThan does.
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
                                // HQL "between" includes both bounds. With 10 and 20, rows holding
                                // 10 or 20 match, unlike the exclusive between operator.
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
                            // An inclusive upper bound alone: values up to and including end, or
                            // null.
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
                // The range is compared as lower-case text only when the cast start is text or a
                // number. Anything else, such as a date, falls back to the case-sensitive between.
                // Because numbers are compared as strings, order is textual: "10" sorts before
                // "9", so a numeric column holding 10 is not between "9" and "99".
                if (DataTools.isTextType(start.getClass()) || DataTools.isNumberType(start.getClass())) {
                    if (end == null) {
                        if (strictSQLFiltering) {
                            criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) > lower(:p" + criteriaPart.nextParameterNumber + ")" + " and " + "lower(concat(" + beanName + "." + propertyName + ",'')) < :p" + (criteriaPart.nextParameterNumber + 1) + ")";

                            criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                            // The bound is passed as its string form and typed String, because
                            // concat and lower turn the column side into text.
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
                            // The fallback re-parses a copy of the original criterion, so the
                            // bounds are cast again from their raw values. It starts at the same
                            // parameter number because nothing has been bound yet.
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
                // An end that is neither text nor a number falls back to the case-sensitive
                // between, as for start.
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
                    // An end bound alone: lower-case text below it, or null.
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
                            // Inclusive variant of the text range. With "a" and "c", a column
                            // holding "C" matches because both sides are lower-cased.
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
                    // The inclusive fallback keeps inclusiveness by rewriting to betweenInclusive,
                    // not between.
                    Map<String, Object> newCriteria = new HashMap<String, Object>(criteria);
                    newCriteria.put("operator", "betweenInclusive");

                    criteriaPart = parseAdvancedCriteria(newCriteria, criteriaPart.nextParameterNumber);

                    return criteriaPart;
                }

            } else if (end != null) {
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
            // When a cast fails, the positive text operators (iEquals, contains, startsWith,
            // endsWith and their i-forms) match nothing with "1=2". The negative ones (iNotEqual
            // and the not-forms) match everything with "1=1", so a bad value never hides rows
            // behind a negation.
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
                // With no value, only text and number properties are handled; any other type makes
                // iEquals match nothing.
                if (!DataTools.isTextType(propertyType) && !DataTools.isNumberType(propertyType)) {
                    log.warn("Found criterion '" + op + "' with field '" + fieldName + "'" +
                            " that is neither instance of String " + "nor instance of Character " +
                            "nor instance of Number.\nReturning predicate '1=2' (always false).");

                    criteriaPart.wherePart = "1=2";
                    return criteriaPart;
                }

                // With no value, iEquals keeps only rows whose column is set and renders as the
                // empty string, such as '' in a text column.
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) = '' and " + beanName + "." + propertyName + " is not null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType)) {
                // Both sides are lower-cased, and concat with '' turns a numeric column into text,
                // so a column holding 42 matches the value "42". The value goes in as its string
                // form, typed String.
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

                // With no value, iNotEqual keeps rows that are null or do not render as the empty
                // string: the exact complement of iEquals with no value.
                criteriaPart.wherePart = "(" + "lower(concat(" + beanName + "." + propertyName + ",'')) <> '' or " + beanName + "." + propertyName + " is null" + ")";

                return criteriaPart;
            }

            if (DataTools.isTextType(propertyType) || DataTools.isNumberType(propertyType)) {
                // Null rows count as not equal to any value, so they are kept.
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

                // With no value, contains keeps every row whose column is set.
                criteriaPart.wherePart = beanName + "." + propertyName + " is not null";

                return criteriaPart;
            }

            // The three like forms differ only in where "%" goes: contains binds "%v%", startsWith
            // "v%", endsWith "%v". For example, contains "ab" binds "%ab%".
            if (DataTools.isTextType(propertyType)) {
                if ("mysql".equalsIgnoreCase(this.getHibernateDialectAsSmartClientDbType())) {

                    // The binary cast makes like case-sensitive on MySQL. Case-insensitive
                    // matching is left to the i-prefixed operators, which use lower().
                    criteriaPart.wherePart = "(" + "cast (" + beanName + "." + propertyName + " as binary) like " +
                            "cast (:p" + criteriaPart.nextParameterNumber + " as binary)" + " escape '" + ESCAPE_CHARACTER + "'" + " and " +
                            beanName + "." + propertyName + " is not null" + ")";
                } else {
                    criteriaPart.wherePart = "(" + beanName + "." + propertyName + " like :p" + criteriaPart.nextParameterNumber + " escape '" + ESCAPE_CHARACTER + "'" + " and " + beanName + "." + propertyName + " is not null" + ")";
                }

                criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                // escapeValueForFilter and the escape clause above receive the same
                // ESCAPE_CHARACTER, and they must keep naming the same character for escaped
                // wildcards in the value to be read literally.
                criteriaPart.parameters.add("%" + escapeValueForFilter(value, ESCAPE_CHARACTER.charValue()) + "%");
                // Text properties bind the pattern with the property's own type; numeric ones
                // below bind it as String because the column is compared as text.
                criteriaPart.beanParameterTypes.add(propertyType);

                return criteriaPart;
            } else if (DataTools.isNumberType(propertyType)) {
                // concat with '' turns a numeric column into text so like can apply. A column
                // holding 1203 contains "20", since "1203" is like "%20%".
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
                // Only a trailing "%", so the value must match from the first character.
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
                // Only a leading "%", so the value must match up to the last character.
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

            // Case-insensitive like: column and pattern are both lower-cased, so no binary cast is
            // needed on MySQL.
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

                // "not like '%'" is false for any non-null text, so with no value only rows whose
                // column is null pass.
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
                    // Null rows contain nothing, so "or is null" keeps them in every not-form.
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
                // A trailing "%" only: rows whose column begins with the value are excluded.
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
                // The lower-cased form of notContains. "Abc" is excluded by the value "b" or "B".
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
            // isNull and notNull ignore any value in the criterion.
            criteriaPart.wherePart = beanName + "." + propertyName + " is null";
            return criteriaPart;

        } else if ("notNull".equalsIgnoreCase(op)) {
            criteriaPart.wherePart = beanName + "." + propertyName + " is not null";
            return criteriaPart;

        } else if ("inSet".equalsIgnoreCase(op)) {
            if (value == null) {
                log.warn("Value list is not provided for field '" + fieldName + "'" +
                        " in criterion '" + op + "'" + "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            } else if (value instanceof Iterable) {
                Iterable valueList = ((Iterable) value);

                // An empty list matches nothing.
                if (valueList.iterator().hasNext()) {
                    boolean hasNulls = false;

                    int realValueListSize = 0;

                    for (Object singleValue : valueList) {
                        Object typedParameterValue = null;

                        // Each entry is cast on its own. An entry that fails is logged and dropped
                        // without affecting the others.
                        try {
                            typedParameterValue = DataTools.castValue(singleValue, propertyType);
                        } catch (Exception ex) {
                            //skip. types don't match

                            log.warn("Failed to cast value for field '" + fieldName + "' in criterion '" + op +
                                    "'.\n" + ex.getMessage() +
                                    "\nSkipping value: '" + singleValue.toString() + "'");

                            continue;
                        }

                        // Null entries bind no parameter and use no number; they add a single "is
                        // null" test after the loop.
                        if (typedParameterValue == null) {
                            hasNulls = true;
                            continue;
                        }

                        if (!"".equals(criteriaPart.wherePart))
                            criteriaPart.wherePart += " or ";

                        // Entries 4 and 9 with next number 0 give "x = :p0 or x = :p1".
                        criteriaPart.wherePart += beanName + "." + propertyName + " = :p" + criteriaPart.nextParameterNumber;

                        criteriaPart.parameterNames.add("p" + criteriaPart.nextParameterNumber++);
                        criteriaPart.parameters.add(typedParameterValue);
                        criteriaPart.beanParameterTypes.add(propertyType);

                        realValueListSize++;
                    }

                    if (realValueListSize > 0) {
                        if (hasNulls) {
                            // With a null entry the result is "(x = :p0 or x = :p1 or x is null)".
                            // Without one it is "((x = :p0 or x = :p1) and x is not null)". The
                            // explicit "is not null" decides how notInSet treats null rows once it
                            // wraps this in "not".
                            criteriaPart.wherePart = "(" + criteriaPart.wherePart + " or " + beanName + "." + propertyName + " is null" + ")";
                            return criteriaPart;
                        } else {
                            criteriaPart.wherePart = "((" + criteriaPart.wherePart + ") and " + beanName + "." + propertyName + " is not null" + ")";
                            return criteriaPart;
                        }
                    } else {
                        // Only null entries left: match null rows. Nothing usable left: match
                        // nothing.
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
                // A value that is not a list is treated as a one-element set and becomes plain
                // equality, with no null guard.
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
            // notInSet negates inSet, built from a copy of the criterion. With [4, 9] null rows
            // pass; with [4, null] they do not; an empty list gives "not (1=2)", which keeps every
            // row.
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
            // The value names the other field. A missing value throws here and the criterion
            // becomes "1=1", as does a name that is not a field of this data source.
            otherFieldName = value.toString();
        } catch (Exception ex) {
            log.warn("Found criterion '" + op + "' with no 'other' field specified." +
                    "\nReturning predicate '1=1' (always true).");

            criteriaPart.wherePart = "1=1";
            return criteriaPart;
        }

        DSField otherField = getField(otherFieldName);

        if (otherField == null) {
            log.warn("'Other' field name: '" + otherFieldName + "' specified in criteria" +
                    " is not defined in data source." + "\nReturning predicate '1=1' (always true).");

            criteriaPart.wherePart = "1=1";
            return criteriaPart;
        }

        String otherPropertyName = otherField.getBeanPropertyName();

        Class otherPropertyType = null;
        // Resolved from the Hibernate metadata or the bean class, exactly as propertyType is
        // above.
        if (beanClass == null) {
            otherPropertyType = getSessionFactory().getClassMetadata(entityName).getPropertyType(otherPropertyName).getReturnedClass();
        } else {
            otherPropertyType = DataTools.getPropertyType(beanClass, otherPropertyName);
        }

        if ("equalsField".equalsIgnoreCase(op)) {
            // Two fields are compatible when either property type is assignable from the other.
            // Integer against Long is neither, so the comparison matches nothing (everything for
            // notEqualField).
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            // Two nulls count as equal, unlike a plain SQL "=", which is unknown when either side
            // is null.
            criteriaPart.wherePart = "((" +
                beanName + "." + propertyName + " = " + beanName + "." + otherPropertyName +
                " and " + beanName + "." + propertyName + " is not null and "+ beanName + "." + otherPropertyName + " is not null) or (" +
                beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";

            return criteriaPart;

        } else if ("notEqualField".equalsIgnoreCase(op)) {
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=1' (always true).");

                criteriaPart.wherePart = "1=1";
                return criteriaPart;
            }

            // The negation of equalsField: a null against a non-null counts as unequal, and two
            // nulls as equal.
            criteriaPart.wherePart = "not ((" +
                beanName + "." + propertyName + " = " + beanName + "." + otherPropertyName +
                " and " + beanName + "." + propertyName + " is not null and "+ beanName + "." + otherPropertyName + " is not null) or (" +
                beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is null))";

            return criteriaPart;

        } else if ("greaterThanField".equalsIgnoreCase(op)) {
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            // Strict mode leaves null handling to SQL, so a null on either side drops the row.
            if (strictSQLFiltering) {
                criteriaPart.wherePart = beanName + "." + propertyName + " > " + beanName + "." + otherPropertyName;
                return criteriaPart;
            } else {
                // In non-strict mode a set value is greater than a null other field, consistent
                // with nulls sorting below every value.
                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " > " + beanName + "." + otherPropertyName +
                        ") or (" + beanName + "." + propertyName + " is not null and " + beanName + "." + otherPropertyName + " is null" + ")";
                return criteriaPart;
            }

        } else if ("lessThanField".equalsIgnoreCase(op)) {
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
                // The mirror of greaterThanField: a null value is less than a set other field.
                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " < " + beanName + "." + otherPropertyName +
                        ") or (" + beanName + "." + propertyName + " is null and " + beanName + "." + otherPropertyName + " is not null" + ")";
                return criteriaPart;
            }

        } else if ("greaterOrEqualField".equalsIgnoreCase(op)) {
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
                // A null other field passes, including rows where both are null, since two nulls
                // count as equal.
                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " >= " + beanName + "." + otherPropertyName +
                        ") or " + beanName + "." + otherPropertyName + " is null";
                return criteriaPart;
            }

        } else if ("lessOrEqualField".equalsIgnoreCase(op)) {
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
                // A null value on this side passes, including rows where both are null.
                criteriaPart.wherePart = "(" + beanName + "." + propertyName + " <= " + beanName + "." + otherPropertyName +
                        ") or " + beanName + "." + propertyName + " is null";
                return criteriaPart;
            }

        } else if ("containsField".equalsIgnoreCase(op)) {
            if (!(propertyType.isAssignableFrom(otherPropertyType)) && !(otherPropertyType.isAssignableFrom(propertyType)) ) {
                log.warn("Fields '" + propertyName + "' and '" + otherPropertyName + "' in criterion '" + op +
                        "' are not compatible." +
                        "\nReturning predicate '1=2' (always false).");

                criteriaPart.wherePart = "1=2";
                return criteriaPart;
            }

            // The like pattern is built from the other field's value with "%" on both sides.
            // Numeric properties go through concat first, as in contains.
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

                    // In non-strict mode two nulls count as containing each other.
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
                    // The pattern is the other field's value followed by "%", so this field must
                    // begin with it.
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
                    // The pattern is "%" followed by the other field's value, so this field must
                    // end with it.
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
            // An operator that matched none of the names above is logged and skipped like any
            // other null result.
            log.warn("Not supported criterion '" + op + "'. Skipping.");

            return null;
        }
    }

}
