/*
 * STAND-IN for the SAP SuccessFactors SOAP service GetRequisitions that integration/sap/SAPSuccessFactors calls (its
 * address passed by the caller): with Basic authorization of its user (else 401), a POST of a SOAP 1.1 envelope
 * holding getJobReqById with a jobReqId is answered with that job requisition, each of its fields an element of
 * getJobReqByIdResponse/jobReq; an unknown id or another operation gets a SOAP fault.
 * Run alone: java -cp target/ROOT/WEB-INF/classes:target/ROOT/WEB-INF/lib/* standin.SuccessFactorsSoap [port [user password]]
 */
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public class SuccessFactorsSoap extends HttpStandIn {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final Pattern OPERATION = Pattern.compile("<(?:([\\w.-]+):)?getJobReqById[\\s>]");

    private final String credentials;

    private final Map<Integer, Map<String, String>> jobRequisitions = new ConcurrentHashMap<>();

    public SuccessFactorsSoap(int port, String user, String password) throws IOException {
        super(port);
        this.credentials = user + ":" + password;
    }

    /** Adds a job requisition (or replaces the one with that id): its fields by name. */
    public void putJobRequisition(int jobReqId, Map<String, String> fields) {
        Map<String, String> jobRequisition = new LinkedHashMap<>();
        jobRequisition.put("jobReqId", String.valueOf(jobReqId));
        jobRequisition.putAll(fields);
        jobRequisitions.put(jobReqId, jobRequisition);
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        if (!credentials.equals(basicCredentials(exchange))) {
            answer(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String request = body(exchange);
        Matcher operation = OPERATION.matcher(request);
        if (!"POST".equals(exchange.getRequestMethod()) || !operation.find()) {
            fault(exchange, "soapenv:Client", "Unknown operation");
            return;
        }
        String id = xmlValue(request, "jobReqId");
        Map<String, String> jobRequisition = id == null || !id.trim().matches("\\d+") ? null
                : jobRequisitions.get(Integer.valueOf(id.trim()));
        if (jobRequisition == null) {
            fault(exchange, "soapenv:Server", "Job requisition " + id + " not found");
            return;
        }
        Matcher namespace = Pattern.compile("xmlns" + (operation.group(1) == null ? "" : ":" + operation.group(1))
                + "=\"([^\"]*)\"").matcher(request);
        StringBuilder answer = new StringBuilder("<get:getJobReqByIdResponse xmlns:get=\"")
                .append(namespace.find() ? namespace.group(1) : "").append("\"><jobReq>");
        jobRequisition.forEach((name, value) -> answer.append('<').append(name).append('>').append(xmlEscape(value))
                .append("</").append(name).append('>'));
        answer(exchange, 200, "text/xml", envelope(answer.append("</jobReq></get:getJobReqByIdResponse>").toString()));
    }

    private static void fault(HttpExchange exchange, String code, String text) throws IOException {
        answer(exchange, 500, "text/xml", envelope("<soapenv:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + xmlEscape(text) + "</faultstring></soapenv:Fault>"));
    }

    private static String envelope(String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Header/><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    public static void main(String[] args) throws IOException {
        SuccessFactorsSoap service = new SuccessFactorsSoap(port(args), args.length > 2 ? args[1] : "sap",
                args.length > 2 ? args[2] : "sap");
        System.out.println("SAP SuccessFactors stand-in at " + service.url());
    }
}
