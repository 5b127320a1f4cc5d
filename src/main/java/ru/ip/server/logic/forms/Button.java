/*
 * Loads one button record by id and copies its columns into fields. The constructor queries the
 * button entity, and setContents fills the fields only when a non-empty record comes back. Along
 * the way it resolves the workflow transition's internal name through CacheManager and stores the
 * button's UI rule ids. getRuleList turns those ids into RuleDto objects on each call. When no
 * record is found, every field except saveAfterProcess stays null, and isEmpty reports true.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.RuleUtils;

public class Button {
    private final static Log log = Log.getLogger(Button.class.getName());
    /**
     * Column names used as keys when reading the button record in setContents.
     */
    public static final String BUTTON_ID = "buttonId";
    public static final String DISPLAY_NAME = "displayName";
    public static final String BUTTON_NAME = "buttonName";
    public static final String WORKFLOW_TRANSITION_ID = "workflowTransitionId";
    public static final String KEYBOARD_KEY = "keyboardKey";
    public static final String IMAGE_URL = "imageUrl";
    public static final String RUN_ON_HLO_SERVER = "runOnHLOServer";
    public static final String ASYNC_FIELD = "async";
    public static final String HLO_SERVER = "hloServer";
    public static final String SAVE_AFTER_PROCESS = "saveAfterProcess";

    private Integer buttonId;
    private String shortName;
    private String displayName;
    private String buttonName;
    private Integer transitionId;
    private String transitionName;
    private String keyboardKey;
    private String icon;
    private Boolean runOnHLOServer;
    private Boolean async;
    private String hloServer;
    private Boolean saveAfterProcess = false;

    /**
     * Holds only rule ids. getRuleList resolves them through the cache each time, so rule changes
     * in the cache show up without rebuilding the button.
     */
    private List<Integer> ruleList = new ArrayList<>();


    /**
     * A missing or empty record leaves the object unfilled instead of throwing, so callers must
     * check isEmpty.
     */
    public Button(Integer buttonId) {
        EntityDTO buttonDTO = QueryUtils.select()
                .from(EntityNameConstants.BUTTON)
                .whereId(buttonId)
                .getRecord();
        if(buttonDTO != null && !buttonDTO.isEmpty()) {
            setContents(buttonDTO);
        }
    }

    /**
     * The three flag columns fall back to false when null, so after a successful load these
     * Booleans are never null.
     */
    private void setContents(EntityDTO entity) {
        if(entity != null && !entity.isEmpty()) {
            this.buttonId = entity.getAsInteger(BUTTON_ID);
            this.shortName = entity.getShortName();
            this.displayName = entity.getAsString(DISPLAY_NAME);
            this.buttonName = entity.getAsString(BUTTON_NAME);
            this.transitionId = entity.getAsInteger(WORKFLOW_TRANSITION_ID);
            this.keyboardKey = entity.getAsString(KEYBOARD_KEY);
            this.icon = entity.getAsString(IMAGE_URL);
            this.runOnHLOServer = entity.getAsBooleanNullSub(RUN_ON_HLO_SERVER, false);
            this.async = entity.getAsBooleanNullSub(ASYNC_FIELD, false);
            this.hloServer = entity.getAsString(HLO_SERVER);
            this.saveAfterProcess = entity.getAsBooleanNullSub(SAVE_AFTER_PROCESS, false);

            // The transition name is looked up only when an id is set. Any exception from the
            // lookup, including a null from getTransition breaking the chained call, is logged and
            // leaves transitionName null, so the button still loads.
            if(!CommonUtils.isEmpty(transitionId)) {
                try {
                    this.transitionName = CacheManager.getInstance().getTransition(transitionId).getInternalName();
                } catch(Exception e) {
                    log.warn("Button "+buttonId+": transition with id "+transitionId+" not found!");
                }
            }

            // Uses the buttonId just read from the record, not the constructor argument.
            this.ruleList = RuleUtils.getButtonUIRulesId(buttonId);
        } else {
            throw new IllegalArgumentException("Button EntityDTO is null");
        }
    }

    public Integer getButtonId() {
        return buttonId;
    }

    public String getShortName() { return shortName; }

    public String getDisplayName() {
        return displayName;
    }

    public String getButtonName() {
        return buttonName;
    }

    public Integer getTransitionId() {
        return transitionId;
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

    public Boolean getAsync() {
        return async;
    }

    public Boolean getSaveAfterProcess() {
        return saveAfterProcess;
    }

    /**
     * Each call fetches every rule from the cache and converts it anew; the result is a new list
     * each time.
     */
    public List<RuleDto> getRuleList() {
        return ruleList.stream()
                .map(ruleId -> CacheManager.getInstance().getRule(ruleId))
                .map(Rule::toRuleDto)
                .collect(Collectors.toList());
    }

    public String getTransitionName() {
        return transitionName;
    }

    @Override
    public String toString() {
        // ruleList prints as raw ids, not resolved rules.
        return "Button{" +
                "buttonId=" + buttonId +
                ", shortName='" + shortName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", buttonName='" + buttonName + '\'' +
                ", transitionId=" + transitionId +
                ", transitionName='" + transitionName + '\'' +
                ", keyboardKey='" + keyboardKey + '\'' +
                ", icon='" + icon + '\'' +
                ", runOnHLOServer=" + runOnHLOServer +
                ", async=" + async +
                ", hloServer='" + hloServer + '\'' +
                ", ruleList=" + ruleList +
                '}';
    }

    /**
     * True when no record was loaded or the record had no buttonId.
     */
    public boolean isEmpty() {
        return buttonId == null;
    }
    
}
