/*
 * Fetches a materials catalogue from a SOAP web service and turns it into nested maps.
 * getMaterials posts a fixed request envelope through HttpRequestUtils with the given login and
 * password, and parseMaterialsResponseXML reads the reply into a map keyed by each item's Код
 * value, whose entry maps the item's child element names, prefix removed, to their text.
 */
package ru.ip.server.utils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.ip.server.logging.Log;

public class RPM1CClient {

	private RPM1CClient() {
	}

	private static final Log log = Log.getLogger(RPM1CClient.class);

	public static Map<String, Map<String, String>> getMaterials(String baseURL, String login, String password)
			throws Exception {
		// A SOAP 1.2 envelope with an empty UnloadMaterials body; the request takes no parameters.
		String requestBody = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:ns=\"http://10.9.1.17\"><soap:Header/><soap:Body><ns:UnloadMaterials/></soap:Body></soap:Envelope>";
		return parseMaterialsResponseXML(
				HttpRequestUtils.doPostRequest(baseURL, login, password, requestBody));
	}

	private static Map<String, Map<String, String>> parseMaterialsResponseXML(String xmlString)
			throws Exception {
		Map<String, Map<String, String>> list = new HashMap<>();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// SOAP responses carry no DTD; refusing one blocks external entity resolution
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(new InputSource(new StringReader(xmlString)));
		// normalize merges adjacent text nodes under each element.
		doc.getDocumentElement().normalize();

		// The factory is not set namespace-aware, so elements are matched by their literal
		// prefixed name and a reply using another prefix finds none.
		NodeList nList = doc.getElementsByTagName("m:Номенклатура");
		log.info("Start parsing " + nList.getLength() + " elements");
		for (int i = 0; i < nList.getLength(); i++) {
			Map<String, String> itemMap = new HashMap<>();
			NodeList cnList = nList.item(i).getChildNodes();
			for (int j = 0; j < cnList.getLength(); j++) {
				Node n = cnList.item(j);
				// Skips whitespace text nodes and any child without the m: prefix.
				if (n.getNodeName().startsWith("m:")) {
					itemMap.put(n.getNodeName().replace("m:", ""), n.getTextContent());
				}
			}
			// An item without a Код child is stored under a null key, and items sharing a Код keep
			// only the last one parsed.
			list.put(itemMap.get("Код"), itemMap);
		}
		log.info("Finish parsing " + nList.getLength() + " elements");

		return list;
	}

}
