/*
 * Before any test, starts a Spring web context from lookup/spring.xml on a mock servlet context
 * and hands that servlet context to ISCFile. The tests then check which Hibernate Configuration
 * and SessionFactory each HibernateDataSource receives. addAndFetch adds a row through a
 * DataSource, reads it back with JDBC from a named in-memory database, and fetches it again. Each
 * check therefore also shows which database a pair writes to: spring, local, west or test.
 */
package com.belvenix.hibernate;

import static com.belvenix.hibernate.Requests.*;
import static org.junit.Assert.*;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.rpc.RPCManager;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import testbeans.Gadget;

/** The Hibernate config from the web application's Spring context, and per-DataSource configBean. */
public class SpringLookupTest {

    /**
     * Built once in webContainer and read by the tests to reach the session factory beans.
     */
    static XmlWebApplicationContext spring;

    @BeforeClass
    public static void webContainer() {
        System.setProperty("server.properties", "src/test/resources/lookup/spring.properties");
        MockServletContext servletContext = new MockServletContext();
        spring = new XmlWebApplicationContext();
        spring.setServletContext(servletContext);
        spring.setConfigLocation("classpath:lookup/spring.xml");
        // refresh loads the bean definitions and creates the singletons, so the session factories
        // exist before any DataSource asks for them.
        spring.refresh();
        // The context is registered under the standard root attribute, the key under which Spring
        // web code looks it up.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
        ISCFile.servletContext = servletContext;
    }

    /** Values of the first column of a query on the named in-memory database. */
    static List column(String db, String query) throws Exception {
        List values = new ArrayList();
        // Each name opens its own HSQLDB in-memory database in this JVM, such as mem:spring or
        // mem:test.
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:" + db, "SA", "");
             ResultSet rs = c.createStatement().executeQuery(query)) {
            while (rs.next()) values.add(rs.getObject(1));
        }
        return values;
    }

    /** An add and a fetch through the DataSource; the row must land in the database db. */
    static Object addAndFetch(String ds, String pk, Map values, String db, String table) throws Exception {
        Object added = run(ds, "add", null, values).getData();
        // A bean data source returns a Gadget, and a map one returns a Map keyed by pk.
        Object id = added instanceof Gadget ? ((Gadget) added).getId() : ((Map) added).get(pk);
        // id is pasted into the SQL unquoted, so the key must be numeric.
        assertEquals(values.get("name"), column(db, "select name from " + table + " where " + pk + " = " + id).get(0));
        List rows = (List) run(ds, "fetch", map(pk, id), null).getData();
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    public void springPairServesTheEntitiesItMapsAndTheSystemPairTheRest() throws Exception {
        // The & prefix returns the LocalSessionFactoryBean itself rather than the SessionFactory
        // it makes; getObject then gives that SessionFactory.
        LocalSessionFactoryBean bean = (LocalSessionFactoryBean) spring.getBean("&springSessionFactory");
        HibernateDataSource gadgets = (HibernateDataSource) DataSource.forName("lookup_gadget", null);
        assertSame(bean.getConfiguration(), gadgets.getHibernateConfig());
        assertSame(bean.getObject(), gadgets.getSessionFactory());
        assertEquals("Lamp", ((Gadget) addAndFetch("lookup_gadget", "id", map("name", "Lamp"), "spring", "gadget")).getName());

        HibernateDataSource parts = (HibernateDataSource) DataSource.forName("lookup_part", null);
        // The Spring configuration has no lookup_part mapping, so lookup_part gets another
        // Configuration and writes to the test database.
        assertNotSame(bean.getConfiguration(), parts.getHibernateConfig());
        assertNull(bean.getConfiguration().getClassMapping("lookup_part"));
        assertEquals("Cog", ((Map) addAndFetch("lookup_part", "partId", map("name", "Cog"), "test", "lookup_part")).get("name"));
    }

    @Test
    public void configBeanGivesTheDataSourceItsLocalPair() throws Exception {
        LocalSessionFactoryBean bean = (LocalSessionFactoryBean) spring.getBean("&localSessionFactory");
        HibernateDataSource ds = (HibernateDataSource) DataSource.forName("lookup_local_gadget", null);
        assertSame(bean.getConfiguration(), ds.getHibernateConfig());
        assertSame(bean.getObject(), ds.getSessionFactory());
        addAndFetch("lookup_local_gadget", "id", map("name", "Fan"), "local", "gadget");
        // Fan must be stored in the local database only, not in the spring one.
        assertTrue(column("spring", "select name from gadget where name = 'Fan'").isEmpty());
    }

    @Test
    public void configBeanThatSpringLacksOrThatBindsAMapEntity() throws Exception {
        // The configBean here is not found in Spring, so lookup_lost falls to the system pair and
        // the test database.
        addAndFetch("lookup_lost", "lostId", map("name", "Key"), "test", "lookup_lost");  // the system pair
        for (DSRequest req : new DSRequest[] {request("memo_west", "add", null, map("name", "Memo")),
                                              request("memo_west", "fetch", null, null)}) {
            RPCManager rpc = new RPCManager();  // a queue each, as the host runs them
            rpc.addRequest(req);
            assertEquals("Memo", ((Map) rpc.execute().get(0).getDataList().get(0)).get("name"));
        }
        // The memo row lands in the west database alone.
        assertEquals(List.of("Memo"), column("west", "select name from memo_west"));
        // A second lookup_lost add after the memo requests shows the system pair still serves it.
        addAndFetch("lookup_lost", "lostId", map("name", "Lid"), "test", "lookup_lost");
    }
}
