/*
 * Loads one menu record by id from the MENU entity and copies its columns into fields. For GROUP
 * and CONTEXT types it also queries the menuId values of records whose parentMenuId equals this
 * record's menuId, ordered by sortOrder, which Menu then resolves into its children.
 */
package ru.ip.server.logic.menu;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class MenuItem {

  private Integer menuId;
  private Integer parentMenuId;
  private String menuName;
  private MenuType menuType;
  private String href;
  private String ifCondition;
  private Integer sortOrder;
  private String shortName;
  /**
   * Starts as an empty list, so ITEM records return an empty list from getDependMenuIds instead of
   * null.
   */
  private List<Integer> dependMenuIds = new ArrayList<>() ;

  public MenuItem(Integer menuId) {
    setContents(QueryUtils.getRecordById(EntityNameConstants.MENU, menuId));
  }

  private void setContents(EntityDTO menu) {
    menuId = menu.getId();
    parentMenuId = menu.getAsInteger("parentMenuId");
    sortOrder = menu.getAsInteger("sortOrder");
    menuName = menu.getAsString("menuName");
    // MenuType.fromString throws IllegalArgumentException for a null or unknown type, so such a
    // record makes construction fail.
    menuType = MenuType.fromString(menu.getAsString("menuType"));
    // The condition goes through CommonUtils.emptySub with "true" as the substitute, which Menu
    // then evaluates with JavaInterpreter.
    ifCondition = CommonUtils.emptySub(menu.getAsString("ifCondition"), "true");
    href = menu.getAsString("href");
    shortName = menu.getShortName();

    if (menuType == MenuType.GROUP || menuType == MenuType.CONTEXT) {
      dependMenuIds = QueryUtils
          .select("menuId")
          .from(EntityNameConstants.MENU)
          .where("parentMenuId=:menuid")
          .bind("menuid", menu.getAsInteger("menuId"))
          .orderBy("sortOrder")
          .getIntegerList();
    }
  }

  public Integer getMenuId() { return menuId; }

  public Integer getParentMenuId() { return parentMenuId; }

  public String getMenuName() { return menuName; }

  public MenuType getMenuType() { return menuType; }

  public String getHref() { return href; }

  public String getIfCondition() { return ifCondition; }

  public Integer getSortOrder() { return sortOrder; }

  public String getShortName() { return shortName; }

  public List<Integer> getDependMenuIds() { return dependMenuIds; }
}
