/*
 * Runs the example's main with an add of item name=Test price=1.5 on the example server.properties
 * while capturing System.out. It then checks that the printout shows status 0 and the stored name
 * and price.
 */
package com.belvenix.hibernate;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** The example's host main on its own settings. */
public class ExampleMainTest {

    @Test
    public void mainAddsAndPrintsTheRecord() throws Exception {
        System.setProperty("server.properties", "example/server.properties");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            example.ExampleMain.main(new String[] {"item", "add", "name=Test", "price=1.5"});
        } finally {
            // System.out is restored in finally, so later tests print to the real stream even if
            // main throws.
            System.setOut(out);
        }
        String printed = buf.toString();
        assertTrue(printed, printed.contains("status: 0"));
        assertTrue(printed, printed.contains("name:\"Test\""));
        assertTrue(printed, printed.contains("price:1.5"));
    }
}
