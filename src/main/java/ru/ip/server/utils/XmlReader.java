package ru.ip.server.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML counterpart of {@link JSONUtils#getNodeElementsFromString(String, String)}.
 */
public class XmlReader {

    private XmlReader() {
    }

    /**
     * Finds the first element with the given tag name, at any depth and in document order, and
     * returns it serialised with its own tag and content, without an XML declaration. Empty when
     * no element has that name.
     *
     * @throws IOException when the data is not well-formed XML
     */
    public static Optional<String> getNodeElementsFromString(String data, String nodeName) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The data comes from outside systems: no DTDs, so no external entities are fetched.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse errors are thrown, not printed to stderr.
            builder.setErrorHandler(new DefaultHandler());
            Document document = builder.parse(new InputSource(new StringReader(data)));

            NodeList nodes = document.getElementsByTagName(nodeName);
            if (nodes.getLength() == 0) {
                return Optional.empty();
            }
            return Optional.of(toXmlString(nodes.item(0)));
        } catch (SAXException e) {
            throw new IOException("Failed to parse XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException(e);
        }
    }

    private static String toXmlString(Node node) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
