/*
 * Before insert and update, normalizes a class-library folder's displayName and checks it with the
 * library naming rule from ClassLibrarySystemLogic.validateName. Unlike libraries, folders get no
 * uniqueness check.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

@SystemTableName(name = "classlibrary_folder")
public class ClassLibraryFolderSystemLogic implements SystemLogicInterface {

    public static final String FOLDER_NAME_FIELD = "displayName";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // The name is normalized before validation, so the rule checks the value that is saved.
        entityDTO.set("displayName", CommonUtils.normalizeName(entityDTO.getAsString("displayName")));
        ClassLibrarySystemLogic.validateName(entityDTO.getAsString("displayName"));
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }
}
