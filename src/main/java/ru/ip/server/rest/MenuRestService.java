/*
 * Returns the current user's top-level menu entries as DTOs. Both GET /menu/ and GET /menu/reports
 * give the same list. The X-AUTH header is accepted but not read; the user comes from
 * SessionContextHolder.
 */
package ru.ip.server.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logic.menu.Menu;
import ru.ip.server.rest.data.MenuDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ExceptionUtils;

@Path("/menu")
public class MenuRestService {
    @GET
    @Path("/")
    @Produces("application/json")
    public List <MenuDTO> getMenuList(@HeaderParam("X-AUTH") String authToken) {
        try {
            // Only the direct children of the cached root menu are returned, each wrapped by
            // MenuDTO's constructor.
            List<Menu> menuList = CacheManager.getInstance().getUserMenu(SessionContextHolder.getUserId()).getChildren();
            return menuList.stream().map(MenuDTO::new).collect(Collectors.toList());
        }
        catch (Exception e) {
        	// The cause message is computed but discarded, and any failure yields an empty list
        	// instead of an error status.
        	ExceptionUtils.getCauseMessage(e);
        	return new ArrayList<>();
        }
    }

    @GET
    @Path("/reports")
    @Produces("application/json")
    public List <MenuDTO> getReportsMenuList(@HeaderParam("X-AUTH") String authToken) {
        // Delegates unchanged, so its output always matches getMenuList.
        return getMenuList(authToken);
    }
}
