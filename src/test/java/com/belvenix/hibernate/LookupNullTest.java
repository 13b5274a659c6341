/*
 * Points server.properties at lookup/null.properties before any DataSource is built. It then
 * expects the static Hibernate config to map testbeans.Supplier, and an add and fetch on
 * lookup_gadget to reach the gadget table of the test database.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.map;
import static com.belvenix.hibernate.SpringLookupTest.addAndFetch;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A lookup that finds nothing (no servlet context attribute) falls back to the cfg.xml. */
public class LookupNullTest {

    @BeforeClass
    public static void settings() {
        System.setProperty("server.properties", "src/test/resources/lookup/null.properties");
    }

    @Test
    public void lookupYieldingNullFallsBackToTheCfgXml() throws Exception {
        assertNotNull(HibernateDataSource.getStaticHibernateConfig().getClassMapping("testbeans.Supplier"));
        addAndFetch("lookup_gadget", "id", map("name", "Horn"), "test", "gadget");
    }
}
