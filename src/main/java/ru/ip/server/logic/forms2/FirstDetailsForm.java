/*
 * Builds a details form from an entity type's fields, then reorders its sections so the overview
 * section comes first and the history section last.
 */
package ru.ip.server.logic.forms2;

import java.util.Comparator;

import ru.ip.server.localization.LocalizationUtils;

public class FirstDetailsForm extends DetailsForm {
    private final static int FIRST = Integer.MIN_VALUE;
    private final static int LAST = Integer.MAX_VALUE;

    public FirstDetailsForm(Integer entityTypeId) {
        super(entityTypeId);
        sortSections();
    }

    private void sortSections() {
        for (FormSection section : sections) {
            if (LocalizationUtils.isHistorySection(section.getName())) {
                section.setOrder(LAST);
            } else if (LocalizationUtils.isOverviewSection(section.getName())) {
                section.setOrder(FIRST);
            }
        }
        // List.sort is stable, so the remaining sections keep their creation-index order between
        // the MIN_VALUE and MAX_VALUE extremes.
        sections.sort(Comparator.comparingInt(FormSection::getOrder));
    }
}
