/*
 * Checks MENU records before they are saved or deleted. Insert and update both go through
 * beforeSave. It requires a link for ITEM entries, defaults an empty ifCondition to "true" and
 * then validates that condition as Java code. Delete is refused while any role points at the menu
 * as its navigation menu or welcome screen, or while another menu names it as its parent. Each
 * failed check throws ValidationException with the ids of the records that block it.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.menu.MenuType;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name="MENU")
public class MenuSystemLogic implements SystemLogicInterface {

   /**
    * Field names of the MENU record, also used to build the query conditions below.
    */
   public static final String MENU_TYPE_FIELD = "menuType";
   public static final String HREF_FIELD = "href";
   public static final String IF_CONDITION_FIELD = "ifCondition";
   public static final String MENU_NAME_FIELD = "menuName";
   public static final String SORT_ORDER_FIELD = "sortOrder";
   public static final String PARENT_MENU_ID_FIELD = "parentMenuId";

    @Override
    public void beforeInsert(EntityDTO menuDTO) {
        beforeSave(menuDTO);
    }

    @Override
    public void afterInsert(EntityDTO menuDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO menuDTO, EntityDTO oldRecord) {
        beforeSave(menuDTO);
    }

    @Override
    public void afterUpdate(EntityDTO menuDTO, EntityDTO oldRecord) {

    }

    @Override
    public void beforeDelete(EntityDTO menuDTO) {
        // The role check runs first, so when both kinds of reference exist only the role message
        // is reported.
        validateMenuNotUsedInRole(menuDTO.getKeyValue());
        validateMenuNotUsedAsParentMenu(menuDTO.getKeyValue());
    }

    /**
     * Проверить чтобы пункт меню небыл использован как родительский
     */
    private void validateMenuNotUsedAsParentMenu(Integer menuId) {
        // For menu 5 the condition is "parentMenuId = 5"; if menus 8 and 9 have it as parent, the
        // message lists "8, 9".
        List<EntityDTO> menuRecordList = QueryUtils.getRecordList("MENU", String.format("%s = %d", PARENT_MENU_ID_FIELD, menuId));
        if ( !menuRecordList.isEmpty()) {
            throw new ValidationException(String.format("Меню с id = '%d' используется как родительское меню в записях [%s]. Сначала удалите или переопределите родительское меню в этих записях.",
                    menuId, menuRecordList.stream().map(r -> r.getKeyValue().toString()).collect(Collectors.joining(", "))));
        }
    }

    /**
     * Проверить чтобы пункт меню небыл использован ни в одной роли
     */
    private void validateMenuNotUsedInRole(Integer menuId) {
        String roleMenuFieldName = "navMenuId";
        String helloScreenFieldName = "defMenuId";
        // Positional arguments reuse the id: for menu 5 the condition becomes "navMenuId = 5 or
        // defMenuId = 5".
        List<EntityDTO> roleRecordList = QueryUtils.getRecordList("role", String.format("%2$s = %1$d or %3$s = %1$d", menuId, roleMenuFieldName, helloScreenFieldName));
        if ( !roleRecordList.isEmpty()) {

            // The matched roles are split by which field holds the menu id; one role can land in
            // both lists.
            List<String> roleWithHelloScreenIds = roleRecordList.stream().filter(r -> menuId.equals(r.getAsInteger(helloScreenFieldName))).map(r -> r.getKeyValue().toString()).collect(Collectors.toList());
            List<String> roleWithMenuIds = roleRecordList.stream().filter(r -> menuId.equals(r.getAsInteger(roleMenuFieldName))).map(r -> r.getKeyValue().toString()).collect(Collectors.toList());
            // The "и" joiner appears only when both lists are non-empty: role 3 with welcome
            // screen 5 and role 4 with menu 5 give "как экраны приветствия у ролей [3] и как меню
            // у ролей [4]". An empty part leaves only extra spaces.
            throw new ValidationException(String.format("Меню c id = '%d' используется %s %s %s. Сначала переопределите настройки этих ролей.",
                    menuId, (!roleWithHelloScreenIds.isEmpty() ? String.format("как экраны приветствия у ролей [%s]", String.join(", ", roleWithHelloScreenIds)) : ""),
                    (!roleWithMenuIds.isEmpty() && !roleWithHelloScreenIds.isEmpty()) ? "и" : "",
                    (!roleWithMenuIds.isEmpty() ? String.format("как меню у ролей [%s]", String.join(", ", roleWithMenuIds)) : "")));
        }
    }

    /**
     * Валидировать код java, в полях переданной записи.
     */
    private void validateJavaCodeFields(EntityDTO menuDTO){
        // Only ifCondition is checked, against a single "EntityDTO record" parameter; table name
        // and id go along with it.
        JavaCodeValidator.validateCondition(menuDTO.getTableName(), menuDTO.getId(), menuDTO.getAsString(IF_CONDITION_FIELD), "EntityDTO record");
    }

    /**
     * Выполнить валидации перед вставкой и обновлением записи.
     */
    private void beforeSave(EntityDTO menuDTO) {
        MenuType menuType = MenuType.fromString(menuDTO.getAsString(MENU_TYPE_FIELD));
        // Only ITEM entries need an href; other menu types are saved without one.
        if (menuType == MenuType.ITEM){
                String href = menuDTO.getAsString(HREF_FIELD);
                ValidationUtils.validateNotEmpty(href, "Укажите ссылку для перехода для этого пункта меню.");
        }
        // An empty condition becomes "true" before validation, so the validator always gets an
        // expression and the stored record carries an explicit condition.
        menuDTO.setIfEmpty(IF_CONDITION_FIELD, "true");
        validateJavaCodeFields(menuDTO);
    }

}
