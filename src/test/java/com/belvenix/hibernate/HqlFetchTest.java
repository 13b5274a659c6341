/*
 * Runs fetches on one shared set of seven rows and checks which rows come back, naming each row by
 * the letter that starts its entry in ROWS. rows() fills hql_item and product once for the class.
 * fetch builds the DSRequest, letters maps each returned record back to its letter by name, and
 * check runs a table of cases on each named data source and compares sorted letters. Most cases
 * run on both hql_item and the bean-backed product, so the two data sources must agree.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.*;
import static org.junit.Assert.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.util.DataTools;
import java.util.*;
import org.junit.BeforeClass;
import org.junit.Test;
import testbeans.Product;

/** Fetch through HQL with simple criteria, sort, paging, joins and AdvancedCriteria. */
public class HqlFetchTest {

    // letter, name, code, price, cost, qty, added, inStock; products: name, price, qty, supplier
    static final String[] ROWS = {"A|Apple|'app'|1.5|1.0|3|'2024-01-10'|true",
        "P|apple pie|'pie'|4.0|4.0|12|'2024-02-01'|false",
        "B|Banana|null|2.0|2.5|120|'2024-03-05'|true",
        "F|50% off|'50%'|10.0|null|null|null|null",
        "C|5000 club|null|5.0|5.0|5|null|false",
        "U|a_b|'b'|null|null|7|'2024-01-10'|null",
        "T|x~y|'X~Y'|null|3.0|30|null|true"};
    /**
     * code, cost, added and inStock go into hql_item only, so cases on them use MAP; product alone
     * has a supplier, so cases on supplierName use BEAN or product.
     */
    static final String[] MAP = {"hql_item"}, BOTH = {"hql_item", "product"}, BEAN = {"product"};
    static final String ALL = "ABCFPTU";

    @BeforeClass
    public static void rows() throws Exception {
        // forName is called on all three data sources before the first insert, and the inserts
        // expect the hql_item, product and supplier tables to exist by then.
        for (String ds : new String[] {"hql_item", "product", "hql_product"}) DataSource.forName(ds, null);
        exec("insert into supplier (name) values ('Acme'), ('Bobs')");
        for (String row : ROWS) {
            String[] r = row.split("\\|");
            // Columns 2 to 7 are pasted in as SQL literals, so text keeps its quotes in ROWS and
            // null stays a bare word; only the name is quoted here.
            exec("insert into hql_item (name, code, price, cost, qty, added, inStock) values ('" + r[1] + "', "
                    + String.join(", ", l(r).subList(2, 8)) + ")");
            // A and P get Acme. Every other row looks up its letter plus 'obs', which only B finds
            // (Bobs). F, C, U and T get a null supplier_id from the empty subquery.
            exec("insert into product (name, price, qty, supplier_id) values ('" + r[1] + "', " + r[3] + ", " + r[5]
                    + ", (select id from supplier where name = '" + ("AP".contains(r[0]) ? "Acme" : r[0] + "obs") + "'))");
        }
    }

    /** The rows as letters of ROWS, in order or sorted. */
    static String letters(DSResponse resp, boolean sort) throws Exception {
        StringBuilder s = new StringBuilder();
        // Records are matched by name, so names in ROWS must stay unique; a record whose name is
        // not in ROWS adds no letter.
        for (Object row : (List) resp.getData())
            for (String r : ROWS) if (r.split("\\|")[1].equals(DataTools.getProperty(row, "name"))) s.append(r.charAt(0));
        char[] c = s.toString().toCharArray();
        if (sort) Arrays.sort(c);
        return new String(c);
    }

    /** window: startRow, endRow, batchSize. */
    static DSResponse fetch(String ds, Map crit, String style, List sortBy, long... window) throws Exception {
        // Each request gets its own copy of the criteria, so check can reuse one case map on every
        // data source.
        DSRequest req = request(ds, "fetch", crit == null ? null : new LinkedHashMap(crit), null);
        req.setTextMatchStyle(style);
        if (sortBy != null) req.setSortBy(sortBy);
        // A window must hold all three values, and passing only one or two fails with an index
        // error. Without a window, no paging is set.
        if (window.length > 0) { req.setStartRow(window[0]); req.setEndRow(window[1]); req.setBatchSize(window[2]); }
        return req.execute();
    }

    /** Each case: expected letters, criteria, and for simple criteria a textMatchStyle. */
    static void check(String[] dss, Object[][] cases) throws Exception {
        for (String ds : dss)
            for (Object[] c : cases) {
                String style = c.length > 2 ? (String) c[2] : null;
                assertEquals(ds + " " + c[1] + " " + style, c[0],
                        letters(fetch(ds, (Map) c[1], style, null), true));
            }
    }

    static List l(Object... items) { return Arrays.asList(items); }

    /** Rows as letters in order, totalRows, startRow, endRow. */
    static List page(DSResponse resp) throws Exception {
        return l(letters(resp, false), resp.getTotalRows(), resp.getStartRow(), resp.getEndRow());
    }

    static Map c(String field, String op, Object value) { return map("fieldName", field, "operator", op, "value", value); }

    static Map r(String field, String op, Object start, Object end) { return map("fieldName", field, "operator", op, "start", start, "end", end); }

    static Map g(String op, Map... criteria) { return map("operator", op, "criteria", l(criteria)); }

    /**
     * Changes the given map in place and returns it; the flag may be a Boolean or the string
     * "true".
     */
    static Map strict(Map criteria, Object strict) { criteria.put("strictSQLFiltering", strict); return criteria; }

    @Test
    public void fetchJobFiltersSortsAndPages() throws Exception {
        // Substring APPLE finds Apple (qty 3) and apple pie (qty 12). Sorted by qty descending, P
        // comes first, and the window 0..1 keeps only P while totalRows still counts 2.
        DSResponse resp = fetch("hql_item", map("name", "APPLE"), "substring", l("-qty"), 0, 1, -1);
        assertEquals(l("P", 2L, 0L, 1L), page(resp));
        resp = fetch("product", map("supplierName", "acme"), null, null);
        assertTrue(resp.getDataList().get(0) instanceof Product);
        assertEquals("AP", letters(resp, true));
    }

    @Test
    public void advancedCriteriaJobNestsGroups() throws Exception {
        // qty strictly between 5 and 20 gives P (12) and U (7), and Banana adds B. Under not, the
        // rest come back (A, C, F, T), so F, whose qty is null, counts as failing the inner group.
        Map crit = g("or", g("and", c("qty", "greaterThan", 5), c("qty", "lessThan", 20)), c("name", "iEquals", "BANANA"));
        check(BOTH, new Object[][] {{"BPU", crit}, {"ACFT", g("not", crit)}});
    }

    @Test
    public void simpleCriteriaEqualityListsAndNulls() throws Exception {
        // A string qty "12" is cast to a number and finds P. A list matches any of its values, a
        // null in it matches the null qty of F, and an empty list matches nothing.
        check(BOTH, new Object[][] {{"A", map("name", "APPLE")}, {"B", map("price", 2)}, {"P", map("qty", "12")},
            {"AP", map("qty", l(3, "12"))}, {"AF", map("qty", l(3, null))}, {"", map("qty", l())},
            {"F", map("qty", l((Object) null))}, {"F", map("qty", null)}, {"C", map("qty", 5, "price", "5")}});
        // In simple criteria the date string 2024-01-10 finds A and U; with the equals operator
        // below, only a Date does.
        check(MAP, new Object[][] {{"AU", map("added", "2024-01-10")}, {"ABT", map("inStock", true)}, {"BC", map("code", null)}});
    }

    @Test
    public void textMatchStylesOnTextAndNumbersEscapeWildcards() throws Exception {
        // Substring and startsWith ignore case, and a number is matched as its text, so 0 finds
        // 120 and 30. The characters %, _ and ~ match only themselves: 50% skips 5000 club, and a_
        // finds a_b but not Apple.
        check(BOTH, new Object[][] {{"AP", map("name", "APPLE"), "substring"}, {"APU", map("name", "A"), "startsWith"},
            {"BT", map("qty", 0), "substring"}, {"BP", map("qty", "12"), "startsWith"}, {"F", map("name", "50%"), "substring"},
            {"U", map("name", "a_"), "startsWith"}, {"T", map("name", "x~y"), "substring"}});
        check(MAP, new Object[][] {{"T", map("code", "~"), "substring"}, {"F", map("code", "0%"), "substring"}});
    }

    @Test
    public void undeclaredOrUncastableCriteriaAndSortFieldsAreSkipped() throws Exception {
        // bogus is not a field and abc cannot become a number, so both criteria are dropped and
        // all seven rows return.
        check(BOTH, new Object[][] {{ALL, map("bogus", 1)}, {ALL, map("qty", "abc")}});
        for (String ds : BOTH) {
            // The bogus sort field is dropped, and name sorts by character code: 50% off before
            // 5000 club ('%' before '0'), capitals before lower case, and a_b before apple pie
            // ('_' before 'p').
            assertEquals("FCABUPT", letters(fetch(ds, null, null, l("bogus", "name")), false));
            assertEquals("BTPUCA", letters(fetch(ds, map("qty", l(3, 5, 7, 12, 30, 120)), null, l("-qty")), false));
        }
    }

    @Test
    public void pagingWindowsCountAndWidenTheBatch() throws Exception {
        long[][] windows = {{2, 4, -1}, {0, 5, 2}, {5, 20, -1}, {1, -1, 3}, {0, -1, -1}};
        // Against FCABUPT: window 2..4 gives A and B. Window 0..5 with batch 2 still returns five
        // rows. Window 5..20 stops at endRow 7. From row 1, endRow -1 with batch 3 gives CAB and
        // endRow 4. With both -1, all seven rows return.
        List[] expected = {l("AB", 7L, 2L, 4L), l("FCABU", 7L, 0L, 5L),
            l("PT", 7L, 5L, 7L), l("CAB", 7L, 1L, 4L), l("FCABUPT", 7L, 0L, 7L)};
        for (String ds : BOTH) {
            for (int i = 0; i < windows.length; i++) {
                assertEquals(expected[i], page(fetch(ds, null, null, l("name"), windows[i])));
            }
            assertEquals(l("", 0L, 0L, 0L), page(fetch(ds, map("name", "zzz"), null, null, 0, 10, -1)));
        }
    }

    @Test
    public void dottedBeanPropertyIsFetchedWithOrWithoutTheJoin() throws Exception {
        for (String ds : new String[] {"product", "hql_product"}) {
            List all = fetch(ds, null, null, null).getDataList();
            assertEquals(7, all.size());
            for (Object row : all) assertTrue(row instanceof Product);
            // bobs finds Bobs regardless of case, and the prefix ACM finds both Acme rows, A and
            // P.
            check(new String[] {ds}, new Object[][] {{"B", map("supplierName", "bobs")}, {"AP", map("supplierName", "ACM"), "startsWith"}});
        }
        // sorting on the dotted field keeps the rows without a supplier (nulls sort first in HSQLDB)
        assertEquals("FCUTAPB", letters(fetch("product", null, null, l("supplierName", "name")), false));
        // With a descending supplier sort, the four rows without one still lead: F, C, U, T, B, A,
        // P. Rows 3 to 7 are therefore T, B, A, P.
        assertEquals(l("TBAP", 7L, 3L, 7L), page(fetch("product", null, null, l("-supplierName", "name"), 3, 7, -1)));
    }

    @Test
    public void comparisonOperatorsKeepNullsAsTheLowestValue() throws Exception {
        // The null qty of F counts below every number, so lessThan 7 takes A, C and F, and
        // notEqual 12 keeps F. between is exclusive (3..12 gives C and U), and a null end leaves
        // that side open. iBetween on qty compares text, so 120 and 12 lie between "1" and "2".
        check(BOTH, new Object[][] {{"P", c("qty", "equals", 12)},
            {"F", c("qty", "equals", null)}, {"ABCFTU", c("qty", "notEqual", "12")}, {"ABCPTU", c("qty", "notEqual", null)},
            {"BPT", c("qty", "greaterThan", 7)}, {"ACF", c("qty", "lessThan", 7)}, {"BPTU", c("qty", "greaterOrEqual", 7)},
            {"ACFU", c("qty", "lessOrEqual", 7)}, {ALL, c("qty", "greaterThan", null)},
            {"CU", r("qty", "between", 3, 12)}, {"ACPU", r("qty", "betweenInclusive", 3, "12")},
            {"BT", r("qty", "between", 12, null)}, {"AF", r("qty", "between", null, 5)}, {"ACFPU", r("qty", "betweenInclusive", null, 12)},
            {"B", r("name", "iBetween", "B", "c")}, {"AP", r("name", "iBetweenInclusive", "APPLE", "apple pie")},
            {"BP", r("qty", "iBetween", 1, 2)}});
        // Here only a Date matches added; the string form finds nothing. A qty value that cannot
        // be cast (x, or a Date) under notEqual leaves Banana in.
        check(MAP, new Object[][] {{"AU", c("added", "equals", new GregorianCalendar(2024, 0, 10).getTime())},
            {"", c("added", "equals", "2024-01-10")},
            {"B", g("and", c("name", "equals", "Banana"), c("qty", "notEqual", "x"))},
            {"B", g("and", c("name", "equals", "Banana"), c("qty", "notEqual", new Date()))}});
    }

    @Test
    public void textOperatorsAndTheirNegations() throws Exception {
        // The operators without an i prefix are case-sensitive: startsWith a finds apple pie and
        // a_b but not Apple. qty contains 2 matches 120 and 12 as text.
        check(BOTH, new Object[][] {{"A", c("name", "iEquals", "APPLE")}, {"BCFPTU", c("name", "iNotEqual", "apple")},
            {"AP", c("name", "contains", "pp")}, {"PU", c("name", "startsWith", "a")},
            {"AP", c("name", "endsWith", "e")}, {"AP", c("name", "iContains", "APP")}, {"APU", c("name", "iStartsWith", "A")},
            {"AP", c("name", "iEndsWith", "E")}, {"BCFTU", c("name", "notContains", "pp")},
            {"ABCFT", c("name", "notStartsWith", "a")}, {"BCFTU", c("name", "notEndsWith", "e")},
            {"BCFTU", c("name", "iNotContains", "APP")}, {"BCFT", c("name", "iNotStartsWith", "A")},
            {"BCFTU", c("name", "iNotEndsWith", "E")}, {"BP", c("qty", "contains", 2)}, {"F", c("name", "contains", "50%")},
            {"U", c("name", "startsWith", "a_")}, {"T", c("name", "endsWith", "~y")}, {"P", c("qty", "iEquals", 12)}});
        check(MAP, new Object[][] {{"BCFTU", c("code", "notContains", "p")}, {"T", c("code", "iContains", "x~")}});
    }

    @Test
    public void setAndNullOperators() throws Exception {
        // A lone 5 acts as a one-item set, and null as a set that matches nothing. notInSet keeps
        // F's null qty unless the list holds null, and an empty notInSet keeps every row. isNull
        // and notNull ignore their value.
        check(BOTH, new Object[][] {{"AP", c("qty", "inSet", l(3, "12"))}, {"AF", c("qty", "inSet", l(3, null))},
            {"", c("qty", "inSet", l())}, {"C", c("qty", "inSet", 5)}, {"", c("qty", "inSet", null)},
            {"BCFTU", c("qty", "notInSet", l(3, 12))}, {"BCPTU", c("qty", "notInSet", l(3, null))},
            {ALL, c("qty", "notInSet", l())}, {"F", c("qty", "isNull", 3)}, {"ABCPTU", c("qty", "notNull", null)}});
    }

    @Test
    public void fieldComparisonOperators() throws Exception {
        // price against cost per row: A 1.5/1.0, P 4/4, B 2/2.5, F 10/null, C 5/5, U null/null, T
        // null/3.0.
        Map gt = c("price", "greaterThanField", "cost"), a3 = c("qty", "equals", 3);
        // With null as the lowest value, F passes greaterThanField, T passes lessThanField and U
        // passes equalsField; strict mode drops F and leaves A. The unknown field bogus drops its
        // criterion, so every row returns.
        check(MAP, new Object[][] {{"CPU", c("price", "equalsField", "cost")}, {"ABFT", c("price", "notEqualField", "cost")},
            {"AF", gt}, {"BT", c("price", "lessThanField", "cost")}, {"ACFPU", c("price", "greaterOrEqualField", "cost")},
            {"BCPTU", c("price", "lessOrEqualField", "cost")}, {"A", strict(g("and", gt), true)},
            {"FPU", c("name", "containsField", "code")}, {"F", c("name", "startsWithField", "code")},
            {"FPU", c("name", "endsWithField", "code")}, {"", c("price", "equalsField", "qty")}, {ALL, c("price", "lessThanField", "bogus")},
            {"", g("and", c("name", "equals", "Banana"), gt)}, {"", g("and", a3, c("price", "lessThanField", "cost"))},
            {"", g("and", a3, c("price", "lessOrEqualField", "cost"))},
            {"C", g("and", c("qty", "equals", 5), c("price", "greaterOrEqualField", "cost"))}});
        check(BEAN, new Object[][] {{"ABP", c("name", "notEqualField", "supplierName")}});
    }

    @Test
    public void strictModeFromCriteriaOrDataSourceDropsNulls() throws Exception {
        // Under strict filtering a null qty never matches, so F leaves notEqual and lessThan, and
        // a null value (equals null, or between 12 and null) matches nothing. iBetween 3..9
        // compares text and finds 5, 7 and 30.
        Object[][] strictCases = {{"", c("qty", "equals", null)}, {"ABCTU", c("qty", "notEqual", 12)}, {"AC", c("qty", "lessThan", 7)},
            {"", r("qty", "between", 12, null)}, {"CTU", r("qty", "iBetween", 3, 9)}};
        for (Object[] sc : strictCases) {
            // First each case runs inside an and group carrying the string "true". Then it runs
            // bare on hql_product, which must give the same rows without the flag.
            check(BOTH, new Object[][] {{sc[0], strict(g("and", (Map) sc[1]), "true")}});
            check(new String[] {"hql_product"}, new Object[][] {sc});
        }
        // An explicit false on the criteria brings F back on hql_product.
        check(new String[] {"hql_product"}, new Object[][] {{"ACF", strict(g("and", c("qty", "lessThan", 7)), false)}});
    }

    @Test
    public void unusableAdvancedCriteriaAreSkipped() throws Exception {
        Map a = c("qty", "equals", 3);
        // These criteria are dropped, leaving qty 3 (A): one with no operator, one on an unknown
        // field, regexp and iregexp, and an unknown operator. A group left with nothing, or a not
        // over nothing, returns every row. equals abc matches nothing, and notContains x on the
        // number qty keeps all rows.
        check(BOTH, new Object[][] {{"A", g("and", map("fieldName", "qty", "value", 5), a)}, {"A", g("and", c("bogus", "equals", 1), a)},
            {"A", g("or", c("name", "regexp", "x"), c("name", "iregexp", "x"), a)}, {"A", g("and", c("qty", "fooBar", 1), a)},
            {ALL, g("or", c("bogus", "equals", 1), map("operator", "equals"))}, {ALL, g("not", c("name", "regexp", ".*"))},
            {"", g("and", c("qty", "equals", "abc"), c("qty", "greaterThan", "x"))}, {ALL, c("qty", "notContains", "x")}});
    }
}
