// Stand-in for the host framework that loads the plug-in: XML parsing and XSLT.
package com.belvenix.xml;

import java.io.Reader;
import java.io.Writer;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XML {

    /** Parses without fetching the external DTDs that documents name. */
    public static Document parseXML(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(source);
    }

    public static void applyXSLT(Reader xml, Reader xsl, Writer out) throws Exception {
        TransformerFactory.newInstance().newTransformer(new StreamSource(xsl))
            .transform(new StreamSource(xml), new StreamResult(out));
    }
}
