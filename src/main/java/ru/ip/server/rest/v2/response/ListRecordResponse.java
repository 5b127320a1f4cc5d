/*
 * Tabular response whose rows are a list of string-keyed maps, with filter metadata, totals and
 * custom group orders alongside. Three constructors choose where metadata comes from. The first
 * sets none. The second uses cached display metadata plus a ListAccessDTO. The third builds
 * metadata straight from an EntityDescription, leaving access and origin id null. setRecordList
 * converts entity objects into client rows through Server2ClientConverter.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.meta.DisplayMetadata;
import ru.ip.server.rest.v2.meta.ListFilterMetadata;
import ru.ip.server.rest.v2.response.dto.ListAccessDTO;

/**
 * Базовый класс для табличных ответов
 *
 */
public class ListRecordResponse extends CommonRecordResponse {

	/**
	 * Package-private so classes in this package can read it; setContents and setRecordList both
	 * overwrite it.
	 */
	List<Map<String, Object>> contents;
	private ListFilterMetadata filters;
	/**
	 * total, totalGroups and totalExpanded are independent counts set by the caller; nothing here
	 * derives one from another.
	 */
	private Long total;
	private Long totalGroups;
	private Long totalExpanded;
	private List<GroupsCustomOrder> groupsCustomOrders;
	
 	/**
 	 * Leaves metadata, access and contents null for the caller to fill.
 	 */
 	public ListRecordResponse() {}

	public ListRecordResponse(DisplayDescription displayDescription) {
		super(displayDescription);
		access = new ListAccessDTO(displayDescription);
	}

	/**
	 * Skips the display-based super constructor, so access and originDisplayId stay null.
	 */
	public ListRecordResponse(EntityDescription entityDescription) {
		this.metadata = new DisplayMetadata(entityDescription);
	}

	public List<Map<String, Object>> getContents() {
		return contents;
	}

	public void setContents(List<Map<String, Object>> contents) {
		this.contents = contents;
	}

	/**
	 * Конвертирует список записей для отдачу клиенту
	 * 
	 * @param contents
	 * @param entityDescription
	 */
	public void setRecordList(List<EntityDTO> contents, EntityDescription entityDescription) {
		// Replaces any earlier contents rather than appending; entityDescription is what the
		// converter uses to turn each EntityDTO into a map.
		this.contents = Server2ClientConverter.toClientDTO(contents, entityDescription);
	}

	public ListFilterMetadata getFilters() {
		return filters;
	}

	public void setFilters(ListFilterMetadata filters) {
		this.filters = filters;
	}

	public Long getTotal() {
		return total;
	}

	public void setTotal(Long total) {
		this.total = total;
	}

	public Long getTotalGroups() {
		return totalGroups;
	}

	public void setTotalGroups(Long totalGroups) {
		this.totalGroups = totalGroups;
	}

	public Long getTotalExpanded() {
		return totalExpanded;
	}

	public void setTotalExpanded(Long totalExpanded) {
		this.totalExpanded = totalExpanded;
	}

	public List<GroupsCustomOrder> getGroupsCustomOrders() {
		return groupsCustomOrders;
	}

	public void setGroupCustomOrders(List<GroupsCustomOrder> groupsCustomOrders) {
		this.groupsCustomOrders = groupsCustomOrders;
	}
}
