/*
 * Adds three cust_item rows (Cy 9, Ann 1, Bob 5) once, then runs requests whose operationId picks
 * an operation binding with customHQL or customSQL templates. The assertions cover the row maps
 * these templates return and how their keys are named. They also cover the affected-row counts and
 * cache flags of custom writes, a custom binding with no templates, and a downloadFile request
 * served by a nested fetch.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.*;
import static org.junit.Assert.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.junit.BeforeClass;
import org.junit.Test;

/** Operation bindings with customHQL/customSQL templates, and downloadFile. */
public class CustomOperationsTest {

    @BeforeClass
    public static void rows() throws Exception {
        for (Object[] r : new Object[][] {{"Cy", 9}, {"Ann", 1}, {"Bob", 5}})
            run("cust_item", "add", null, map("name", r[0], "qty", r[1]));
    }

    /**
     * op sets the operationId that selects the binding for the given operation type; run is used
     * for the default bindings.
     */
    static DSResponse op(String op, String id, Map criteria, Map values) throws Exception {
        DSRequest req = request("cust_item", op, criteria, values);
        req.setOperationId(id);
        return req.execute();
    }

    @Test
    public void customHQLFetchReturnsAliasesAsMaps() throws Exception {
        // The row keys come from the HQL aliases, and only itemId and name are selected.
        DSResponse resp = op("fetch", "hql", map("qty", "5"), null);
        List<Map> rows = resp.getDataList();
        assertEquals("[Bob, Cy]", rows.stream().map(r -> r.get("name")).toList().toString());
        assertEquals(Set.of("itemId", "name"), rows.get(0).keySet());
        assertEquals(2, resp.getTotalRows());
    }

    @Test
    public void customSQLFetchReturnsMapsByColumnAlias() throws Exception {
        // The keys are the SQL column aliases; the twice values 10 and 18 are double Bob's 5 and
        // Cy's 9.
        DSResponse resp = op("fetch", "sql", map("qty", 5), null);
        List<Map> rows = resp.getDataList();
        // Copying each row into a TreeMap sorts its keys, so the string comparison doesn't depend
        // on the row map's order.
        assertEquals("[{label=Bob, twice=10}, {label=Cy, twice=18}]", rows.stream().map(TreeMap::new).toList().toString());
        assertEquals(2, resp.getTotalRows());
    }

    @Test
    public void customWritesReportAffectedRows() throws Exception {
        run("cust_item", "add", null, map("name", "Wes", "qty", 0));
        DSResponse upd = run("cust_item", "update", map("name", "Wes"), map("qty", "3"));
        // One row matched the update, and the write asks clients to invalidate their cache.
        assertEquals(1, upd.getAffectedRows());
        assertTrue(upd.getInvalidateCache());
        // The returned record carries the new qty as the Long 3, although it was sent as the
        // string "3".
        assertEquals(3L, ((Map) upd.getData()).get("qty"));
        assertEquals(3L, sql("select qty from cust_item where name = 'Wes'").get(0).get("qty"));

        // The bump binding raised qty from 3 to 4 and returns no record.
        DSResponse bump = op("custom", "bump", map("name", "Wes"), null);
        assertEquals(1, bump.getAffectedRows());
        assertNull(bump.getData());
        assertEquals(4L, sql("select qty from cust_item where name = 'Wes'").get(0).get("qty"));

        DSResponse rm = run("cust_item", "remove", map("name", "Wes"), null);
        // remove returns its criteria as its data.
        assertEquals(map("name", "Wes"), rm.getData());
        assertTrue(sql("select * from cust_item where name = 'Wes'").isEmpty());

        // Removing a row that no longer exists still succeeds, with zero affected rows and no
        // cache invalidation.
        DSResponse none = run("cust_item", "remove", map("name", "Wes"), null);
        assertEquals(0, none.getStatus());
        assertEquals(0, none.getAffectedRows());
        assertFalse(none.getInvalidateCache());
    }

    @Test
    public void customWithoutTemplatesSucceedsWithNoData() throws Exception {
        DSRequest req = request("cust_item", "custom", map("name", "Ann"), map("qty", 7));
        req.setOperationId("noop");
        DSResponse resp = req.execute();
        assertEquals(0, resp.getStatus());
        assertNull(resp.getData());
        // Ann's qty stays 1: the custom binding without templates leaves the sent qty 7 unused.
        assertEquals(1L, sql("select qty from cust_item where name = 'Ann'").get(0).get("qty"));
        // The DataSource's inline transaction has ended by the time the request returns.
        assertFalse(((HibernateDataSource) req.getDataSource()).inlineTransaction.isActive());
    }

    @Test
    public void downloadFetchesTheRecordThroughANestedRequest() throws Exception {
        Object id = sql("select itemid from cust_item where name = 'Bob'").get(0).get("itemid");
        DSRequest req = request("cust_item", "downloadFile", map("itemId", id), null);
        DSResponse resp = req.execute();
        assertEquals("Bob", ((Map) resp.getData()).get("name"));
        DataSource outer = req.getDataSource();
        // The record was fetched by a nested request on a different DataSource instance from the
        // one the outer request used.
        assertNotSame(outer, resp.getDataSource());
        outer.freeResources(req);
        // Once the outer instance is freed, forName returns the nested request's instance.
        assertSame(resp.getDataSource(), DataSource.forName("cust_item", null));
    }

    @Test
    public void hqlSelectWithoutAliasesTakesKeysFromTheSelectList() throws Exception {
        List<Map> rows = op("fetch", "plain", map("qty", 5), null).getDataList();
        assertEquals(2, rows.size());
        // Without aliases, each key is the text of the select expression, such as c.name or
        // coalesce(c.qty, 0). qty 5 selects Bob and then Cy.
        assertEquals("Bob", rows.get(0).get("c.name"));
        assertEquals(9L, rows.get(1).get("coalesce(c.qty, 0)"));
        DSResponse resp = op("fetch", "single", map("qty", 6), null);
        // A single-column select still yields maps keyed c.name, with a total of 2.
        assertEquals("[{c.name=Ann}, {c.name=Bob}]", resp.getDataList().toString());
        assertEquals(2, resp.getTotalRows());
        rows = op("fetch", "lines", map("qty", 6), null).getDataList();
        assertEquals("[{name=Ann, qty=1}, {name=Bob, qty=5}]", rows.stream().map(TreeMap::new).toList().toString());
    }
}
