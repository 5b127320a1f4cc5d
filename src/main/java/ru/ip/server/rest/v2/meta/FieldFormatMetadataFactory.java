/*
 * Chooses the metadata class that describes a field's input widget from the widget type of the
 * given FieldFormat; each result class receives the FieldFormat in its constructor.
 */
package ru.ip.server.rest.v2.meta;

import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.rest.v2.meta.fieldformat.AutocompleteFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.ButtonFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.ComboboxFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.ComboboxWithIconFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.DefaultFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.FieldFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.LinkToRecordFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.RegexFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.SubgridFormatMetadata;
import ru.ip.server.rest.v2.meta.fieldformat.SubviewFormatMetadata;

public class FieldFormatMetadataFactory {

    /**
     * Private so that the factory is used only through its static method.
     */
    private FieldFormatMetadataFactory() {}
    
    /**
     * fieldFormat must not be null, since its widget type is read first.
     */
    public static FieldFormatMetadata getMetadata(FieldFormat fieldFormat) {
        WidgetType widgetType = fieldFormat.getWidgetType();
        // Each comparison calls equals on the constant, so a null widget type matches none of the
        // branches and falls through.
        if (WidgetType.AUTOCOMPLETE.equals(widgetType))
            return new AutocompleteFormatMetadata(fieldFormat);
        if (WidgetType.COMBOBOX.equals(widgetType))
            return new ComboboxFormatMetadata(fieldFormat);
        if (WidgetType.COMBOBOX_WITH_ICON.equals(widgetType))
            return new ComboboxWithIconFormatMetadata(fieldFormat);
        if (WidgetType.BUTTON.equals(widgetType))
            return new ButtonFormatMetadata(fieldFormat);
        if (WidgetType.SUBGRID.equals(widgetType))
            return new SubgridFormatMetadata(fieldFormat);
        if (WidgetType.SUBVIEW.equals(widgetType))
            return new SubviewFormatMetadata(fieldFormat);
        if (WidgetType.LINK_TO_RECORD.equals(widgetType))
            return new LinkToRecordFormatMetadata(fieldFormat);
        if (WidgetType.REG_EX.equals(widgetType))
            return new RegexFormatMetadata(fieldFormat);

        // Any widget type not listed above, including null, gets DefaultFormatMetadata; a new
        // widget type needs its own branch to get a specific class.
        return new DefaultFormatMetadata(fieldFormat);
    }
}
