/*
 * Models one named, ordered section of a form laid out on a grid of MAX_COL_NUMBER columns. Its
 * widgets, groups and display flags are serialized by Jackson under the annotated property names.
 * Widget names are matched case-insensitively. calcLastRow and calcLastCol decide where new
 * widgets go. Ordinary fields fill half-width slots and wrap to new rows, while text and virtual
 * fields and displays take full-width rows below existing content.
 */
package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CommonUtils;

public class FormSection {
    @JsonProperty("name")
    private String name;
    @JsonProperty("order")
    private Integer order;
    @JsonProperty("visible")
    private Boolean visible;
    @JsonProperty("isOpen")
    private Boolean isOpen;
    @JsonProperty("isExistInMemory")
    private Boolean isExistInMemory;
    @JsonProperty("widgets")
    private List<FormWidget> widgets;
    @JsonProperty("groups")
    private List<FieldGroup> groups;

    /**
     * Used by Jackson; widgets and groups stay null here until set from JSON or a setter.
     */
    public FormSection() {

    }

    /**
     * Sections built this way start visible, closed and with empty lists, so widgets can be added
     * at once.
     */
    public FormSection(String name, Integer order) {
        this.name = name;
        this.order = order;
        this.visible = true;
        this.isOpen = false;
        this.isExistInMemory = true;
        this.widgets = new ArrayList<>();
        this.groups = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(Boolean isOpen) {
        this.isOpen = isOpen;
    }

    public Boolean getIsExistInMemory() {
        return isExistInMemory;
    }

    public void setIsExistInMemory(Boolean isExistInMemory) {
        this.isExistInMemory = isExistInMemory;
    }

    public List<FormWidget> getWidgets() {
        return widgets;
    }

    public void setWidgets(List<FormWidget> widgets) {
        this.widgets = widgets;
    }

    public List<FieldGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<FieldGroup> groups) {
        this.groups = groups;
    }

    public void removeWidget(String widgetName) {
        // A new list is built instead of removing in place; every case-insensitive match is
        // dropped, and an unknown name leaves the content unchanged.
        List<FormWidget> newWidgets = new ArrayList<FormWidget>();
        for (FormWidget widget : widgets) {
            if (!widget.getName().equalsIgnoreCase(widgetName)) {
                newWidgets.add(widget);
            }
        }
        widgets = newWidgets;
    }

    public boolean hasWidget(String widgetName) {
        for (FormWidget widget : widgets) {
            if (widget.getName().equalsIgnoreCase(widgetName)) {
                return true;
            }
        }
        return false;
    }

    public Integer calcLastRow() {
        // Picks the widget with the highest starting row, the later one on ties, and returns its
        // bottom row; a widget at row 2 with sizeY 3 gives 4, and an empty section gives 0.
        Integer maxRowNumber = 0;
        Integer maxColSizeY = 1;
        for (FormWidget widget : widgets) {
            if (maxRowNumber <= widget.getRow()) {
                maxRowNumber = widget.getRow();
                maxColSizeY = widget.getSizeY();
            }
        }
        return maxRowNumber + maxColSizeY - 1;
    }

    public Integer calcLastCol(Integer rowNumber) {
        // Among widgets starting on rowNumber, takes the rightmost starting column and returns the
        // first column after it; a widget at column 6 with sizeX 6 gives 12, and a row with no
        // widgets gives 0.
        Integer maxColNumber = 0;
        Integer maxColSizeX = 0;
        for (FormWidget widget : widgets) {
            if (CommonUtils.isSame(widget.getRow(), rowNumber) && maxColNumber <= widget.getCol()) {
                maxColNumber = widget.getCol();
                maxColSizeX = widget.getSizeX();
            }
        }
        return maxColNumber + maxColSizeX;
    }

    public List<String> exportRowWidgetNames(final Integer rowNumber) {
        return getWidgets().stream()
                .filter(w -> CommonUtils.isSame(w.getRow(), rowNumber))
                .map(FormWidget::getName)
                .collect(Collectors.toList());
    }

    public void addWidget(EntityDTO eField) {
        String widgetName = eField.getAsString("fieldName");
        if (hasWidget(widgetName)) {
            return;
        }
        Integer lastRow = calcLastRow();
        Integer lastCol = calcLastCol(lastRow);
        Integer nextRow = lastRow;
        Integer nextCol = lastCol;

        // Ordinary fields take half the grid width (6 of 12 columns) and one row.
        int sizeX = DisplayFormInterface.MAX_COL_NUMBER / 2;
        int sizeY = 1;

        // A missing fieldType is treated as STRING, so such fields get the ordinary half-width
        // size.
        SystemDataType sdt = SystemDataType.fromString(
                CommonUtils.emptySub(eField.getAsString("fieldType"),
                        SystemDataType.STRING.getDataType()
                )
        );

        // TEXT fields span 3 rows and VIRTUAL fields 6, both full width and always on a fresh row,
        // so even in an empty section they start at row 1.
        if (sdt == SystemDataType.TEXT || sdt == SystemDataType.VIRTUAL) {
            sizeX = DisplayFormInterface.MAX_COL_NUMBER;
            sizeY = (sdt == SystemDataType.TEXT) ? 3 : 6;
            nextRow = nextRow + 1;
            nextCol = 0;
        } else if (lastCol + sizeX > DisplayFormInterface.MAX_COL_NUMBER
                || (!widgets.isEmpty() && exportRowWidgetNames(lastRow).isEmpty())) {
            // Wraps when a half-width field would pass column 12, or when no widget starts on the
            // last row because a tall widget spans into it. In an empty section the first field
            // goes to (0,0). With lastCol 6, the second fits since 6+6=12, so it goes to (0,6).
            // With lastCol 12, the third wraps to (1,0). After a TEXT field at row 1, lastRow is 3
            // with nothing starting there, so the next field goes to row 4.
            nextRow = nextRow + 1;
            nextCol = 0;
        }
        // The widget takes this section's order along with the computed position and size, and is
        // tagged as a FIELD.
        FormWidget widget = new FormWidget(widgetName, nextRow, nextCol, sizeX, sizeY, order, false, null, null);
        widget.setType(FormWidgetType.FIELD);
        widgets.add(widget);
    }

    public void addWidget(DisplayDescription dDescription) {
        String widgetName = dDescription.getViewName();
        if (hasWidget(widgetName)) {
            return;
        }
        Integer lastRow = calcLastRow();
        Integer lastCol = calcLastCol(lastRow);
        Integer nextRow = lastRow;
        Integer nextCol = lastCol;

        // Displays go below existing content at column 0; in an empty section they stay on row 0.
        if (nextRow > 0 || lastCol > 0) {
            Integer oldRow = nextRow;
            nextRow = nextRow + 1;
            nextCol = 0;
        }

        // Displays span the full width and 8 rows. A display at row 0 makes lastRow 7, so the next
        // display starts at row 8.
        Integer sizeX = DisplayFormInterface.MAX_COL_NUMBER;
        Integer sizeY = 8;

        FormWidget widget = new FormWidget(widgetName, nextRow, nextCol, sizeX, sizeY, order, false, null, null);
        widget.setType(FormWidgetType.DISPLAY);
        widgets.add(widget);
    }

    @Override
    public String toString() {
        return "FormSection{" +
                "name='" + name + '\'' +
                ", order=" + order +
                ", visible=" + visible +
                ", isOpen=" + isOpen +
                ", isExistInMemory=" + isExistInMemory +
                ", widgets=" + widgets +
                ", groups=" + groups +
                '}';
    }
}
