/*
 * Describes a field shown as a button. Along with the default format values, it carries a
 * ButtonDTO built from the button that the cache finds for the format's pattern.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.rest.v2.response.dto.ButtonDTO;

public class ButtonFormatMetadata extends DefaultFormatMetadata {
    ButtonDTO button;

    public ButtonFormatMetadata(FieldFormat aFieldFormat) {
        super(aFieldFormat);
        // The format's pattern is used as the cache key, as either a button id or a button name,
        // and the cached button is wrapped in a DTO.
        button = new ButtonDTO(CacheManager.getInstance().getButtonByIdOrName(aFieldFormat.getPattern()));
    }

    public ButtonDTO getButton() {
        return button;
    }

}
