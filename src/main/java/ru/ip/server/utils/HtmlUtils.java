/*
 * Builds small HTML fragments (links, table markup, paragraph-wrapped text) from plain values, and
 * converts the other way by flattening HTML to plain text or removing images with Jsoup. The table
 * helpers nest: getTable writes the caption, then getTableHeader, then one getTableRow per row.
 * Cell styles are CSS class names given per cell, and DEFAULT_TABLE_CSS can supply them. Several
 * methods treat a string as HTML only when its trimmed or normalized form starts with '<' and ends
 * with '>'; anything else is returned as is.
 */
package ru.ip.server.utils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlUtils {

    /**
     * Because of the concatenation after the caption block, the green rule follows it directly as
     * "}.green {". The green and red classes defined here can be used as cell styles.
     */
    public final static String DEFAULT_TABLE_CSS =
        "table, th, td {\n" +
        "  border: 1px solid black;\n" +
        "  border-collapse: collapse;\n" +
        "}\n" +
        "th, td {\n" +
        "  padding: 5px;\n" +
        "  text-align: left;\n" +
        "}\n" +
        "caption { \n" +
        "  display: table-caption;\n" +
        "  text-align: left;\n" +
        "  font-weight: bold;\n" +
        "}." +
                "green {\n" +
        "  color: green;\n" +
        "}\n" +
        ".red{\n" +
        "  color: red;\n" +
        "}";

    private HtmlUtils() {
    }

    public static String makeHyperLink(String url, String displayName) {
        displayName = CommonUtils.nullSub(displayName, url);
        return "<a href=\"" + url + "\">" + displayName + "</a>";
    }

    public static String getHtmlValue(Object inpVal) {
        if (inpVal == null) {
            return "";
        }
        // Non-null values are turned to text by CastUtils, and each line break becomes a <BR> tag,
        // so multi-line values render inside a table cell.
        return CommonUtils.replaceIfNotNull(CastUtils.getStringValue(inpVal), "\n", "<BR>");
    }

    /**
     * Формирует таблицу вида
     * <p><TABLE>
     * <p><CAPTION>${caption}</CAPTION>
     * <p><TR><TH>${headerNames[0]}</TH><TH>${headerNames[1]}</TH>...</TR>
     * <p>[rows.forEach(List<Pair<Object, String>>: row -> {
     * <p> <TR><TD><:class="${row.value}">${row.key}</TD>...</TR>
     * <p>}]
     * <p></TABLE>
     *
     * @param caption - заголовок таблицы
     * @param headerNames - заголовки столбцов
     * @param rows - список рядов таблицы, в каждом из которых значения со стилями
     * @return строка
     */
    public static String getTable(String caption, List<String> headerNames,
                                  List<List<Pair<Object, String>>> rows) {
        StringBuilder stringBuilder = new StringBuilder("<table>");
        // A null caption omits the caption element entirely; headerNames and rows must not be
        // null.
        if (caption != null) {
            stringBuilder.append("<caption>").append(caption).append("</caption>");
        }
        stringBuilder.append(getTableHeader(headerNames));
        rows.forEach(row -> stringBuilder.append(getTableRow(row)));
        return stringBuilder.append("</table>").toString();
    }

    public static String getTableHeader(List<String> headerNames) {
        StringBuilder stringBuilder = new StringBuilder("<tr>");
        headerNames.forEach(headerName -> stringBuilder.append("<th>").append(headerName).append("</th>"));
        return stringBuilder.append("</tr>").toString();
    }

    public static String getTableRow(List<Pair<Object, String>> columnValuesWithStyle) {
        StringBuilder stringBuilder = new StringBuilder("<tr>");
        columnValuesWithStyle.forEach(valueWithStyle -> {
            // Each pair holds the cell content as key and a CSS class name as value; an empty
            // style writes no class attribute. For example Pair.of(5, "red") gives <td
            // class="red">5</td>.
            String styleClass = CommonUtils.isEmpty(valueWithStyle.getValue()) ?
                "" : " class=\"" + valueWithStyle.getValue() + "\"";
            stringBuilder.append("<td").append(styleClass).append(">").append(valueWithStyle.getKey())
                         .append("</td>");
        });

        return stringBuilder.append("</tr>").toString();
    }

    public static String html2text(String htmlString) {
        if (htmlString == null) {
            return null;
        }
        String trimmedHtmlString = htmlString.trim();
        // Input not wrapped in angle brackets counts as plain text and is returned untrimmed.
        if (trimmedHtmlString.startsWith("<") && trimmedHtmlString.endsWith(">")) {
            //в одну строку
            String singleHtmlLine = trimmedHtmlString.replace("\n", "")
                    .replace("\t", "    ")
                    .replaceAll(">\\s*<", "><");
            //создаем переводы
            String plainText = singleHtmlLine
                    .replaceAll("(?i)<br/>", "\n")
                    .replaceAll("(?i)</title>", "\n")
                    .replaceAll("(?i)</h1>", "\n")
                    .replaceAll("(?i)</h2>", "\n")
                    .replaceAll("(?i)</h3>", "\n")
                    .replaceAll("(?i)</h4>", "\n")
                    .replaceAll("(?i)</h5>", "\n")
                    .replaceAll("(?i)</h6>", "\n")
                    .replaceAll("(?i)<hr>", "\n")
                    .replaceAll("(?i)<hr/>", "\n")
                    .replaceAll("(?i)</p>", "\n")
                    .replaceAll("(?i)</li>", "\n")
                    .replaceAll("(?i)</dt>", "\n")
                    .replaceAll("(?i)</dd>", "\n")
                    .replaceAll("(?i)</div>", "\n")
                    .replaceAll("(?i)</caption>", "\n")
                    .replaceAll("(?i)</tr>", "\n")
                    .replaceAll("(?i)</td>", " ")
                    .replaceAll("(?i)</th>", " ")
                    .replaceAll("<[^>]*>", "") //выбрасываем все теги
                    .replaceAll("&nbsp;", " ")
                    .trim();
            //заменяем неразрывный пробел и убираем пробел нулевой ширины
            plainText = plainText.replace("\u00A0"," ")
                    .replace("\u200B","");
            // Entities are decoded last so that escaped text such as "&lt;b&gt;" survives tag
            // stripping as literal "<b>".
            return StringEscapeUtils.unescapeHtml4(plainText);
        } else {
            return htmlString;
        }
    }

    public static String text2html(String plainText) {
        if (plainText == null || plainText.isEmpty()) {
            return null;
        }
        // Escaping happens before splitting, and each line becomes one paragraph: "a\nb" gives
        // "<p>a</p><p>b</p>". String.split drops trailing empty strings, so a final newline adds
        // no empty paragraph.
        return Stream.of(StringEscapeUtils.escapeHtml3(plainText).split("\n"))
                .map((line) -> "<p>" + line + "</p>")
                .collect(Collectors.joining(""));
    }

    public static String removeImages(String htmlString) {
        if (htmlString == null || htmlString.isEmpty()) {
            return htmlString;
        }
        if (isHtmlContent(htmlString)) {
            // Jsoup parses the fragment into a full document, so the result is the serialized
            // document with html, head and body wrappers, not the original fragment.
            Document document = Jsoup.parse(htmlString);
            document.select("img").remove();
            return document.toString();
        } else {
            return htmlString;
        }
    }

    public static boolean isHtmlContent(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Unlike html2text, this checks the result of CommonUtils.normalizeName rather than
        // String.trim.
        String trimmed = CommonUtils.normalizeName(text);
        return trimmed.startsWith("<") && trimmed.endsWith(">");
    }
}
