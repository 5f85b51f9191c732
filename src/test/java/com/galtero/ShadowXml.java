/*
 * Stands in for android.util.Xml.parse under Robolectric. Each call builds a fresh JDK SAX reader,
 * so no parser state is shared between calls, and parse errors reach the caller as thrown
 * exceptions.
 */
package com.galtero;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/** Host part: Robolectric lacks Android's native Expat parser, so Xml.parse hands on to the JDK's SAX parser. */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespaces on, the handler gets each element's URI and local name, not only its
		// qualified name.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		reader.parse(new InputSource(new StringReader(xml)));
	}
}
