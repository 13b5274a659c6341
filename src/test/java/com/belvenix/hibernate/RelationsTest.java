/*
 * Checks how relation fields of the rel_ data sources are read and written. A fetch gives related
 * keys or whole related records, and an add or update takes keys or a record and sets the foreign
 * key and the join rows. data() fills customer, tag, orders and order_tag once with SQL, and
 * records() sends each request through its own RPCManager queue. Results are checked on the
 * returned records and, through sql(), on the tables themselves.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.*;
import static org.junit.Assert.*;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.rpc.RPCManager;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/** Relation fields read and written through the host, and included fields. */
public class RelationsTest {

    @BeforeClass
    public static void data() throws Exception {
        // Built before the inserts, so the tables exist when the SQL below runs.
        DataSource.forName("rel_order", null);
        exec("insert into customer (id, name) values (1, 'Ann')");
        exec("insert into customer (id, name) values (2, 'Bob')");
        exec("insert into customer (id, name) values (3, 'Cy')");
        exec("insert into tag (id, label) values (1, 'red')");
        exec("insert into tag (id, label) values (2, 'blue')");
        // Order 10 (Pen) belongs to Ann and carries tags 1 and 2, order 20 (Cap) belongs to Bob,
        // and Cy starts without an order.
        exec("insert into orders (id, item, customer_id) values (10, 'Pen', 1)");
        exec("insert into orders (id, item, customer_id) values (20, 'Cap', 2)");
        exec("insert into order_tag (order_id, tag_id) values (10, 1)");
        exec("insert into order_tag (order_id, tag_id) values (10, 2)");
    }

    /** Runs one request in a queue, as the host does, and returns its records. */
    static List<Map> records(DSRequest req) throws Exception {
        RPCManager rpc = new RPCManager();
        rpc.addRequest(req);
        // The queue holds one request, so the first response has its records.
        return rpc.execute().get(0).getDataList();
    }

    @Test
    public void fetchGivesRelatedKeys() throws Exception {
        Map order = records(request("rel_order", "fetch", map("id", 10), null)).get(0);
        assertEquals(1L, order.get("customer"));
        // Keys come back as Long, and the tags are compared as sets so that their order does not
        // matter.
        assertEquals(new HashSet(Arrays.asList(1L, 2L)), new HashSet((List) order.get("tags")));
    }

    @Test
    public void fetchGivesWholeRelatedRecordsAndCutsTheLoop() throws Exception {
        Map customer = records(request("rel_customer", "fetch", map("id", 1), null)).get(0);
        List<Map> orders = (List<Map>) customer.get("orders");
        assertEquals(1, orders.size());
        assertEquals("Pen", orders.get(0).get("item"));
        // The nested order leaves out its customer, so the record does not lead back to Ann.
        assertFalse(orders.get(0).containsKey("customer"));

        Map order = records(request("rel_order_full", "fetch", map("id", 10), null)).get(0);
        assertEquals("Ann", ((Map) order.get("customer")).get("name"));
    }

    @Test
    public void updateSetsTheRelationByKey() throws Exception {
        // The relation is given by key alone, and the orders.customer_id column is read back
        // directly.
        records(request("rel_order", "update", null, map("id", 20, "customer", 3)));
        assertEquals(3L, sql("select customer_id from orders where id = 20").get(0).get("customer_id"));
    }

    @Test
    public void addLinksAListOfRelatedKeys() throws Exception {
        // Integer keys 1 and 2 in tags must become two order_tag rows for order 30.
        records(request("rel_order", "add", null, map("id", 30, "item", "Ink", "customer", 3,
                                                      "tags", Arrays.asList(1, 2))));
        assertEquals(2, sql("select * from order_tag where order_id = 30").size());
        assertEquals(3L, sql("select customer_id from orders where id = 30").get(0).get("customer_id"));
    }

    @Test
    public void addFindsAWholeRelatedRecordByAnIntegerKey() throws Exception {
        // The customer is given as a whole record with the Integer id 4; both the stored key and
        // the returned record hold Long 4.
        Map note = records(request("rel_note", "add", null, map("noteId", 1, "customer", map("id", 4, "name", "Dee")))).get(0);
        assertEquals(4L, sql("select customer_id from note where noteid = 1").get(0).get("customer_id"));
        assertEquals(map("id", 4L, "name", "Dee"), note.get("customer"));  // no orders: a null relation stays out
    }

    @Test
    public void addSetsAListOfRelatedKeysOnANullSetProperty() throws Exception {
        // The tags of a Note start as null, unlike those of an Order, yet two keys must still give
        // two note_tag rows.
        records(request("rel_note", "add", null, map("noteId", 2, "tags", Arrays.asList(1, 2))));
        assertEquals(2, sql("select * from note_tag where note_id = 2").size());
    }

    @Test
    public void declaredIncludedFieldIsFetchedThroughTheJoin() throws Exception {
        DataSource ds = DataSource.forName("rel_order", null);
        assertEquals("customer.name", ds.getField("customerName").getBeanPropertyName());
        assertTrue(ds.canJoinIncludedFields());
        // The criterion ann finds Ann through the customer.name join.
        Map order = records(request("rel_order", "fetch", map("customerName", "ann"), null)).get(0);
        assertEquals("Ann", order.get("customerName"));
        assertEquals(10L, order.get("id"));
    }

    @Test
    public void additionalOutputIsIncludedFromTheRelatedDataSource() throws Exception {
        DSRequest req = request("rel_order_full", "fetch", map("id", 10), null);
        // buyer exists for this request only; the plain fetch at the end must not have it.
        req.setAdditionalOutputs(Arrays.asList(new DSField(map("name", "buyer", "includeFrom", "rel_customer.name"))));
        DataSource ds = req.getDataSource();
        assertTrue(ds.getFieldNames().contains("buyer"));
        assertEquals("customer.name", ds.getField("buyer").getBeanPropertyName());
        assertEquals("Ann", records(req).get(0).get("buyer"));
        assertFalse(records(request("rel_order_full", "fetch", map("id", 10), null)).get(0).containsKey("buyer"));
    }
}
