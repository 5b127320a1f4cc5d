/*
 * Pairing of a cell value with the style to render it in, produced by ExcelData.getDataWithStyle.
 */
package ru.ip.server.office.loop;

import org.apache.poi.ss.usermodel.CellStyle;

public class ExcelDataEntry {
    private final CellStyle style;
    private final Object value;

    public ExcelDataEntry(CellStyle style, Object value) {
        this.style = style;
        this.value = value;
    }

    public CellStyle getStyle() {
        return style;
    }

    public Object getValue() {
        return value;
    }
}
