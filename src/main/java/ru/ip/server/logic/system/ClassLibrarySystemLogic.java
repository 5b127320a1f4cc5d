/*
 * Before insert and update, the name is normalized and must match the naming pattern. It must also
 * be unused in the system workspace and the current workspace, the definition must be non-empty,
 * and the library is compiled through ClassLibraryUtils. After an active row is saved, the class
 * library is recompiled through ClusterCommandService. Every reported error line is posted as a
 * message, and the save fails if there was any. Update reuses the insert hooks.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.cluster.ClusterCommandService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "classlibrary")
public class ClassLibrarySystemLogic implements SystemLogicInterface {

    /**
     * The definition column holds the library's code. The hooks below use the literal
     * "displayName" rather than CLASS_NAME_FIELD.
     */
    public static final String DEFINITION_FIELD = "definition";
    public static final String CLASS_NAME_FIELD = "displayName";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        entityDTO.set("displayName", CommonUtils.normalizeName(entityDTO.getAsString("displayName")));
        validateName(entityDTO.getAsString("displayName"));
        checkNameAlreadyExists(entityDTO.getAsString("displayName"), entityDTO.getShortName());
        checkDefinitionIsNotEmpty(entityDTO);

        ClassLibraryUtils.compileClassLibrary(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        afterSave(entityDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        afterInsert(entityDTO);
    }

    private static void afterSave(EntityDTO entityDTO) {
        // An inactive library, or a set __skipClassLibraryCompilation flag, skips the cluster
        // compile.
        if (entityDTO.isActive()) {
            if (!ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
                Map<String, Map<Integer, List<String>>> result = ClusterCommandService.compileClassLibrary();
                // проверяем наличие ошибок на всех клиентах
                boolean haveErrors = false;
                // The loop posts every error line from every entry before failing, so the user
                // sees all errors rather than only the first.
                for (Map<Integer, List<String>> node : result.values()) {
                    for (List<String> workSpace : node.values()) {
                        for (String errLine : workSpace) {
                            haveErrors = true;
                            ContextUtils.addMessage(errLine, MessageType.ERROR);
                        }
                    }
                }
                // The exception comes only after all messages have been added.
                if (haveErrors) {
                    throw new ValidationException("Обнаружены ошибки при компиляции");
                }
            }
        }
    }

    private static void checkDefinitionIsNotEmpty(EntityDTO entityDTO) {
        if (CommonUtils.isEmpty(entityDTO.get(DEFINITION_FIELD))) {
            throw new ValidationException("Поле Код не может быть пустым");
        }
    }

    private static void checkNameAlreadyExists(String displayName, String shortName) {
        // The shortname<> test keeps a library from clashing with its own stored row on update. A
        // new row without a shortName binds the literal "_new_" so the comparison still has a
        // value.
        String checkQuery = "displayname=:dname and shortname<>:sname and workspaceId in (:wsids)";
        List<Integer> checkWorkspaceIds = Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, ContextUtils.getWorkspaceId());
        if (QueryUtils.select().from(EntityNameConstants.CLASSLIBRARY).where(checkQuery)
                .bind("dname", displayName)
                .bind("sname", CommonUtils.nullSub(shortName, "_new_"))
                .bind("wsids", checkWorkspaceIds)
                .getCount().intValue() > 0) {
            throw new ValidationException("Имя библиотеки '" + displayName + "' уже используется для другой библиотеки классов");
        }
    }

    /**
     * This is public because folder logic uses the same rule. An empty name fails with a localized
     * message before the pattern is tried.
     */
    public static void validateName(String name) {
        if (CommonUtils.isEmpty(name)) throw new ValidationException(LocalizationService.getInstance().getLocalizedSystemMessage("ClassLibrarySystemLogic.validateName"));

        // The name must start with a Latin letter, followed by letters, digits or underscores, and
        // matches() tests the whole string. For example, "Utils_2" passes, while "2Utils" and
        // "my-lib" fail.
        Pattern p = Pattern.compile("[a-zA-Z]+[a-zA-Z0-9\\_]*");
        Matcher m = p.matcher(name);
        if (!m.matches()) throw new ValidationException("Имя '" + name + "' не прошло проверку. Имя должно начинаться с буквы и может содержать только латинские буквы, цифры и знак подчеркивания.");
    }
}
