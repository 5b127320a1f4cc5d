/*
 * Serves a POST search endpoint that returns a tree of KM articles together with the list of
 * available tags. When the request carries a search phrase or tags, searchKMArticles first
 * resolves the matching article ids through the text index and a tag subquery. Those ids then
 * narrow a recursive SQL tree query, which getKMArticlesTreeSqlQuery builds from cached entity
 * metadata. The tree, the article search and the tag list are all limited to the workspaces from
 * AccessUtils.getAllowedWorkspaceIds, bound under one shared parameter name. Any exception is
 * turned into an error response.
 */
package ru.ip.server.rest.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringSubstitutor;
import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.request.KMSearchRequest;
import ru.ip.server.rest.v2.response.KMArticlesResponse;
import ru.ip.server.search.text.TextIndexSearcher;
import ru.ip.server.search.text.TextIndexSearcherFactory;
import ru.ip.server.search.text.TextSearchQuery;
import ru.ip.server.utils.AccessUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/km")
@SuppressWarnings("unused")
public class KMRestController implements ApiV2RestController {

	/**
	 * Bind-parameter name for the allowed workspace ids. The tree where clause, the article search
	 * and the tag query all reference it, so the three stay consistent through this one constant.
	 */
	private static final String WS_IDS_BINDING_PARAMETER = "_ws_ids";
	/**
	 * Selects the distinct tag values stored as string-array rows with field name 'tags', filtered
	 * by entity type and by the allowed workspaces.
	 */
	private static final String ALL_TAGS_SQL_QUERY = "select distinct(field_value) from system.ipstringarray where entitytype_id=:_et_id and field_name='tags' and workspace_id in (:" + WS_IDS_BINDING_PARAMETER + ")";

	/**
	 * getKMArticlesTreeSqlQuery fills the braced placeholders. CTE r walks down from root articles
	 * (null parent), giving roots level 1 and adding one per step, and it only visits ids in
	 * allowed_ids, so a hidden article also hides its subtree. tblParent starts from the rows
	 * matching whereQueryPart and climbs parent_id, so each match brings its whole ancestor chain.
	 * For example, if only level-3 article C matches, its parent B (level 2) and its root A (level
	 * 1) are returned too. UNION drops the repeated ancestors.
	 */
	private static final String KM_INDEX_TREE_QUERY_TEMPLATE = "" +
			"with recursive\n" +
			"allowed_ids as (select km_articleid id from v_km_article where {restrictQuery}),\n" +
			"r as (\n" +
			"  select t0.{kmIdField} id, t0.{kmDisplayNameField} display_name, t0.{kmParentField} parent_id, t0.workspace_id, 1 as level\n" +
			"  from {kmSqlTableName} t0 where t0.{kmParentField} is null and t0.{kmIdField} in (select id from allowed_ids)\n" +
			"  union all \n" +
			"  select t1.{kmIdField} id, t1.{kmDisplayNameField} display_name, t1.{kmParentField} parent_id, t1.workspace_id, r.level + 1 \n" +
			"  from {kmSqlTableName} t1 join r on t1.{kmParentField} = id where t1.{kmIdField} in (select id from allowed_ids)\n" +
			"),\n" +
			"tblParent as (\n" +
			"   select id, display_name, parent_id, workspace_id, level\n" +
			"   from r\n" +
			"   where {whereQueryPart}\n" +
			"   union\n" +
			"   select r.id, r.display_name, r.parent_id, r.workspace_id, r.level\n" +
			"   from r join tblParent on r.id = tblParent.parent_id\n" +
			") \n" +
			"select id, display_name, parent_id, level from tblParent";

	@POST
	@GZIP
	@NoCache
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/search")
	public Response getSearch(KMSearchRequest kmSearchRequest) {
		try {
			KMArticlesResponse kmArticlesResponse = new KMArticlesResponse();
			// The tree is built before the tags, and a failure in either one ends in
			// toErrorResponse.
			kmArticlesResponse.setIndexTree(getKMIndexTree(kmSearchRequest));
			kmArticlesResponse.setAvailableTags(getAllKMTags());
			return toSuccessResponse(kmArticlesResponse);
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	/**
	 * Reads the article table and the SQL column names of the key, display-name and parent_article
	 * fields from cached metadata; a missing named field throws. The EntityAccess restriction
	 * becomes allowed_ids. whereQueryPart is inserted verbatim, so the caller must bind every
	 * named parameter it uses.
	 */
	private String getKMArticlesTreeSqlQuery(String whereQueryPart) {
		EntityDescription kmArticleDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.KM_ARTICLE);
		EntityField id = kmArticleDescription.getKeyEntityField();
		EntityField displayName = kmArticleDescription.getEntityFieldOrThrowException(FieldNameConstants.DISPLAY_NAME);
		EntityField parentId = kmArticleDescription.getEntityFieldOrThrowException("parent_article");

		Map<String, String> subsMap = new HashMap<>();
		subsMap.put("kmSqlTableName", kmArticleDescription.getSqlTableMain());
		subsMap.put("kmIdField", id.getSqlFieldName());
		subsMap.put("kmDisplayNameField", displayName.getSqlFieldName());
		subsMap.put("kmParentField", parentId.getSqlFieldName());
		subsMap.put("whereQueryPart", whereQueryPart);
		subsMap.put("restrictQuery", EntityAccess.getRestrictionQueryOrThrowException(kmArticleDescription));
		// Uses braces instead of the default dollar-brace delimiters so the placeholders match the
		// template.
		return StringSubstitutor.replace(KM_INDEX_TREE_QUERY_TEMPLATE, subsMap, "{", "}");
	}

	private List<Map<String, Object>> getKMIndexTree(KMSearchRequest kmSearchRequest) {
		// The base filter keeps only rows from the allowed workspaces; a search adds an id filter
		// on top of it.
		String whereQueryPart = "workspace_id in (:" + WS_IDS_BINDING_PARAMETER + ")";

		Map<String, Object> bindings = new HashMap<>();
		bindings.put(WS_IDS_BINDING_PARAMETER, AccessUtils.getAllowedWorkspaceIds());

		// The search step runs only for a non-empty phrase or a non-empty tag list; otherwise the
		// whole accessible tree is returned.
		if (kmSearchRequest != null && (!CommonUtils.isEmpty(kmSearchRequest.getSearchPhrase()) || !CommonUtils.isEmpty(kmSearchRequest.getTags()))) {
			List<Integer> kmIds = searchKMArticles(kmSearchRequest);
			// With no matches, a message is added to the context and an empty list is returned, so
			// the tree query never runs with an empty id list.
			if (CommonUtils.isEmpty(kmIds)) {
				ContextUtils.addMessage("Поиск в Базе Знаний по фразе '" + kmSearchRequest.getSearchPhrase() + "' и тегам " + kmSearchRequest.getTags() + " не дал результатов.");
				return new ArrayList<>();
			}
			// The id list limits only the starting rows of tblParent; their ancestors still arrive
			// through the upward walk.
			whereQueryPart += " and id in (:_km_ids)";
			bindings.put("_km_ids", kmIds);
		}

		String indexTreeSqlQuery = getKMArticlesTreeSqlQuery(whereQueryPart);
		List<EntityDTO> articleTreeDTO = QueryUtils.selectSql(indexTreeSqlQuery).bind(bindings).getRecordList();
		// Each record becomes its field map, holding the id, display_name, parent_id and level
		// columns.
		return articleTreeDTO.stream().map(EntityDTO::getFieldList).collect(Collectors.toList());
	}

	/**
	 * Builds a key-only query over articles, limited by the entity access rule and the allowed
	 * workspaces. When a phrase and tags are both given, the phrase filter and the tag filter are
	 * ANDed together.
	 */
	private List<Integer> searchKMArticles(KMSearchRequest kmSearchRequest) {
		EntityDescription kmArticleDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.KM_ARTICLE);
		EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(kmArticleDescription.getEntityTypeId());
		SimpleQuery simpleQuery = QueryUtils.select(kmArticleDescription.getKeyFieldName()).from(kmArticleDescription)
				.where(entityAccess.getRestrictQuery())
				.andWhere("workspaceId in (:" + WS_IDS_BINDING_PARAMETER + ")")
				.bind(WS_IDS_BINDING_PARAMETER, AccessUtils.getAllowedWorkspaceIds());

		if (!CommonUtils.isEmpty(kmSearchRequest.getSearchPhrase())) {
			TextSearchQuery textSearchQuery = new TextSearchQuery();
			textSearchQuery.setSearchPhrase(kmSearchRequest.getSearchPhrase());
			TextIndexSearcher indexSearcher = TextIndexSearcherFactory.getIndexSearcher();
			// The text index is queried by the entity's table name. It returns candidate ids,
			// which still go through the access and workspace filters of simpleQuery.
			List<Integer> kmIds = indexSearcher.searchIds(kmArticleDescription.getTableName(), textSearchQuery);
			if (CommonUtils.isEmpty(kmIds)) {
				// If the text index finds nothing, an empty list is returned without running the
				// database query.
				return new ArrayList<>();
			}
			// Each id is passed through CastUtils.getIntegerValue before it restricts the query.
			simpleQuery.whereIds(kmIds.stream().map(CastUtils::getIntegerValue).collect(Collectors.toList()));
		}

		if (!CommonUtils.isEmpty(kmSearchRequest.getTags())) {
			// Matches active tag rows of this entity type. Stored values are lowercased and
			// compared with the requested tags after CommonUtils.toSystemCase, and an article
			// matches if it has any one of the tags.
			String kmTagsSubQuery = "select arr_tbl.entity_id from ipstringarray arr_tbl where lower(arr_tbl.field_name)=lower('tags') and arr_tbl.is_active=1 and arr_tbl.entitytype_id=" + kmArticleDescription.getEntityTypeId() + " and lower(arr_tbl.field_value) in (:_km_tags)";
			simpleQuery.andWhere(kmArticleDescription.getKeyFieldName() + " in (" + kmTagsSubQuery + ")")
					.bind("_km_tags", kmSearchRequest.getTags().stream().map(CommonUtils::toSystemCase).collect(Collectors.toList()));
		}

		return simpleQuery.getIntegerList();
	}

	private List<String> getAllKMTags() {
		// The tag list is independent of the search request: it holds every distinct tag across
		// the allowed workspaces.
		return QueryUtils.selectSql(ALL_TAGS_SQL_QUERY).bind("_et_id", EntityNameConstants.KM_ARTICLE).bind(WS_IDS_BINDING_PARAMETER, AccessUtils.getAllowedWorkspaceIds()).getStringList();
	}
}
