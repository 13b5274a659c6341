/*
 * Points server.properties at lookup/new.properties before any DataSource is built. It then
 * expects the static Hibernate config to map testbeans.Supplier, and an add and fetch on
 * lookup_gadget to reach the gadget table of the test database.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.map;
import static com.belvenix.hibernate.SpringLookupTest.addAndFetch;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A lookup ("new" of a class that is no Configuration) falls back to the cfg.xml. */
public class LookupFallbackTest {

    @BeforeClass
    public static void settings() {
        System.setProperty("server.properties", "src/test/resources/lookup/new.properties");
    }

    @Test
    public void lookupOfAnotherObjectFallsBackToTheCfgXml() throws Exception {
        assertNotNull(HibernateDataSource.getStaticHibernateConfig().getClassMapping("testbeans.Supplier"));
        addAndFetch("lookup_gadget", "id", map("name", "Bell"), "test", "gadget");
    }
}
