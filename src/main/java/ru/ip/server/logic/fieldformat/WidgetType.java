/*
 * Maps each stored widget type name to a routine that copies its settings from a field-format
 * EntityDTO onto a FieldFormat. A caller resolves the constant with fromString and then calls
 * initFieldFormatProperties, which writes fields such as fieldStyle, pattern, patternType,
 * widgetStyle and the lookup settings on the FieldFormat passed in. Several constants first run
 * another constant's routine (AUTOCOMPLETE, SUBVIEW or ATTACHMENT) and then overwrite or add
 * fields, so the order inside those overrides decides the final values. The lookup-based types
 * read workspaceId from the FieldFormat to query the CacheManager singleton, and COMBOBOX reads
 * shortName, so both must be set before the call.
 */
package ru.ip.server.logic.fieldformat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.JSONUtils;

/**
 * Each constant carries its lookup name and an availableForAdd flag, and overrides the abstract
 * initializer with the field settings for that widget.
 */
public enum WidgetType {
    NUMBER("number", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.NUMBER.getName();
            // separateThousands falls back to false when the DTO holds no value; min and max stay
            // as raw strings and are not parsed here.
            fieldFormat.separateThousands = ffDTO.getAsBooleanNullSub("separateThousands", false);
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
        }
    },
    CHECKBOX("checkbox", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.CHECKBOX.getName();
        }
    },
    DATE_TIME("datetime", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.DATETIME.getName();
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
            // getAsString result goes through WidgetStyle.fromString, and when that yields null
            // the style falls back to NO_SECONDS.
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")), WidgetStyle.NO_SECONDS);
        }
    },
    DATE("date", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.DATE.getName();
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
        }
    },
    TIME("time", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.TIME.getName();
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")), WidgetStyle.NO_SECONDS);
        }
    },
    STRING("string", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.TEXT.getName();
        }
    },
    DOUBLE("double", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.FLOAT.getName();
            // The stored pattern is cleared for float fields; it is only read below as a JSON
            // source for the digit count.
            fieldFormat.pattern = null;

            // An explicit decimalPlaces value takes precedence; the pattern's JSON "digits" entry
            // is used only when decimalPlaces is empty and pattern is not, e.g. pattern
            // {"digits":2} with no decimalPlaces gives decimalPlaces 2.
            if (ffDTO.isFieldEmpty("decimalPlaces") && Boolean.FALSE.equals(ffDTO.isFieldEmpty("pattern"))) {
                try {
                    fieldFormat.decimalPlaces = CastUtils.getIntegerValue(JSONUtils.json2Map(ffDTO.getAsString("pattern")).get("digits"));
                } catch (Exception e) {
                    String message = LocalizationService.getInstance().getLocalizedSystemMessage("WidgetType.digitsFromPatternValueValidationMessage", ffDTO.getAsString("pattern"), fieldFormat.getFieldFormatId());
                    ContextUtils.addMessage(message, MessageType.WARNING);
                }
            } else if (Boolean.FALSE.equals(ffDTO.isFieldEmpty("decimalPlaces"))) {
                fieldFormat.decimalPlaces = ffDTO.getAsInteger("decimalPlaces");
            }

            fieldFormat.separateThousands = ffDTO.getAsBooleanNullSub("separateThousands", false);
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
        }
    },
    TEXT("textarea", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // widgetStyle falls back to PLAINT_TEXT when none is stored.
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")), WidgetStyle.PLAINT_TEXT);
            // JAVA and SQL select the code editor, with the style name lower-cased into pattern.
            if (fieldFormat.widgetStyle == WidgetStyle.JAVA || fieldFormat.widgetStyle == WidgetStyle.SQL) {
                fieldFormat.fieldStyle = FieldStyle.CODE.getName();
                fieldFormat.pattern = CommonUtils.toLowerCase(fieldFormat.widgetStyle.getName());
            } else if (Arrays.asList(WidgetStyle.FULL, WidgetStyle.FULL_INLINE, WidgetStyle.SIMPLE).contains(fieldFormat.widgetStyle)) {
                fieldFormat.fieldStyle = FieldStyle.RICHTEXT.getName();
                fieldFormat.pattern = CommonUtils.toUpperCase(fieldFormat.widgetStyle.getName());
            } else {
                fieldFormat.fieldStyle = FieldStyle.TEXTAREA.getName();
            }
        }
    },
    AUTOCOMPLETE("autocomplete", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Entity and field names are normalised with toSystemCase, and newlines are stripped
            // from the query; canAdd falls back to false, while canDrillDown and isSearchable fall
            // back to true.
            fieldFormat.patternType = FFPatternType.LOOKUP_ENTITY;
            fieldFormat.fieldStyle = FieldStyle.AUTOCOMPLETE.getName();
            fieldFormat.lookupEntity = CommonUtils.toSystemCase(ffDTO.getAsString("lookupEntity"));
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");
            fieldFormat.lookupField = CommonUtils.toSystemCase(ffDTO.getAsString("lookupField"));
            fieldFormat.lookupFieldDisplay = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldDisplay"));
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrder = ffDTO.getAsString("lookupOrder");
            fieldFormat.canAdd = ffDTO.getAsBooleanNullSub("canAdd", false);
            fieldFormat.canDrillDown = ffDTO.getAsBooleanNullSub("canDrillDown", true);
            fieldFormat.isSearchable = ffDTO.getAsBooleanNullSub("isSearchable", true);
            // The type id is resolved from the cache by workspaceId and the lookup entity, so
            // workspaceId must already be set on fieldFormat.
            fieldFormat.lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(fieldFormat.workspaceId, fieldFormat.lookupEntity);
            // canAdd wins over the drill-down check, e.g. canAdd true with canDrillDown false
            // still yields ADDABLE_AUTOCOMPLETE; with neither flag the plain AUTOCOMPLETE style
            // set above remains.
            if (fieldFormat.canAdd) {
                fieldFormat.fieldStyle = FieldStyle.ADDABLE_AUTOCOMPLETE.getName();
            } else if (!fieldFormat.canDrillDown) {
                fieldFormat.fieldStyle = FieldStyle.NO_GLASS_AUTOCOMPLETE.getName();
            }
        }
    },
    AUTOCOMPLETE_WITH_ICON("autocomplete_with_icon", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Runs the full AUTOCOMPLETE setup, including its fieldStyle choice, and then adds the
            // icon field.
            AUTOCOMPLETE.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.lookupFieldIcon = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldIcon"));
        }
    },
    AUTOCOMPLETE_WITH_GROUP("autocomplete_with_group", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Same delegation as the icon variant, adding the group field instead.
            AUTOCOMPLETE.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.lookupFieldGroup = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldGroup"));
        }
    },
    AUTOCOMPLETE_GRID("autocomplete_grid", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Unlike AUTOCOMPLETE, the lookup entity is not read from the DTO but taken from the
            // cached display description of lookupViewName.
            fieldFormat.fieldStyle = FieldStyle.AUTOCOMPLETE_GRID.getName();
            fieldFormat.patternType = FFPatternType.LOOKUP_ENTITY;
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");

            DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.workspaceId, fieldFormat.lookupViewName);
            fieldFormat.lookupDisplayId = dDescription.getDisplayId();
            fieldFormat.lookupEntityTypeId = dDescription.getEntityTypeId();
            fieldFormat.lookupEntity = dDescription.getTableName();

            fieldFormat.lookupField = CommonUtils.toSystemCase(ffDTO.getAsString("lookupField"));
            fieldFormat.lookupFieldDisplay = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldDisplay"));
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrder = ffDTO.getAsString("lookupOrder");
            fieldFormat.canAdd = ffDTO.getAsBooleanNullSub("canAdd", false);
            fieldFormat.canDrillDown = ffDTO.getAsBooleanNullSub("canDrillDown", true);
            // isSearchable is forced to true here and is not read from the DTO.
            fieldFormat.isSearchable = true;
            // This cache call, keyed by the table name from the display description, replaces the
            // entity type id taken from the description above.
            fieldFormat.lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(fieldFormat.workspaceId, fieldFormat.lookupEntity);
        }
    },
    AUTOCOMPLETE_TREE("autocomplete_tree", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Fills the same lookup fields as AUTOCOMPLETE but keeps the tree style fixed, with no
            // switch based on canAdd or canDrillDown.
            fieldFormat.fieldStyle = FieldStyle.AUTOCOMPLETE_TREE.getName();
            fieldFormat.patternType = FFPatternType.LOOKUP_ENTITY;
            fieldFormat.lookupEntity = CommonUtils.toSystemCase(ffDTO.getAsString("lookupEntity"));
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");
            fieldFormat.lookupField = CommonUtils.toSystemCase(ffDTO.getAsString("lookupField"));
            fieldFormat.lookupFieldDisplay = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldDisplay"));
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrder = ffDTO.getAsString("lookupOrder");
            fieldFormat.canAdd = ffDTO.getAsBooleanNullSub("canAdd", false);
            fieldFormat.canDrillDown = ffDTO.getAsBooleanNullSub("canDrillDown", true);
            fieldFormat.isSearchable = ffDTO.getAsBooleanNullSub("isSearchable", true);
            fieldFormat.lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(fieldFormat.workspaceId, fieldFormat.lookupEntity);
        }
    },
    SOFT_AUTOCOMPLETE("soft_autocomplete", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            AUTOCOMPLETE.initFieldFormatProperties(fieldFormat, ffDTO);
            // The style is set after delegation so it replaces whatever AUTOCOMPLETE chose,
            // including the addable and no-glass variants.
            fieldFormat.fieldStyle = FieldStyle.SOFT_AUTOCOMPLETE.getName();
        }
    },
    SUBGRID("subgrid", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // SUBVIEW runs first, which throws ValidationException when lookupViewName is missing
            // and fills the display id, entity type id and table name; query, order, pattern type
            // and style are then set on top.
            SUBVIEW.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrder = ffDTO.getAsString("lookupOrder");
            fieldFormat.patternType = FFPatternType.VJ_ADD_ONE;
            fieldFormat.fieldStyle = FieldStyle.SUBGRID.getName();
        }
    },
    SUBGRID_COLLAPSED("subgrid_collapsed", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Reuses SUBVIEW, then sets query and order; lookupFieldDisplay is stored as read,
            // without toSystemCase, and fieldStyle is left as SUBVIEW leaves it.
            SUBVIEW.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrder = ffDTO.getAsString("lookupOrder");
            fieldFormat.lookupFieldDisplay = ffDTO.getAsString("lookupFieldDisplay");
        }
    },
    PASSWORD("password", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.PASSWORD.getName();
        }
    },
    CONCATENATION("concatenation", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.CONCATENATION.getName();
            // Only the view name is read; no lookup entity or type id is resolved.
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");
        }
    },
    GLYPHICON("glyphicon", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.GLYPHICON.getName();
        }
    },
    ICON_LOADER("icon_loader", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.ICON_LOADER.getName();
        }
    },
    IMAGE("image", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Takes the full attachment lookup setup, then overwrites the stored pattern with
            // "image".
            ATTACHMENT.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.pattern = "image";
        }
    },
    COMBOBOX("combobox", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Two modes: a non-empty lookupEntity makes this an entity lookup through
            // AUTOCOMPLETE, otherwise the values come from a fixed list held in pattern.
            String lookupEntity = CommonUtils.toSystemCase(ffDTO.getAsString("lookupEntity"));
            if (!CommonUtils.isEmpty(lookupEntity)) {
                AUTOCOMPLETE.initFieldFormatProperties(fieldFormat, ffDTO);
            } else {
                fieldFormat.pattern = ffDTO.getAsString("pattern");
                // System lookup lists replace the stored pattern entirely; for the "Field Style"
                // field, matched case-insensitively, the items are sorted, e.g. "b:B;a:A" becomes
                // "a:A;b:B".
                if (FieldFormatUtils.isSystemLookupList(fieldFormat.shortName)) {
                    fieldFormat.pattern = FieldFormatUtils.initSystemLookupListPattern(fieldFormat.shortName);
                } else if ("Field Style".equalsIgnoreCase(fieldFormat.shortName)) {
                    fieldFormat.pattern = Arrays.stream(fieldFormat.pattern.split(";")).sorted().collect(Collectors.joining(";"));
                }
                // The possibly rewritten pattern is parsed into lookupMap, and patternType marks
                // it as a list rather than an entity lookup.
                fieldFormat.lookupMap = FieldFormatUtils.parseLookupListValues(fieldFormat.pattern);
                fieldFormat.patternType = FFPatternType.LOOKUP_LIST;
            }
            // These three assignments run after either branch, so adding is always disabled and
            // the COMBOBOX style replaces any autocomplete style set by the delegation.
            fieldFormat.canAdd = false;
            fieldFormat.canDrillDown = ffDTO.getAsBooleanNullSub("canDrillDown", true);
            fieldFormat.fieldStyle = FieldStyle.COMBOBOX.getName();
        }
    },
    COMBOBOX_WITH_ICON("combobox_with_icon", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // lookupMap starts as a fresh LinkedHashMap, so entries keep the order in which they
            // appear in the pattern.
            fieldFormat.pattern = ffDTO.getAsString("pattern");
            fieldFormat.lookupMap = new LinkedHashMap<>();

            // fieldStyle and patternType are copied from the DTO as stored instead of being fixed
            // by this type.
            fieldFormat.fieldStyle = ffDTO.getAsString("fieldStyle");
            fieldFormat.patternType = FFPatternType.fromString(ffDTO.getAsString("patternType"));

            if (fieldFormat.pattern != null && !fieldFormat.pattern.isEmpty()) {
                // Each ';'-separated item is split on ':' and only items with exactly three parts
                // are kept, e.g. "1:Open:ok" maps key "1" to "Open$>$>$ok"; items with any other
                // part count are skipped without a message.
                Stream.of(fieldFormat.pattern.split(";")).forEach(item -> {
                    String[] separatedListPair = item.split(":");
                    if (separatedListPair.length == 3) {
                        fieldFormat.lookupMap.put(CastUtils.getStringValue(separatedListPair[0]), separatedListPair[1] + "$>$>$" + separatedListPair[2]);
                    }
                });
            }
        }
    },
    ATTACHMENT("attachment", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Points the lookup at the fixed attachment entity by its id and display name, and
            // marks the lookup field as a key.
            fieldFormat.patternType = FFPatternType.ATTACHMENT;
            fieldFormat.fieldStyle = FieldStyle.ATTACHMENT.getName();
            fieldFormat.lookupEntity = "attachment";
            fieldFormat.lookupEntityTypeId = EntityNameConstants.ATTACHMENT;
            fieldFormat.lookupField = "attachmentId";
            fieldFormat.lookupFieldDisplay = "displayName";
            fieldFormat.isKeyLookupField = true;
            fieldFormat.pattern = ffDTO.getAsString("pattern");
        }
    },
    ATTACHMENT_LIST("attachmentList", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Only style and pattern are set; no lookup entity or type id is filled for lists of
            // attachments.
            fieldFormat.fieldStyle = FieldStyle.ATTACHMENT_LIST.getName();
            fieldFormat.pattern = ffDTO.getAsString("pattern");
        }
    },
    CALENDAR("calendar", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.CALENDAR.getName();
            // A fixed lookup to the calendar entity keyed by calendarId; nothing is read from the
            // DTO.
            fieldFormat.lookupEntityTypeId = EntityNameConstants.CALENDAR;
            fieldFormat.lookupEntity = "calendar";
            fieldFormat.lookupField = "calendarId";
            fieldFormat.lookupFieldDisplay = FieldNameConstants.DISPLAY_NAME;
            fieldFormat.isKeyLookupField = true;
        }
    },
    URL("url", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.URL.getName();
        }
    },
    LINK_TO_RECORD("link_to_record", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // The newTab flag, false when absent, picks between the tab and same-page link styles;
            // widgetStyle falls back to NORMAL.
            fieldFormat.inNewTab = ffDTO.getAsBooleanNullSub("newTab", false);
            fieldFormat.fieldStyle = fieldFormat.inNewTab ? FieldStyle.HTML_SIMPLE_TAB.getName() : FieldStyle.HTML_SIMPLE.getName();
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")), WidgetStyle.NORMAL);
        }
    },
    HTML("html", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.HTML.getName();
        }
    },
    GROUP_HEADER("group_header", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.GROUP_HEADER.getName();
        }
    },
    COMMENT_LIST("commentList", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.COMMENT_LIST.getName();
        }
    },
    BUTTON("button", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.BUTTON.getName();
            fieldFormat.pattern = ffDTO.getAsString("pattern");
        }
    },
    CHECKBOX_LIST("checkbox_list", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.patternType = FFPatternType.LOOKUP_LIST;
            // Only HORIZONTAL selects the horizontal layout; any other style, including the
            // VERTICAL fallback, gives the vertical layout.
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")), WidgetStyle.VERTICAL);
            if (fieldFormat.widgetStyle.equals(WidgetStyle.HORIZONTAL)) {
                fieldFormat.fieldStyle = FieldStyle.CHECKBOX_LIST_HORIZONTAL.getName();
            } else {
                fieldFormat.fieldStyle = FieldStyle.CHECKBOX_LIST_VERTICAL.getName();
            }
            fieldFormat.pattern = ffDTO.getAsString("pattern");
            // Options are parsed from the stored pattern into lookupMap, as in COMBOBOX's list
            // mode but without the system-list or sorting rewrites.
            fieldFormat.lookupMap = FieldFormatUtils.parseLookupListValues(fieldFormat.pattern);
        }
    },
    RADIO_LIST("radio_list", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.patternType = FFPatternType.LOOKUP_LIST;
            // Same layout rule as CHECKBOX_LIST: only HORIZONTAL is horizontal, everything else is
            // vertical.
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")), WidgetStyle.VERTICAL);
            if (fieldFormat.widgetStyle.equals(WidgetStyle.HORIZONTAL)) {
                fieldFormat.fieldStyle = FieldStyle.RADIO_LIST_HORIZONTAL.getName();
            } else {
                fieldFormat.fieldStyle = FieldStyle.RADIO_LIST_VERTICAL.getName();
            }
            fieldFormat.pattern = ffDTO.getAsString("pattern");
            fieldFormat.lookupMap = FieldFormatUtils.parseLookupListValues(fieldFormat.pattern);
        }
    },
    /**
     * Leaves every field of the FieldFormat as it was.
     */
    TABLE_HEADER("table_header", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
        }
    },
    PROGRESS_BAR("progressBar", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.PROGRESSBAR.getName();
        }
    },
    COMPLEX("complex", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.COMPLEX.getName();
        }
    },
    SUBVIEW("subview", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Only a null view name is rejected before the cache lookup; an empty string passes
            // this check.
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");
            if (fieldFormat.lookupViewName == null) {
                throw new ValidationException("lookupViewName can't be null");
            }

            // Display id, entity type id and table name all come from the cached display
            // description of the view, so the entity is never read from the DTO.
            DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.workspaceId, fieldFormat.lookupViewName);
            fieldFormat.lookupDisplayId = dDescription.getDisplayId();
            fieldFormat.lookupEntityTypeId = dDescription.getEntityTypeId();
            fieldFormat.lookupEntity = dDescription.getTableName();
        }
    },
    /**
     * Sets nothing; the FieldFormat keeps whatever values it already had.
     */
    FORMULA("formula", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
        }
    },
    /**
     * Sets nothing, like FORMULA and TABLE_HEADER.
     */
    FIELD_GROUP("field_group", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
        }
    },
    REG_EX("regex", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.REGEXP.getName();
            // The expression is copied as stored, with no compilation or check here.
            fieldFormat.regex = ffDTO.getAsString("regex");
        }
    },
    QR_CODE("qr_code", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Shares the plain text style with STRING.
            fieldFormat.fieldStyle = FieldStyle.TEXT.getName();
        }
    },
    RATING("rating", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.RATING.getName();
            // Reads the same settings as NUMBER (thousands flag and raw min and max) but uses the
            // rating style.
            fieldFormat.separateThousands = ffDTO.getAsBooleanNullSub("separateThousands", false);
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
        }
    },
    CODE_LINE("code_line", false) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // All three values are fixed and nothing is read from the DTO.
            fieldFormat.fieldStyle = FieldStyle.CODE_LINE.getName();
            fieldFormat.widgetStyle = WidgetStyle.JAVA;
            fieldFormat.systemDataType = SystemDataType.STRING;
        }
    },
    MASK("mask", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            // Only the pattern is copied; fieldStyle is not set by this type.
            fieldFormat.pattern = ffDTO.getAsString("pattern");
        }
    };

    /**
     * Lookup key matched case-insensitively by fromString; several keys are camelCase, e.g.
     * "attachmentList".
     */
    private final String name;
    /**
     * Passed per constant and exposed through getAvailableForAdd; it is not read anywhere in this
     * enum.
     */
    private final Boolean availableForAdd;

    WidgetType(String name, Boolean availableForAdd) {
        this.name = name;
        this.availableForAdd = availableForAdd;
    }

    /**
     * Returns null for null or empty text, scans all constants comparing names case-insensitively
     * (e.g. "AutoComplete" gives AUTOCOMPLETE), and throws IllegalArgumentException when nothing
     * matches.
     */
    public static WidgetType fromString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (WidgetType item : values()) {
            if (text.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        throw new IllegalArgumentException("WidgetType with text " + text + " not found");
    }

    public String getName() {
        return name;
    }

    public Boolean getAvailableForAdd() {
        return availableForAdd;
    }

    /**
     * Writes the widget-specific settings from ffDTO onto fieldFormat in place; package-private,
     * so only code in this package can call it.
     */
    abstract void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO);

    /**
     * Membership test against a fixed list of three constants; a null argument returns false.
     */
    public static boolean hasCanAddOption(WidgetType widgetType){
        return Arrays.asList(AUTOCOMPLETE, COMBOBOX, COMBOBOX_WITH_ICON).contains(widgetType);
    }

    /**
     * Uses the same three constants as hasCanAddOption; a null argument returns false.
     */
    public static boolean hasCanDrillDownOption(WidgetType widgetType){
        return Arrays.asList(AUTOCOMPLETE, COMBOBOX, COMBOBOX_WITH_ICON).contains(widgetType);
    }
}
