/*
 * Copies a menu item into a read-only snapshot for the client, with a localized name and a built
 * link. Its children are converted recursively, so the whole subtree is captured once, at
 * construction.
 */
package ru.ip.server.rest.data;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.menu.Menu;
import ru.ip.server.logic.menu.MenuType;

public class MenuDTO {

	private final Integer menuId;
	private final Integer parentMenuId;
	private final String menuName;
	private final MenuType menuType;
	private final String href;
	private final Integer sortOrder;
	private final List<MenuDTO> children;

	public MenuDTO(Menu menu) {
		menuId = menu.getMenuId();
		parentMenuId = menu.getParentMenuId();
		// The name is resolved through the localization service when the DTO is created.
		menuName = LocalizationService.getInstance().getLocalizedName(menu);
		menuType = menu.getMenuType();
		href = menu.buildHref();
		sortOrder = menu.getSortOrder();
		// Recurses through MenuDTO::new for each child, keeping the order in which getChildren
		// returns them.
		children = menu.getChildren().stream().map(MenuDTO::new).collect(Collectors.toList());
	}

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

	public Integer getSortOrder() {
		return sortOrder;
	}

	public List<MenuDTO> getChildren() {
		return children;
	}
}
