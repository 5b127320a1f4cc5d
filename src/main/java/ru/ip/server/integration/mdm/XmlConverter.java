package ru.ip.server.integration.mdm;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.mdm.converter.FieldMapperFactory;
import ru.ip.server.integration.mdm.converter.XmlFieldMapperTypeEnum;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.utils.CommonUtils;

/**
 * Conversions between XML and records or JAXB objects of the MDM exchange.
 * <p>
 * A tag path is a dot-separated list of element names, each looked up as the first descendant of
 * the previous one; a last segment "name*attr" reads or writes the attribute attr of that element
 * (see XmlPropertyHelper).
 */
public class XmlConverter {

    /**
     * This is a utility class with only static methods, so it has no instances.
     */
    private XmlConverter() {
    }

    /**
     * Builds the XML of a record by its mapping. The root element is the external entity name, or
     * the list item name when asListItem is set, in the namespace of the mapping. Fields of type
     * attribute are written at their tag path, fields of type props as attributes of the root;
     * dictionary and entity list fields are not written. Empty values are left out; the others
     * are written in the server format (ISO dates, true/false). A list item has no XML
     * declaration.
     */
    public static String toXml(EntityDTO entityDTO, EntityXmlMapping entityXmlMapping, boolean asListItem) {
        Document document = newDocument();
        String rootName = asListItem ? entityXmlMapping.getListItemExtName() : entityXmlMapping.getExtEntityName();
        // If the mapping's namespace is null, the root and every element created under it have no
        // namespace.
        Element root = document.createElementNS(entityXmlMapping.getExtXmlNs(), rootName);
        document.appendChild(root);

        DataFormatSettings formatSettings = DataFormatSettings.getServerFormatSettings();
        for (EntityXmlMappingField field : entityXmlMapping.getIntegrationFields().values()) {
            // Mapping fields with no internal field name belong to no record field, so they are
            // skipped.
            if (CommonUtils.isEmpty(field.getFieldName()) || entityDTO.isFieldEmpty(field.getFieldName())) {
                continue;
            }
            String value = formatSettings.formatValue(entityDTO.get(field.getFieldName()));
            // Types other than ATTRIBUTE and PROPS fall through and write nothing.
            XmlFieldMapperTypeEnum type = XmlFieldMapperTypeEnum.fromString(field.getExtFieldType());
            if (type == XmlFieldMapperTypeEnum.ATTRIBUTE) {
                setElementValue(root, field.getExtFieldName(), value);
            } else if (type == XmlFieldMapperTypeEnum.PROPS) {
                // For props, the attribute part of the tag names the root attribute.
                root.setAttribute(XmlPropertyHelper.getAttributeNameFromTag(field.getExtFieldName()), value);
            }
        }

        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // A list item has no declaration, so it can be placed inside a larger document.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, asListItem ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new ServerException("Failed to write XML of " + entityXmlMapping.getExtEntityName(), e);
        }
    }

    /**
     * Marshals a JAXB object. The model classes have no namespace, so the root comes out as a bare
     * tag, e.g. "&lt;SyncAnswer&gt;".
     */
    public static String class2xmlString(Class<?> clazz, Object object) throws JAXBException {
        StringWriter writer = new StringWriter();
        // A new JAXBContext is built on every call.
        JAXBContext.newInstance(clazz).createMarshaller().marshal(object, writer);
        return writer.toString();
    }

    /**
     * Unmarshals a JAXB object. Namespaces of the XML are dropped on reading, because the model
     * classes have none while the ESB sends its messages in its own namespace.
     */
    public static <T> T xmlString2Class(String xmlString, Class<T> clazz) {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which the filter below passes
            // on as the qualified name.
            parserFactory.setNamespaceAware(true);
            // Secure processing is on, and external entities and external DTD loading are off. The
            // input is a message from outside, so none of it is resolved.
            parserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLFilterImpl namespaceFilter = new XMLFilterImpl(parserFactory.newSAXParser().getXMLReader()) {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                    // An empty URI with the local name as qName drops the prefix. For example,
                    // "esb:Item" reaches JAXB as "Item".
                    super.startElement("", localName, localName, atts);
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement("", localName, localName);
                }

                @Override
                public void startPrefixMapping(String prefix, String uri) {
                    // namespace declarations are not passed on
                }
            };
            SAXSource source = new SAXSource(namespaceFilter, new InputSource(new StringReader(xmlString)));
            // clazz.cast throws ClassCastException when the root element maps to another class.
            return clazz.cast(JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(source));
        } catch (JAXBException | ParserConfigurationException | SAXException e) {
            throw new ServerException("Failed to read " + clazz.getSimpleName() + " from XML: " + e.getMessage(), e);
        }
    }

    /**
     * Value at a tag path below the element: the text of the last element, or the attribute for a
     * "name*attr" path; null when an element of the path is missing.
     */
    public static Object getElementValue(Element element, String tagPath) {
        Element current = element;
        // The attribute part is cut off before the path is split. For "Header.Code*type", Header
        // and then Code are looked up, and the attribute type is read from Code.
        for (String tag : XmlPropertyHelper.returnTagWithoutAttribute(tagPath).split("\\.")) {
            // This check sits at the top of the loop, so the walk stops as soon as one element of
            // the path is missing.
            if (current == null) {
                return null;
            }
            // Empty segments do not move. An empty path reads the element itself.
            if (!tag.isEmpty()) {
                // The lookup searches all descendants, so a deeper element with the same name can
                // match.
                current = getElementByTagName(current, tag);
            }
        }
        if (current == null) {
            return null;
        }
        if (XmlPropertyHelper.isTagLookingForAttribute(tagPath)) {
            return XmlPropertyHelper.getAttributeValue(current, tagPath);
        }
        // getTextContent joins the text of every descendant, not only the element's own text.
        return current.getTextContent();
    }

    /**
     * Fills the record from the element, field by field, with the mapper of each field's type.
     */
    public static void setEntityFields(EntityDTO record, Element element, EntityXmlMapping entityXmlMapping) {
        // The entity description is looked up once and shared by all field mappers.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityXmlMapping.getTableName());
        for (EntityXmlMappingField field : entityXmlMapping.getIntegrationFields().values()) {
            FieldMapperFactory.getFieldMapper(XmlFieldMapperTypeEnum.fromString(field.getExtFieldType()))
                    .mapFields(record, element, field, eDescription);
        }
    }

    /**
     * First descendant element with the given name, or null.
     */
    public static Element getElementByTagName(Element element, String tagName) {
        NodeList nodes = element.getElementsByTagName(tagName);
        // The first match is in document order, that is, depth-first.
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    /**
     * One new record of the mapping's table per descendant element with the given name, in
     * document order.
     */
    public static List<EntityDTO> getEntityListByTagName(Element element, String tagName, EntityXmlMapping entityXmlMapping) {
        List<EntityDTO> entityList = new ArrayList<>();
        // The list includes matching elements at any depth, including ones nested inside other
        // matches.
        NodeList nodes = element.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++) {
            EntityDTO entityDTO = new EntityDTO(entityXmlMapping.getTableName());
            setEntityFields(entityDTO, (Element) nodes.item(i), entityXmlMapping);
            entityList.add(entityDTO);
        }
        return entityList;
    }

    private static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps createElementNS consistent with the namespace given to
            // each element.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Writes the value at a tag path below the root, creating the missing elements of the path in
     * the root's namespace.
     */
    private static void setElementValue(Element root, String tagPath, String value) {
        Element current = root;
        for (String tag : XmlPropertyHelper.returnTagWithoutAttribute(tagPath).split("\\.")) {
            if (tag.isEmpty()) {
                continue;
            }
            // Writing looks only at direct children, while reading searches all descendants. The
            // written path therefore always nests exactly as given.
            Element child = getChildElement(current, tag);
            if (child == null) {
                // New elements take the root's namespace, even when the mapping gives a prefixed
                // tag.
                child = root.getOwnerDocument().createElementNS(root.getNamespaceURI(), tag);
                current.appendChild(child);
            }
            current = child;
        }
        if (XmlPropertyHelper.isTagLookingForAttribute(tagPath)) {
            // An attribute path still creates its elements first, then sets the attribute on the
            // last one.
            current.setAttribute(XmlPropertyHelper.getAttributeNameFromTag(tagPath), value);
        } else {
            current.setTextContent(value);
        }
    }

    private static Element getChildElement(Element parent, String tagName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // getNodeName is the qualified name. Elements created here have no prefix, so it
            // equals the tag.
            if (node instanceof Element && tagName.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }
}
