/*
 * Lists the two kinds of wizard step and transition, automatic and manual, matched from their
 * stored text without regard to case.
 */
package ru.ip.server.logic.wizard;

import ru.ip.server.utils.CommonUtils;

/**
 * Набор значений для перечисления WizardStepType
 */
public enum WizardStepType {

    AUTOMATIC("automatic"),
    MANUAL("manual");

    final String type;

    WizardStepType(String type) {
        this.type = type;
    }

    public String getName() {
        return this.type;
    }

    /**
     * "Automatic" or "AUTOMATIC" both give AUTOMATIC; null, empty or unknown text throws
     * IllegalArgumentException.
     */
    public static WizardStepType fromString(String text) {
        if (!CommonUtils.isEmpty(text)) {
            for (WizardStepType record : WizardStepType.values()) {
                if (text.equalsIgnoreCase(record.type)) {
                    return record;
                }
            }
        }
        throw new IllegalArgumentException("No WizardStepType with text " + text + " found");
    }
}
