/*
 * Builds a per-user navigation tree from cached menu items. getUserMenu checks that the requested
 * user is the current one, looks up that user's navigation menu id and loads that item as the
 * root. For GROUP and CONTEXT items, each dependent item whose condition evaluates true becomes a
 * nested Menu, so the whole visible subtree is built eagerly at construction. buildHref later
 * substitutes calculated tokens into the stored link each time it is called.
 */
package ru.ip.server.logic.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LogicExecutionException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.TokenUtils;

public class Menu {

  /**
   * Localization key for the warning logged when a token in href cannot be calculated; the message
   * receives the full href and the failing token.
   */
  private static final String MENU_LOCALIZATION_TOKEN = "Menu.tokenException";
  private Integer menuId;
  private Integer parentMenuId;
  private String menuName;
  private MenuType menuType;
  private String href;
  private String ifCondition;
  private Integer sortOrder;
  private String shortName;
  /**
   * Holds only dependent items whose condition passed, in the order of the item's dependMenuIds;
   * it is filled once during construction and stays empty for ITEM menus.
   */
  private final List<Menu> children = new ArrayList<>();
  private static final Log log = Log.getLogger(Menu.class.getName());

  public Integer getSortOrder() { return sortOrder; }

  public Integer getMenuId() {
    return menuId;
  }

  public Integer getParentMenuId() {
    return parentMenuId;
  }

  public String getMenuName() {
    return menuName;
  }

  public MenuType getMenuType() {
    return menuType;
  }

  public String getHref() {
    return href;
  }

  /**
   * Each calculation token found in href is computed against two fresh empty EntityDTOs, and its
   * token form is replaced with the value. A token that throws is logged and left as is, so with
   * two tokens where only the second fails, the result holds the first value and the raw second
   * token.
   */
  public String buildHref() {
    String dynamicHref = getHref();
    List<String> calculationTokens = TokenUtils.getCalculationTokens(dynamicHref);

    for (String calculationToken : calculationTokens) {
      try {
        String tokenValue = TokenUtils.getCalculatedTokenValue(
            calculationToken,
            new EntityDTO(),
            new EntityDTO());
        dynamicHref = StringUtils.replace(dynamicHref, TokenUtils.makeToken(calculationToken), tokenValue);
      } catch (Exception e) {
        log.warn(LocalizationService.getInstance().getLocalizedSystemMessage(MENU_LOCALIZATION_TOKEN, getHref(), calculationToken));
      }
    }

    return dynamicHref;
  }

  public String getIfCondition() {
    return ifCondition;
  }

  public String getShortName() { return shortName; }

  public List<Menu> getChildren() {
    return children;
  }

  /**
   * Throws IllegalStateException unless userId matches the current user id as judged by
   * CommonUtils.isSame; only the children's conditions are evaluated, never the root's own.
   */
  public static Menu getUserMenu(Integer userId) throws ExecutionException, LogicExecutionException {
    if (!CommonUtils.isSame(userId, ContextUtils.getCurrentUserId())) {
      throw new IllegalStateException("userMenu can be initialized only for currentUser");
    }
    User user = CacheManager.getInstance().getUser(userId);
    return new Menu(user.getNavMenuId());
  }

  /**
   * Loads the item from the cache; a null id is rejected with ServerException before any cache
   * lookup.
   */
  private Menu(Integer menuId) throws ExecutionException, LogicExecutionException {
    if (menuId == null) {
      throw new ServerException("menuId cant be null");
    }
    MenuItem mItem = CacheManager.getInstance().getMenuItem(menuId);
    setContents(mItem);
  }

  /**
   * Used for children, whose MenuItem was already fetched and whose condition already passed in
   * setContents.
   */
  private Menu(MenuItem mItem) throws LogicExecutionException, ExecutionException {
    setContents(mItem);
  }

  private void setContents(MenuItem mItem) throws LogicExecutionException, ExecutionException {
    menuId = mItem.getMenuId();
    menuName = mItem.getMenuName();
    parentMenuId = mItem.getParentMenuId();
    menuType = mItem.getMenuType();
    href = mItem.getHref();
    sortOrder = mItem.getSortOrder();
    ifCondition = mItem.getIfCondition();
    shortName = mItem.getShortName();
    // Only GROUP and CONTEXT expand; the recursive new Menu(dependMenuItem) walks the whole
    // subtree, and a child whose condition fails is dropped together with all of its descendants.
    if (menuType == MenuType.GROUP || menuType == MenuType.CONTEXT) {
      for (Integer dependMenuId : mItem.getDependMenuIds()) {
        MenuItem dependMenuItem = CacheManager.getInstance().getMenuItem(dependMenuId);
        if (safeEvaluateCondition(dependMenuItem)) {
          children.add(new Menu(dependMenuItem));
        }
      }
    }
  }

  /**
   * Evaluates the condition against a new ServerDTO; a ServerException is logged as an error and
   * counted as false, hiding the item, while other exceptions propagate to the caller.
   */
  private boolean safeEvaluateCondition(MenuItem item) {
    try {
      return JavaInterpreter .evalCondition(item.getIfCondition(), new ServerDTO());
    } catch (ServerException se) {
      log.error(printConditionProblemWarning(item.getMenuName(), item.getMenuId(), se.getMessage()));
      return false;
    }
  }

  /**
   * Formats the item name, id and cause into the logged error text; a null id prints as "null"
   * under the %d conversion.
   */
  private static String printConditionProblemWarning(String name, Integer id, String cause) {
    return String.format("Возникла ошибка при вычислении меню name=%s; id=%d; по причине - %s", name, id, cause); }
}
