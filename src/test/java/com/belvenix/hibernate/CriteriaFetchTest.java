/*
 * Fills crit_item, supplier and product with fixed rows once, then fetches them through Hibernate
 * Criteria queries and compares the matching ids, joined with commas in primary key order. The
 * helpers build simple criteria (c), logical ones (op) and strict variants. ids runs a request and
 * reads itemId from map rows and getId from Product beans. The crit_item rows are 1 Apple qty 3, 2
 * apricot qty 12, 3 Banana with null code, price and qty, 4 cherry qty 120, and 5 with null name
 * and code. The products are 1 Hammer (Acme, qty 5), 2 Nail (Bolt Co, qty 500) and 3 Saw with no
 * supplier or qty.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.*;
import static org.junit.Assert.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import testbeans.Product;

/** Fetch through the Criteria API (queryVia "criteria") on a map and a bean entity. */
public class CriteriaFetchTest {

    @BeforeClass
    public static void rows() throws Exception {
        DataSource.forName("crit_item", null);
        DataSource.forName("crit_product", null);
        exec("insert into crit_item (itemid, name, code, price, qty) values (1, 'Apple', 'Apple', 1.5, 3),"
                + " (2, 'apricot', 'APR', 2.0, 12), (3, 'Banana', null, null, null), (4, 'cherry', 'cherry', 0.5, 120),"
                + " (5, null, null, 3.0, 1)");
        // Bolt Co's parent is Acme, which pathsSharingAParent relies on.
        exec("insert into supplier (id, name, parent_id) values (1, 'Acme', null), (2, 'Bolt Co', 1)");
        exec("insert into product (id, name, price, qty, supplier_id) values (1, 'Hammer', 10.0, 5, 1),"
                + " (2, 'Nail', 0.1, 500, 2), (3, 'Saw', 25.0, null, null)");
    }

    static Map c(String field, String op, Object value) {
        return map("fieldName", field, "operator", op, "value", value);
    }

    static Map op(String op, Map... criteria) {
        return map("operator", op, "criteria", new ArrayList(Arrays.asList(criteria)));
    }

    static Map strict(Map criteria) {
        // strict changes the map it is given and returns that same map, so the flag stays on the
        // criterion it was put on.
        criteria.put("strictSQLFiltering", true);
        return criteria;
    }

    static List list(Object... values) {
        return new ArrayList(Arrays.asList(values));
    }

    static String ids(DSRequest req) throws Exception {
        List<String> ids = new ArrayList<String>();
        // Map rows come from crit_item's map entity and Product beans from crit_product, so the id
        // is read according to the row type.
        for (Object r : (List) req.execute().getData())
            ids.add(String.valueOf(r instanceof Map ? ((Map) r).get("itemId") : ((Product) r).getId()));
        return String.join(",", ids);
    }

    /** Ids of the rows a fetch with these criteria returns, in primary key order. */
    static String ids(String ds, Map criteria, String style) throws Exception {
        DSRequest req = request(ds, "fetch", criteria, null);
        req.setTextMatchStyle(style);
        // Sorting on the primary key keeps the id string stable. crit_item's key field is itemId
        // and crit_product's is id.
        req.setSortBy(list(ds.equals("crit_item") ? "itemId" : "id"));
        return ids(req);
    }

    static String items(Map criteria) throws Exception {
        return ids("crit_item", criteria, null);
    }

    @Test
    public void fetchesThroughTheCriteriaApi() throws Exception {
        assertEquals("2,4", ids("crit_item", map("name", "r"), "substring"));
        DSRequest req = request("crit_product", "fetch", op("or", c("name", "iContains", "a"),
                c("qty", "equals", "5")), null);
        req.setSortBy(list("-supplierName"));  // nulls sort first in HSQLDB
        // a new instance, whose path aliases no earlier request has used
        req.setDataSource(DataSource.fromConfig(DataSource.forName("crit_product", null).getConfig(), null));
        // All three product names contain an a. Sorted by supplier name descending with the null
        // first, they come out as Saw (no supplier), Nail (Bolt Co), Hammer (Acme).
        assertEquals("3,2,1", ids(req));
    }

    @Test
    public void simpleCriteria() throws Exception {
        assertEquals("1", ids("crit_item", map("name", "Apple"), null));
        assertEquals("1,4", ids("crit_item", map("name", list("Apple", "cherry")), null));
        // startsWith is case-sensitive here: "apricot" matches "a" but "Apple" does not.
        assertEquals("2", ids("crit_item", map("name", "a"), "startsWith"));
        assertEquals("2,4", ids("crit_item", map("qty", "2"), "substring"));
        // Numbers are matched as text for startsWith: qty 12, 120 and 1 start with 1, but qty 3
        // does not.
        assertEquals("2,4,5", ids("crit_item", map("qty", 1L), "startsWith"));
        assertEquals("1", ids("crit_product", map("supplierName", "Acme"), "exact"));
        // Both the string "5" and the number 500 match against qty, which gives Hammer and Nail.
        assertEquals("1,2", ids("crit_product", map("qty", list("5", 500)), null));
        assertEquals("1,2", ids("crit_product", map("qty", "5"), "startsWith"));
        assertEquals("1,2", ids("crit_product", map("supplierName", list("Acme", "Bolt Co")), null));
        assertEquals("5", ids("crit_item", map("name", null), null));
        assertEquals("3", ids("crit_product", map("qty", null), "substring"));
    }

    @Test
    public void stringComparison() throws Exception {
        assertEquals("3", items(c("name", "contains", "an")));
        assertEquals("1,2", items(c("name", "iContains", "AP")));
        assertEquals("1", items(c("name", "startsWith", "A")));
        assertEquals("1,2", items(c("name", "iStartsWith", "a")));
        assertEquals("4", items(c("name", "endsWith", "y")));
        assertEquals("1", items(c("name", "iEndsWith", "E")));
        assertEquals("1", items(c("name", "iEquals", "APPLE")));
        // Without strictSQLFiltering, the null name of row 5 counts as not containing "an"; the
        // strict form two lines below drops it.
        assertEquals("1,2,4,5", items(c("name", "notContains", "an")));
        assertEquals("2,3,4,5", items(c("name", "iNotEqual", "apple")));
        assertEquals("1,2,4", items(strict(c("name", "notContains", "an"))));
        assertEquals("2,4", items(c("qty", "contains", "2")));
        assertEquals("1,3,5", items(c("qty", "notContains", "2")));
        assertEquals("2", ids("crit_product", c("supplierName", "iEndsWith", "CO"), null));
    }

    @Test
    public void valueComparison() throws Exception {
        assertEquals("1", items(c("qty", "equals", "3")));
        // The non-strict negation keeps row 3, whose qty is null; the strict one drops it.
        assertEquals("2,3,4,5", items(c("qty", "notEqual", 3L)));
        assertEquals("2,4,5", items(strict(c("qty", "notEqual", 3L))));
        // "3" is compared as a number, so 12 and 120 exceed it; as text, "12" would sort below
        // "3".
        assertEquals("2,4", items(c("qty", "greaterThan", "3")));
        assertEquals("1,2,4", items(c("qty", "greaterOrEqual", 3L)));
        // Non-strict lessThan also returns row 3 with its null qty; the strict form leaves only
        // qty 1.
        assertEquals("3,5", items(c("qty", "lessThan", 3L)));
        assertEquals("5", items(strict(c("qty", "lessThan", 3L))));
        assertEquals("1,3,5", items(c("qty", "lessOrEqual", "3")));
        // between excludes both ends. Of the prices 1.5, 2.0 and 0.5, only 1.5 lies strictly
        // inside 0.5..2.0, while betweenInclusive keeps all three.
        assertEquals("1", items(map("fieldName", "price", "operator", "between", "start", 0.5, "end", "2.0")));
        assertEquals("1,2,4", items(map("fieldName", "price", "operator", "betweenInclusive", "start", "0.5", "end", 2.0)));
        // With no start the range is open below, and the null price of row 3 is included beside
        // 0.5. With only a start (next line) the null is not included.
        assertEquals("3,4", items(map("fieldName", "price", "operator", "between", "end", 1.5)));
        assertEquals("2,5", items(map("fieldName", "price", "operator", "betweenInclusive", "start", 2.0)));
        // The comparison is case-insensitive, so Banana and cherry lie between B and d.
        assertEquals("3,4", items(map("fieldName", "name", "operator", "iBetween", "start", "B", "end", "d")));
        assertEquals("1,2,3", items(map("fieldName", "name", "operator", "iBetweenInclusive", "start", "apple", "end", "BANANA")));
        // qty is compared as a number: only 3 lies strictly between 1 and 12.
        assertEquals("1", items(map("fieldName", "qty", "operator", "iBetween", "start", 1L, "end", "12")));
        // values that can't be cast, and dates against text
        assertEquals("", items(c("qty", "equals", "abc")));
        assertEquals("1,2,3,4,5", items(c("qty", "notEqual", "abc")));
        assertEquals("3", items(c("qty", "lessThan", "abc")));
        assertEquals("", items(strict(c("qty", "lessThan", "abc"))));
        assertEquals("1,2,4,5", items(strict(c("qty", "notEqual", "abc"))));
        assertEquals("", items(c("name", "equals", new Date())));
        assertEquals("1,2,3,4,5", items(c("name", "notEqual", new Date())));
        // null values
        assertEquals("3", items(c("qty", "equals", null)));
        assertEquals("", items(strict(c("qty", "equals", null))));
        assertEquals("1,2,4,5", items(c("qty", "notEqual", null)));
        // greaterThan with a null value applies no restriction and returns every row.
        assertEquals("1,2,3,4,5", items(c("qty", "greaterThan", null)));
        // bean entity: values cast to the property type
        assertEquals("2", ids("crit_product", c("qty", "greaterThan", "5"), null));
        assertEquals("1,2", ids("crit_product", c("price", "lessOrEqual", "10"), null));
    }

    @Test
    public void nullComparison() throws Exception {
        assertEquals("5", items(c("name", "isNull", null)));
        assertEquals("1,2,4", items(c("code", "notNull", null)));
        assertEquals("3", ids("crit_product", c("supplierName", "isNull", null), null));
    }

    /** Two dotted paths that share their first segment: supplier.name and supplier.parent.name. */
    @Test
    public void pathsSharingAParent() throws Exception {
        // Only Bolt Co contains an o, and its parent is Acme, so the result is product 2.
        assertEquals("2", ids("crit_product", op("and", c("supplierName", "iContains", "o"),
                c("parentName", "equals", "Acme")), null));
    }

    @Test
    public void setComparison() throws Exception {
        assertEquals("1,4", items(c("name", "inSet", list("Apple", "cherry"))));
        // "x" can't be cast and is dropped from the set; 3 and 12 still match rows 1 and 2.
        assertEquals("1,2", items(c("qty", "inSet", list("3", 12L, "x"))));
        assertEquals("", items(c("qty", "inSet", list("x"))));
        assertEquals("1,2,3,4,5", items(c("qty", "notInSet", list("x"))));
        // A single value acts as a one-element set, and row 3's null qty counts as not in it.
        assertEquals("2,3,4,5", items(c("qty", "notInSet", 3L)));
        // A null in the set does not match row 5's null name.
        assertEquals("1", items(c("name", "inSet", list("Apple", null))));
        assertEquals("1,2", ids("crit_product", c("qty", "inSet", list("5", 500)), null));
    }

    @Test
    public void fieldComparison() throws Exception {
        // Rows 1 and 4 have equal name and code, and row 5 has both null, which counts as equal.
        assertEquals("1,4,5", items(c("name", "equalsField", "code")));
        assertEquals("2,3", items(c("name", "notEqualField", "code")));
        assertEquals("", items(c("name", "equalsField", "qty")));
        assertEquals("1,2,3,4,5", items(c("name", "notEqualField", "qty")));
    }

    @Test
    public void logicalOperators() throws Exception {
        assertEquals("2", items(op("and", c("name", "iContains", "a"), c("qty", "greaterThan", 5L))));
        // Row 3 matches through its null price. Rows 1 and 5 match through qty 3 and 1.
        assertEquals("1,3,5", items(op("or", c("qty", "lessThan", 4L), c("price", "isNull", null))));
        // not over iStartsWith a keeps Banana, cherry and the null name of row 5.
        assertEquals("3,4,5", items(op("not", c("name", "iStartsWith", "a"))));
    }

    @Test
    public void pagingShiftsTheWindowSoTheLastPageIsFull() throws Exception {
        DSRequest req = request("crit_item", "fetch", null, null);
        req.setSortBy(list("nope", "-qty"));  // an unknown field is skipped
        // The five rows sort as null, 120, 12, 3, 1. The two-row window 4..6 runs past the end, so
        // it is shifted back to 3..5 and the page holds qty 3 and 1.
        req.setStartRow(4);
        req.setEndRow(6);
        DSResponse resp = req.execute();
        assertEquals(5, resp.getTotalRows());
        assertEquals(3, resp.getStartRow());
        assertEquals(5, resp.getEndRow());
        assertEquals(Arrays.asList(3L, 1L), Arrays.asList(((Map) resp.getDataList().get(0)).get("qty"),
                ((Map) resp.getDataList().get(1)).get("qty")));

        req = request("crit_item", "fetch", c("name", "equals", "none"), null);
        req.setEndRow(2);
        resp = req.execute();
        // A fetch that matches nothing reports zero total rows and an end row of 0 rather than the
        // requested 2.
        assertEquals(Arrays.asList(0L, 0L, 0), Arrays.asList(resp.getTotalRows(), resp.getEndRow(), resp.getDataList().size()));
    }

    @Test
    public void getCriteriaListsTheMatchingRows() throws Exception {
        HibernateDataSource ds = (HibernateDataSource) DataSource.forName("crit_product", null);
        // getCriteria yields a Hibernate Criteria that can be listed directly, outside DSRequest
        // execution, and its rows are Product beans.
        List rows = ds.getCriteria(request("crit_product", "fetch", c("supplierName", "equals", "Acme"), null)).list();
        assertEquals("Hammer", ((Product) rows.get(0)).getName());
        assertEquals(1, rows.size());
    }
}
