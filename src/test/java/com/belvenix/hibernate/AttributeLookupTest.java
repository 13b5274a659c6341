/*
 * Builds a Hibernate Configuration for an in-memory HSQLDB database and publishes it as the
 * servlet context attribute lookup.hibernateConfig. The context is a mock installed in ISCFile,
 * and server.properties points at the attribute lookup settings. The test checks that
 * HibernateDataSource reports that very instance as its static configuration, and that a record
 * can be added and fetched through it.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.map;
import static com.belvenix.hibernate.SpringLookupTest.addAndFetch;
import static org.junit.Assert.*;

import com.belvenix.io.ISCFile;
import org.hibernate.cfg.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

/** A lookup (servlet context attribute) that yields a Configuration gives the system pair. */
public class AttributeLookupTest {

    static Configuration attribute;

    @BeforeClass
    public static void webContainer() {
        System.setProperty("server.properties", "src/test/resources/lookup/attribute.properties");
        // hbm2ddl.auto=update lets Hibernate create the tables mapped in Gadget.hbm.xml in the
        // fresh in-memory database named attribute.
        attribute = new Configuration().addResource("testbeans/Gadget.hbm.xml")
            .setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:attribute")
            .setProperty("hibernate.connection.username", "SA")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect")
            .setProperty("hibernate.hbm2ddl.auto", "update");
        MockServletContext servletContext = new MockServletContext();
        servletContext.setAttribute("lookup.hibernateConfig", attribute);
        ISCFile.servletContext = servletContext;
    }

    @Test
    public void lookedUpConfigurationIsUsed() throws Exception {
        // assertSame, not assertEquals: the configuration must be the object placed in the
        // context, not one built from the same settings.
        assertSame(attribute, HibernateDataSource.getStaticHibernateConfig());
        addAndFetch("lookup_gadget", "id", map("name", "Clock"), "attribute", "gadget");
    }
}
