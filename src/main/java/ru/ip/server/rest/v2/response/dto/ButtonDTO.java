/*
 * Copies a Button's display and behaviour properties into an immutable response object, adding a
 * localized display name and a reload flag. It is the button form that the access DTOs in this
 * package and RowButtonsDTO use.
 */
package ru.ip.server.rest.v2.response.dto;

import java.util.List;

import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.rule.RuleDto;

public class ButtonDTO {
    private final Integer buttonId;
    private final String displayName;
    private final String buttonName;
    private final Integer transitionId;
    private final String transitionName;
    private final String shortName;
    private final String keyboardKey;
    private final String icon;
    private final Boolean runOnHLOServer;
    private final String hloServer;
    /**
     * This holds the Button's own list reference; no copy is made here.
     */
    private final List<RuleDto> ruleList;
    private final Boolean reloadAfterProcess;

    public ButtonDTO(Button button) {
        this.buttonId = button.getButtonId();
        this.buttonName = button.getButtonName();
        this.icon = button.getIcon();
        this.keyboardKey = button.getKeyboardKey();
        this.transitionId = button.getTransitionId();
        this.shortName = button.getShortName();
        this.transitionName = button.getTransitionName();
        this.runOnHLOServer = button.getRunOnHLOServer();
        this.hloServer = button.getHloServer();
        this.ruleList = button.getRuleList();
        // The client is told to reload when the button saves after processing, or when it is the
        // update button, whatever that setting says; Integer.equals with a null buttonId simply
        // yields false.
        this.reloadAfterProcess = button.getSaveAfterProcess() || ExternalLogicEngine.UPDATE_BUTTON_ID.equals(this.buttonId);
        // LocalizationService receives the whole Button rather than one of the copied name fields.
        this.displayName = LocalizationService.getInstance().getLocalizedName(button);
    }

    public Integer getButtonId() {
        return buttonId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getButtonName() {
        return buttonName;
    }

    public Integer getTransitionId() {
        return transitionId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getTransitionName() {
        return transitionName;
    }

    public String getKeyboardKey() {
        return keyboardKey;
    }

    public String getIcon() {
        return icon;
    }

    public Boolean getRunOnHLOServer() {
        return runOnHLOServer;
    }

    public String getHloServer() {
        return hloServer;
    }

    public Boolean getReloadAfterProcess() {
        return reloadAfterProcess;
    }

    public List<RuleDto> getRuleList() {
        return ruleList;
    }
}
