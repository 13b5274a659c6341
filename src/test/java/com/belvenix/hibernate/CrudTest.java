/*
 * Runs add, fetch, update and remove through DSRequests on the item map entity and the product
 * bean entity, checking each write with direct SQL against the table. It also covers several value
 * sets in one add, an add whose value can't be cast, and a DataSource built at runtime from a
 * config map.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.*;
import static org.junit.Assert.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import testbeans.Product;

/** Add, fetch, update and remove on map and bean entities. */
public class CrudTest {

    @Test
    public void mapEntityFromTheDataSourceXml() throws Exception {
        // The values arrive as strings and are cast to the field types: price "1.5" is stored as
        // 1.5 and inStock "true" as true.
        DSResponse added = run("item", "add", null, map("name", "Apple", "price", "1.5", "qty", "3",
                                                        "added", "2026-12-01", "inStock", "true"));
        assertEquals(0, added.getStatus());
        Object id = ((Map) added.getData()).get("itemId");
        // The three columns are joined in select order, so the expected string reads price, name,
        // instock.
        assertEquals("1.5 Apple true", sql("select price, name, instock from item where itemid = " + id)
                .get(0).values().stream().map(String::valueOf).reduce((a, b) -> a + " " + b).get());
        // The map entity's mapping is registered under the entity name item in the shared
        // Hibernate configuration.
        assertNotNull(HibernateDataSource.getStaticHibernateConfig().getClassMapping("item"));

        List rows = (List) run("item", "fetch", map("itemId", id), null).getData();
        assertEquals("Apple", ((Map) rows.get(0)).get("name"));

        run("item", "update", null, map("itemId", id, "price", "2.25"));
        assertEquals(2.25, sql("select price from item where itemid = " + id).get(0).get("price"));

        DSResponse removed = run("item", "remove", map("itemId", id), null);
        // remove returns the removed record's key as its data.
        assertEquals(id, ((Map) removed.getData()).get("itemId"));
        assertTrue(sql("select * from item where itemid = " + id).isEmpty());
    }

    @Test
    public void beanEntityReadsAndWritesBeans() throws Exception {
        // The add returns the saved Product bean, with qty "7" cast to Integer 7.
        DSResponse added = run("product", "add", null, map("name", "Bolt", "price", 0.1, "qty", "7"));
        Product bean = (Product) added.getData();
        assertEquals(Integer.valueOf(7), bean.getQty());
        assertEquals("Bolt", sql("select name from product where id = " + bean.getId()).get(0).get("name"));

        // The lower-case criterion still finds "Bolt".
        List rows = (List) run("product", "fetch", map("name", "bolt"), null).getData();
        assertEquals(bean.getId(), ((Product) rows.get(0)).getId());

        run("product", "update", null, map("id", bean.getId(), "qty", 9));
        assertEquals(9, sql("select qty from product where id = " + bean.getId()).get(0).get("qty"));

        run("product", "remove", map("id", bean.getId()), null);
        assertTrue(sql("select * from product where id = " + bean.getId()).isEmpty());
    }

    @Test
    public void addWithTwoValueSetsStoresBoth() throws Exception {
        DSRequest req = new DSRequest("item", "add");
        // Two value sets in one add store two records; the product case below shows the same for
        // beans.
        req.setValueSets(Arrays.asList(map("name", "Pear", "qty", "1"), map("name", "Plum", "qty", "2")));
        assertEquals(0, req.execute().getStatus());
        assertEquals(2, sql("select * from item where name in ('Pear', 'Plum')").size());

        DSRequest beans = new DSRequest("product", "add");
        beans.setValueSets(Arrays.asList(map("name", "Nut"), map("name", "Washer")));
        beans.execute();
        assertEquals(2, sql("select * from product where name in ('Nut', 'Washer')").size());
    }

    @Test
    public void uncastableValueFailsValidationAndStoresNothing() throws Exception {
        DSResponse resp = run("item", "add", null, map("name", "Bad", "price", "abc"));
        assertEquals(DSResponse.STATUS_VALIDATION_ERROR, resp.getStatus());
        // The error map is keyed by the field whose value could not be cast.
        assertTrue(resp.getErrors().containsKey("price"));
        assertTrue(sql("select * from item where name = 'Bad'").isEmpty());
    }

    @Test
    public void fromConfigBuildsTheDataSource() throws Exception {
        // The DataSource is built from a config map rather than a file, and the add below stores
        // into a table named after its ID, fromConfigItem.
        DataSource ds = DataSource.fromConfig(map("ID", "fromConfigItem", "serverType", "hibernate",
                "xmlFromConfig", "true", "fields", Arrays.asList(
                        map("name", "id", "type", "sequence", "primaryKey", "true"),
                        map("name", "label", "type", "text"))), null);
        DSRequest add = request("fromConfigItem", "add", null, map("label", "x"));
        // The request names the DataSource by ID but is run through the built instance with
        // ds.execute.
        assertEquals(0, ds.execute(add).getStatus());
        assertEquals("x", sql("select label from fromConfigItem").get(0).get("label"));
    }
}
