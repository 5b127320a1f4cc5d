/*
 * Lists field widget styles with their text names and resolves a style from text
 * case-insensitively, without throwing on unknown text.
 */
package ru.ip.server.logic.fieldformat;

import java.util.Optional;

@Deprecated
public enum FieldStyle {
    ADDABLE_AUTOCOMPLETE("addable_autocomplete"),
    ADDABLE_COMBOBOX("addable_combobox"),
    ATTACHMENT("attachment"),
    ATTACHMENT_LIST("attachmentList"),
    AUTOCOMPLETE("autocomplete"),
    AUTOCOMPLETE_GRID("autocomplete_grid"),
    AUTOCOMPLETE_TREE("autocomplete_tree"),
    BARCHART("barChart"),
    BUTTON("button"),
    CALENDAR("calendar"),
    CHECKBOX("checkbox"),
    CHECKBOX_LIST_HORIZONTAL("checkbox_list_horizontal"),
    CHECKBOX_LIST_VERTICAL("checkbox_list_vertical"),
    CODE("code"),
    CONCATENATION("concatenation"),
    COMBOBOX("combobox"),
    COMBOBOX_WITH_ICON("combobox_with_icon"),
    COMMENT_LIST("commentList"),
    COMPLEX("complex"),
    DATE("date"),
    DATETIME("datetime"),
    FLOAT("float"),
    GLYPHICON("glyphicon"),
    HTML("html"),
    ICON_LOADER("icon_loader"),
    ICON_PICKER("icon_picker"),
    NO_GLASS_AUTOCOMPLETE("no_glass_autocomplete"),
    NO_GLASS_COMBOBOX("no_glass_combobox"),
    NUMBER("number"),
    PASSWORD("password"),
    PIECHART("pieChart"),
    PROGRESSBAR("progressBar"),
    RADIO_LIST_HORIZONTAL("radio_list_horizontal"),
    RADIO_LIST_VERTICAL("radio_list_vertical"),
    REPORT("report"),
    RICHTEXT("richtext"),
    SOFT_AUTOCOMPLETE("soft_autocomplete"),
    SUBGRID("subgrid"),
    SUBGRID_TREE("subgrid_tree"),
    TEXT("text"),
    TEXTAREA("textarea"),
    TIME("time"),
    HTML_SIMPLE("html_simple"),
    HTML_SIMPLE_TAB("html_simple_tab"),
    GROUP_HEADER("group_header"),
    URL("url"),
    REGEXP("regexp"),
    QR_CODE("qr_code"),
    RATING("rating"),
    CODE_LINE("code_line"),
    IFRAME("iframe");

    /**
     * Package-private text name; several values differ from the constant name in case or
     * separators, such as barChart for BARCHART and html_simple_tab for HTML_SIMPLE_TAB.
     */
    final String name;

    FieldStyle(String name) {
        this.name = name;
    }

    /**
     * Null, empty and unknown text all give an empty Optional, and a match ignores case, so
     * "BARCHART" and "barchart" both resolve to BARCHART. The first matching constant in
     * declaration order wins.
     */
    public static Optional<FieldStyle> fromString(String text) {
        if (text == null || text.isEmpty()) {
            return Optional.empty();
        }
        for (FieldStyle item : FieldStyle.values()) {
            if (text.equalsIgnoreCase(item.name)) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the text name, the same value that fromString compares against.
     */
    public String getName() {
        return this.name;
    }
}
