/*
 * Holds a titled list of entities and turns one field of each into cell values, optionally
 * coloured per entity. getDataWithStyle reads companion fields named by appending the colour
 * postfixes to the field key, derives one style per distinct colour pair from the base style, and
 * pairs it with the value in an ExcelDataEntry.
 */
package ru.ip.server.office.loop;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

import ru.ip.server.entity.EntityDTO;

public class ExcelData {

    /**
     * For a field key such as price, the entity's text colour is read from price_color_text and
     * its fill colour from price_color_bg.
     */
    public static final String TEXT_COLOR_POSTFIX = "_color_text";
    public static final String BACKGROUND_COLOR_POSTFIX = "_color_bg";

    private final String title;
    private final List<EntityDTO> entities;

    ExcelData(@Nonnull String title, @Nonnull List<EntityDTO> entities) {
        this.title = title;
        // Copies the list so addData works even when the caller passed an immutable one, such as
        // ExcelDataHolder's singleton list.
        this.entities = new ArrayList<>(entities);
    }

    public String getTitle() {
        return title;
    }

    /**
     * One value per entity, in list order.
     */
    public List<Object> getData(String dataKey) {
        return entities.stream()
                .map(e -> e.get(dataKey))
                .collect(Collectors.toList());
    }

    public List<ExcelDataEntry> getDataWithStyle(String dataKey, CellStyle cellStyle, Workbook workbook) {
        // Style cache for this call only, keyed by the colour pair, so entities with equal colours
        // share one workbook style instead of each creating a new one.
        HashMap<String, CellStyle> stylesMap = new HashMap<>();
        return entities.stream()
                .map(e -> {
                    // With neither colour field set, the given style is reused unchanged.
                    if (e.isFieldEmpty(buildColorBGPostfix(dataKey)) && e.isFieldEmpty(buildColorTextPostfix(dataKey))) {
                        return new ExcelDataEntry(cellStyle, e.get(dataKey));
                    }
                    if (Boolean.FALSE.equals(stylesMap.containsKey(buildPropertiesKey(e, dataKey)))) {
                        stylesMap.put(buildPropertiesKey(e, dataKey), configureNewStyle(e, dataKey, cellStyle, workbook));
                    }
                    return new ExcelDataEntry(stylesMap.get(buildPropertiesKey(e, dataKey)), e.get(dataKey));
                })
                .collect(Collectors.toList());
    }

    public void addData(EntityDTO entityDTO) {
        entities.add(entityDTO);
    }

    public void addData(List<EntityDTO> data) {
        entities.addAll(data);
    }

    // Шрифт копируется вручную по полям исходного шрифта
    private CellStyle configureNewStyle(EntityDTO entity, String dataKey, CellStyle originalStyle, Workbook workbook){
        XSSFCellStyle newStyle = (XSSFCellStyle) workbook.createCellStyle();
        newStyle.cloneStyleFrom(originalStyle);

        // bg
        if (Boolean.FALSE.equals(entity.isFieldEmpty(buildColorBGPostfix(dataKey)))) {
            newStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // Color.decode throws NumberFormatException for strings it cannot parse, and that
            // exception leaves getDataWithStyle uncaught.
            XSSFColor color =  new XSSFColor(Color.decode(entity.getAsString(buildColorBGPostfix(dataKey))));
            newStyle.setFillForegroundColor(color);
        }

        //color
        if (Boolean.FALSE.equals(entity.isFieldEmpty(buildColorTextPostfix(dataKey)))){
            // Fonts are shared by index across styles, so recolouring srcFont itself would change
            // every cell using it; a fresh font gets the copied attributes instead.
            XSSFFont srcFont = (XSSFFont) workbook.getFontAt(newStyle.getFont().getIndexAsInt());
            XSSFFont newFont = (XSSFFont) workbook.createFont();
            newFont.setBold(srcFont.getBold());
            newFont.setFontHeight(srcFont.getFontHeight());
            newFont.setFontName(srcFont.getFontName());
            newFont.setCharSet(srcFont.getCharSet());
            newFont.setItalic(srcFont.getItalic());
            newFont.setStrikeout(srcFont.getStrikeout());
            newFont.setTypeOffset(srcFont.getTypeOffset());
            newFont.setUnderline(srcFont.getUnderline());
            XSSFColor color =  new XSSFColor(Color.decode(entity.getAsString(buildColorTextPostfix(dataKey))));
            newFont.setColor(color);
            newStyle.setFont(newFont);
        }
        return newStyle;
    }

    /**
     * Joins both colour strings behind fixed markers, e.g. #FFFFFF and #000000 give
     * _color_bg#FFFFFF_color_text#000000.
     */
    private String buildPropertiesKey(EntityDTO entity, String dataKey) {
        return "_color_bg" + entity.getAsString(buildColorBGPostfix(dataKey)) +
                "_color_text" + entity.getAsString(buildColorTextPostfix(dataKey));
    }

    private String buildColorBGPostfix(String dataKey) {
        return dataKey + BACKGROUND_COLOR_POSTFIX;
    }

    private String buildColorTextPostfix(String dataKey) {
        return dataKey + TEXT_COLOR_POSTFIX;
    }
}
