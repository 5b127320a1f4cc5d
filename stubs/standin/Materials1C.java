/*
 * STAND-IN for the 1C web service that utils/RPM1CClient.getMaterials calls (SOAP 1.2, its address passed by the
 * caller): with Basic authorization of its user (else 401), a POST of an envelope whose body holds UnloadMaterials
 * (in any namespace) is answered with the materials the service holds, each an m:Номенклатура of m:Код,
 * m:Наименование and m:ЕдиницаИзмерения, in the namespace of the request; any other body gets a SOAP fault.
 * Run alone: java -cp target/ROOT/WEB-INF/classes:target/ROOT/WEB-INF/lib/* standin.Materials1C [port [user password]]
 */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public class Materials1C extends HttpStandIn {

    private static final Pattern UNLOAD = Pattern.compile("<(?:([\\w.-]+):)?UnloadMaterials[\\s/>]");

    private final String credentials;

    /** Code to name and unit. */
    private final Map<String, String[]> materials = new ConcurrentSkipListMap<>();

    public Materials1C(int port, String user, String password) throws IOException {
        super(port);
        this.credentials = user + ":" + password;
    }

    /** Adds a material to the catalogue (or replaces the one with that code). */
    public void putMaterial(String code, String name, String unit) {
        materials.put(code, new String[]{name, unit});
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        if (!credentials.equals(basicCredentials(exchange))) {
            answer(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String request = body(exchange);
        Matcher unload = UNLOAD.matcher(request);
        if (!"POST".equals(exchange.getRequestMethod()) || !unload.find()) {
            answer(exchange, 500, "application/soap+xml", envelope("<soap:Fault><soap:Code><soap:Value>soap:Sender"
                    + "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"ru\">Неизвестная операция</soap:Text>"
                    + "</soap:Reason></soap:Fault>"));
            return;
        }
        Matcher namespace = Pattern.compile("xmlns" + (unload.group(1) == null ? "" : ":" + unload.group(1)) + "=\"([^\"]*)\"")
                .matcher(request);
        StringBuilder answer = new StringBuilder("<m:UnloadMaterialsResponse xmlns:m=\"")
                .append(namespace.find() ? namespace.group(1) : "").append("\"><m:return>");
        materials.forEach((code, material) -> answer.append("<m:Номенклатура><m:Код>").append(xmlEscape(code))
                .append("</m:Код><m:Наименование>").append(xmlEscape(material[0]))
                .append("</m:Наименование><m:ЕдиницаИзмерения>").append(xmlEscape(material[1]))
                .append("</m:ЕдиницаИзмерения></m:Номенклатура>"));
        answer(exchange, 200, "application/soap+xml", envelope(answer.append("</m:return></m:UnloadMaterialsResponse>")
                .toString()));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    public static void main(String[] args) throws IOException {
        Materials1C service = new Materials1C(port(args), args.length > 2 ? args[1] : "1c", args.length > 2 ? args[2] : "1c");
        System.out.println("1C materials stand-in at " + service.url());
    }
}
