/*
 * Sends a SOAP getJobReqById request for one requisition id and turns the XML reply into a map of
 * selected element texts. getJobReqById builds the envelope and posts it with the credentials
 * through HttpRequestUtils.doPostRequest. It then passes the returned string to parseXmlToMap,
 * which reads only the requested tag names.
 */
package ru.ip.server.integration.sap;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.HttpRequestUtils;
import ru.ip.server.utils.RPM1CClient;

public class SAPSuccessFactors {

    private SAPSuccessFactors(){
        throw new IllegalArgumentException("SAPSuccessFactors");
    }

    private final static Log log = Log.getLogger(RPM1CClient.class);


    /**
	 * Запрос на получение требования по айди
	 */
	public static Map<String, String> getJobReqById(String baseURL, String login, String password, Integer jobRequestId, List<String> fieldNames) throws Exception {
		// The Integer id is written into the jobReqId element through string concatenation, so it
		// appears in its decimal text form.
		String requestBody = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:get=\"http://www.client.example/GetRequisitions/\">" +
				"<soapenv:Header/>" +
				"<soapenv:Body>" +
				"<get:getJobReqById>" +
				"<jobReqId>" + jobRequestId + "</jobReqId>" +
				"</get:getJobReqById>" +
				"</soapenv:Body>" +
				"</soapenv:Envelope>";
		String resultXML = HttpRequestUtils.doPostRequest(baseURL, login, password, requestBody);
		return parseXmlToMap(resultXML, fieldNames);
	}


	/**
	 * Builds a map keyed by each requested field name whose tag occurs anywhere in the reply, with
	 * the text of its first occurrence as the value. Names with no match are left out, so an empty
	 * fieldNames list gives an empty map, and a duplicated name just writes the same value again.
	 */
	private static Map<String, String> parseXmlToMap(String xmlString, List<String> fieldNames) throws Exception {
		Map<String, String> jrMap = new HashMap<>();
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Ответ приходит извне, DTD и внешние сущности запрещены
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(new InputSource(new StringReader(xmlString)));
		// Merges adjacent text nodes under the root before the lookups below.
		doc.getDocumentElement().normalize();
		for (String fieldName : fieldNames){
			// getElementsByTagName matches the tag name as written, including any namespace
			// prefix, at any depth of the document.
			NodeList nList = doc.getElementsByTagName(fieldName);
			if (nList != null && nList.getLength() > 0){
				jrMap.put(fieldName, nList.item(0).getTextContent());
			}
		}
		return jrMap;
	}

}
