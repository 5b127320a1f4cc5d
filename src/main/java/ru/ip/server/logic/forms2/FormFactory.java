/*
 * Chooses the layout class for a view: list-type views get a ListForm, every other view type a
 * DetailsForm, each parsed from the given JSON.
 */
package ru.ip.server.logic.forms2;

import ru.ip.server.presentation.ViewType;

public class FormFactory {
    private FormFactory() {
    }

    public static DisplayFormInterface getDisplayForm(ViewType viewType, String formJsonString) {
        if (ViewType.isListType(viewType)) {
            return new ListForm(formJsonString);
        } else {
            return new DetailsForm(formJsonString);
        }
    }

}
