/*
 * Maintains and searches a per-workspace full-text index stored on disk. Each record becomes a
 * document keyed by its tag and holding the entity type id, the record id, and one tokenized field
 * per text column; for attachments it holds extracted file text plus the display name instead.
 * Write methods that open their own IndexWriter do so per call, and they commit and close it
 * through closeIndexWriter. Searches open a DirectoryReader over the same directory, build an OR
 * query over internal field names of the form field_entityType, and map up to RESULT_MAX_SIZE hits
 * back to entity type and record ids.
 */
package ru.ip.server.search.text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TextUtils;

public class LuceneService {

	private static final String FAILED_SEARCH_TEXT_EXCEPTION_TEXT = "Failed to search text '%s'";
	private static final Log log = Log.getLogger(LuceneService.class);
	/**
	 * Attachments are indexed only when the lowercased extension of their display name is in this
	 * list.
	 */
	private static final List<String> SUPPORTED_EXTENSIONS = Arrays.asList("txt", "doc", "docx", "xls", "xlsx", "pdf", "ppt", "pptx");
	/**
	 * Upper bound on hits per search; both search methods pass it to IndexSearcher.search.
	 */
	private static final Integer RESULT_MAX_SIZE = 1000;

	/**
	 * Unique key of a document: updateDocument and deleteDocuments match on it, and
	 * searchTextGlobal splits it on ':' to read the entity type id from its first part.
	 */
	private static final String RECORD_TAG = "record_tag";
	private static final String RECORD_ID = "record_id";
	/**
	 * Stored untokenized, so dropIndex can delete every document of one entity type with a single
	 * exact term.
	 */
	private static final String ENTITY_TYPE_ID = "entity_type_id";

	/**
	 * Attachment fields use fixed names instead of the field_entityType scheme used for other
	 * entities.
	 */
	private static final String ATTACHMENT_CONTENTS = "contents_" + EntityNameConstants.ATTACHMENT;
	private static final String ATTACHMENT_NAME = "name_" + EntityNameConstants.ATTACHMENT;

	private final Analyzer analyzer;
	private final Directory indexDirectory;

	/**
	 * Package-private; instances come from the TextIndexEngineCache loader. Any failure while
	 * resolving the path or opening the directory becomes a ServerException, so the cache load
	 * fails.
	 */
	LuceneService(Workspace workspace) {
		try {
			Integer workspaceId = workspace.getWorkspaceId();
			File indexDirectoryFile = new File(SystemProperties.getTextIndexPath(workspaceId));
			analyzer = new StandardAnalyzer();
			indexDirectory = FSDirectory.open(indexDirectoryFile);
		} catch (Exception e) {
			throw new ServerException("Failed to initialize TextIndexEngine", e);
		}
	}

	/**
	 * получение экземпляра TextIndexEngine для рабочего пространства
	 */
	public static LuceneService getInstance(Integer workspaceId) {
		// Goes through the shared cache, so repeated calls for one workspace return the same
		// instance while it stays cached.
		return TextIndexEngineCache.getInstance().get(workspaceId);
	}

	/**
	 * удаление из индекса всех записей сущности
	 */
	public void dropIndex(EntityDescription entityDescription) {
		// The entity type id is turned into a string to match how createDocument stores
		// ENTITY_TYPE_ID.
		dropIndex(CastUtils.getStringValue(entityDescription.getEntityTypeId()));
	}

	/**
	 * The argument is matched against the stored entity type id term, whatever the parameter name
	 * says.
	 */
	public void dropIndex(String tableName) {

		try {
			IndexWriter writer = openIndexWriter();
			writer.deleteDocuments(new Term(ENTITY_TYPE_ID, tableName));
			// The deletion only becomes visible once closeIndexWriter commits it.
			closeIndexWriter(writer);
		} catch (Exception e) {
			throw ServerException.wrap2ServerException(e);
		}
	}

	/**
	 * Индексация записи
	 */
	public void indexRecord(EntityDTO entityDTO) {
		IndexWriter writer = openIndexWriter();
		try {
			indexRecord(writer, entityDTO);
		} finally {
			// Closing in finally releases the directory write lock even when indexing throws.
			closeIndexWriter(writer);
		}
	}

	private void indexRecord(IndexWriter writer, EntityDTO entityDTO) {
		try {
			Document document = createDocument(entityDTO);
			// A null document means an attachment with an unsupported extension; it is skipped,
			// not an error. The record's earlier document (same tag) is replaced.
			if (document != null)
				writer.updateDocument(new Term(RECORD_TAG, entityDTO.getTag()), document);
		} catch (Exception e) {
			log.error("Failed to index record # " + entityDTO.getTag() + ": " + ExceptionUtils.getCauseMessage(e));
			// Rethrowing means a bulk run through indexRecordsByQuery stops at the first record
			// that fails.
			throw new ServerException("Failed to index record # " + entityDTO.getTag(), e);
		}
	}

	public void closeIndexWriter(IndexWriter writer) {
		if (writer == null) return;
		try {
			// Commit before close makes the changes visible to readers opened afterwards; the lock
			// check below only logs.
			writer.commit();
			writer.close();
			if (IndexWriter.isLocked(indexDirectory)) {
				log.info(" ---------------------- INDEX STILL LOCKED ---------------------");
			}
		} catch (Exception e) {
			log.error("Failed to close Index Writer", e);
			throw new ServerException("Failed to close Index Writer", e);
		}
	}

	private Document createDocument(EntityDTO entityDTO) {

		Document document = new Document();

		// Exact-match identifiers: indexed as single terms and stored, so searches can read
		// RECORD_ID back from hits.
		FieldType idFieldType = new FieldType();
		idFieldType.setIndexed(true);
		idFieldType.setStored(true);
		idFieldType.setTokenized(false);

		// Searchable text: analyzed into tokens, with positions, offsets and term vectors kept
		// alongside the stored value.
		FieldType dataFieldType = new FieldType();
		dataFieldType.setIndexed(true);
		dataFieldType.setIndexOptions(FieldInfo.IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
		dataFieldType.setStored(true);
		dataFieldType.setStoreTermVectors(true);
		dataFieldType.setTokenized(true);

		// tag
		Field tagField = new Field(RECORD_TAG, entityDTO.getTag(), idFieldType);
		document.add(tagField);

		// entity_type_id
		Field tnField = new Field(ENTITY_TYPE_ID, CastUtils.getStringValue(entityDTO.getEntityTypeId()), idFieldType);
		document.add(tnField);

		//id
		Field idField = new Field(RECORD_ID, CastUtils.getStringValue(entityDTO.getKeyValue()), idFieldType);
		document.add(idField);

		// Attachments are recognized by entity type id here, while searchTextGlobal recognizes
		// them by table name.
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ATTACHMENT)) {
			Attachment attachment = new Attachment(entityDTO);

			// For example, a display name "Report.PDF" yields "pdf" and passes the check below.
			String fileExtension = CommonUtils.toLowerCase(FilenameUtils.getExtension(attachment.getDisplayName()));

			if (!SUPPORTED_EXTENSIONS.contains(fileExtension)) {
				log.info("File Extension '"+fileExtension+"' is not supported by text index engine. File Location: " + attachment.getDisplayName());
				return null;
			}

			// The file contents become text through TikaUtils, and the display name is indexed
			// too, so either one can match.
			Field contentField = new Field(ATTACHMENT_CONTENTS, TikaUtils.extractText(attachment.getFile()), dataFieldType);
			document.add(contentField);

			Field nameField = new Field(ATTACHMENT_NAME, attachment.getDisplayName(), dataFieldType);
			document.add(nameField);

		} else {
			// Other entities index every column chosen by getTextSearchFieldList. A null value
			// becomes an empty string, so each such field is still present in the document.
			EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
			// other fields
			List<EntityField> eFieldList = getTextSearchFieldList(eDescription);
			for (EntityField eField : eFieldList) {

				Field textField = new Field(getInternalTextFieldName(eField), CommonUtils.nullSub(entityDTO.getAsString(eField.getFieldName()), ""), dataFieldType);
				document.add(textField);
			}
		}
		return document;
	}

	public long indexRecordsByQuery(EntityDescription entityDescription, String whereQuery, Map<String, Object> bindings) {
		IndexWriter writer = openIndexWriter();
		try {
			return indexRecordsByQuery(writer, entityDescription, whereQuery, bindings);
		} finally {
			closeIndexWriter(writer);
		}
	}

	/**
	 * индексация таблицы по условию query
	 * query - после слова where
	 */
	public long indexRecordsByQuery(IndexWriter writer, EntityDescription entityDescription, String query, Map<String, Object> bindings) {

		log.info("Start Indexing process for table: '" + entityDescription.getTableName() + "' using query: " + query);

		Long startTimeMillis = System.currentTimeMillis();

		ScrollQuery sq = QueryUtils.scroll().from(entityDescription).where(query).bind(bindings).getScroll();

		try {
			while (sq.hasNext()) {
				EntityDTO entityDTO = sq.getNext();
				indexRecord(writer, entityDTO);
				// Progress is logged each time the scroll counter reaches a multiple of 1000, such
				// as 1000 or 2000.
				if (sq.getScrollCounter() % 1000 == 0) log.info(sq.getScrollCounter() + " records has been indexed");
			}
		} finally {
			// The scroll is closed in finally, so a failing record does not leave it open.
			sq.close();
		}
		try {
			// Committing here makes the batch visible even when the caller keeps its writer open.
			writer.commit();
		} catch (IOException e) {
			log.error("Failed to indexTable " + entityDescription.getSignature(), e);
			throw new ServerException("Failed to indexTable " + entityDescription.getSignature(), e);
		}

		Long finishTimeMillis = System.currentTimeMillis();
		log.info("Stop Indexing process for table: " + entityDescription.getTableName() + ". " + sq.getScrollCounter() + " records has been indexed . Index time: "
				+ (1.00 * (finishTimeMillis - startTimeMillis) / 1000) + " seconds.");

		return sq.getScrollCounter();
	}

	private IndexWriter openIndexWriter() {
		try {
			IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LATEST, analyzer);
			// CREATE_OR_APPEND builds a new index on the first write into an empty directory and
			// appends otherwise. Lucene lets only one open writer hold the directory lock at a
			// time.
			indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			return new IndexWriter(indexDirectory, indexWriterConfig);
		} catch (Exception e) {
			log.error("Failed to open IndexWriter", e);
			throw new ServerException("Failed to open IndexWriter", e);
		}
	}

	/**
	 * удаление записи из индекса
	 */
	private void removeRecord(IndexWriter writer, String fullFileName) {
		try {
			writer.deleteDocuments(new Term(RECORD_TAG, fullFileName));
		} catch (IOException e) {
			log.error("Failed to remove Index Item for fullFileName=" + fullFileName, e);
			throw new ServerException("Failed to remove Index Item for fullFileName=" + fullFileName, e);
		}
	}

	public void removeRecord(EntityDTO entityDTO) {
		removeRecord(entityDTO.getTag());
	}

	public void removeRecord(Integer entityTypeId, Integer entityId) {
		// Builds the tag through EntityDTO.getTag, the same kind of value createDocument stores,
		// so the delete term matches.
		removeRecord(EntityDTO.getTag(entityTypeId, entityId));
	}

	public void removeRecord(String entityTag) {
		// Opens a writer, deletes by tag, then commits and closes.
		IndexWriter writer = openIndexWriter();
		removeRecord(writer, entityTag);
		closeIndexWriter(writer);
	}

	/**
	 * Normalizes the phrase and maps every text field of every given entity to it. The fields are
	 * combined with SHOULD, so a hit in any field returns the record. Attachment tables are
	 * detected by table name, ignoring case.
	 */
	public List<TextSearchResult> searchTextGlobal(String text, List<EntityDescription> eDescriptionList) {

		List<TextSearchResult> resultTagList = new ArrayList<>();

		text = prepareText(text);

		// An empty entity list returns an empty result without opening the index.
		if (CommonUtils.isEmpty(eDescriptionList)) { return new ArrayList<>(); }
		Map<String, String> fieldTextMap = new HashMap<>();
		for (EntityDescription eDescription : eDescriptionList) {

			if ("attachment".equalsIgnoreCase(eDescription.getTableName())) {
				fieldTextMap.put(ATTACHMENT_CONTENTS, text);
				fieldTextMap.put(ATTACHMENT_NAME, text);
				continue;
			}

			// Descriptions that report isEmpty contribute no fields.
			if (!eDescription.isEmpty()) {
				List<EntityField> textFieldList = getTextSearchFieldList(eDescription);
				for (EntityField textField : textFieldList) {
					fieldTextMap.put(getInternalTextFieldName(textField.getFieldName(), textField.getEntityTypeId()), text);
				}
			}
		}

		try {
			// Nothing is indexed in the workspace yet: nothing is found.
			if (!DirectoryReader.indexExists(indexDirectory)) {
				return resultTagList;
			}
			DirectoryReader indexDirectoryReader = DirectoryReader.open(indexDirectory);
			IndexSearcher indexSearcher = new IndexSearcher(indexDirectoryReader);

			Query query = TextQueryFactory.createComplexFieldQuery(fieldTextMap, BooleanClause.Occur.SHOULD);

			ScoreDoc[] hits = indexSearcher.search(query, null, RESULT_MAX_SIZE).scoreDocs;
			for (ScoreDoc hit : hits) {
				Document hitDoc = indexSearcher.doc(hit.doc);
				String recordTag = hitDoc.get(RECORD_TAG);

				// The entity type comes from the first tag part and the record id from the stored
				// RECORD_ID field, so results can span entities.
				String[] tagItems = recordTag.split(":");
				resultTagList.add(new TextSearchResult(CastUtils.getIntegerValue(tagItems[0]), CastUtils.getIntegerValue(hitDoc.get(RECORD_ID)), hit.score));

			}
			// The reader is opened per search and closed once the hits are read.
			indexDirectoryReader.close();
		} catch (Exception e) {
			throw new ServerException(String.format(FAILED_SEARCH_TEXT_EXCEPTION_TEXT, text), e);
		}
		return resultTagList;
	}

	/**
	 * The caller's keys are external field names, translated into this entity's internal names.
	 * Every hit is attributed to eDescription's entity type. Null input is logged and yields an
	 * empty list.
	 */
	public List<TextSearchResult> searchText(EntityDescription eDescription, Map<String, String> fieldTextMap) {

		List<TextSearchResult> resultTagList = new ArrayList<>();

		if (eDescription == null || fieldTextMap == null) {
			log.info("searchInTable in '" + eDescription + "' is fields '" + fieldTextMap + "' skipped.");
			return resultTagList;
		}

		Query query = TextQueryFactory.createComplexFieldQuery(setInternalTextFieldNames(eDescription, fieldTextMap), BooleanClause.Occur.SHOULD);

		try {
			if (!DirectoryReader.indexExists(indexDirectory)) {
				return resultTagList;
			}
			DirectoryReader indexDirectoryReader = DirectoryReader.open(indexDirectory);
			IndexSearcher indexSearcher = new IndexSearcher(indexDirectoryReader);
			ScoreDoc[] hits = indexSearcher.search(query, null, RESULT_MAX_SIZE).scoreDocs;
			for (ScoreDoc hit : hits) {
				Document hitDoc = indexSearcher.doc(hit.doc);
				resultTagList.add(new TextSearchResult(eDescription.getEntityTypeId(), CastUtils.getIntegerValue(hitDoc.get(RECORD_ID)), hit.score));
			}
			indexDirectoryReader.close();

		} catch (Exception e) {
			throw new ServerException(String.format(FAILED_SEARCH_TEXT_EXCEPTION_TEXT, fieldTextMap), e);
		}

		return resultTagList;
	}

	public List<Integer> searchIds(EntityDescription eDescription, Map<String, String> fieldTextMap) {
		// Keeps the hit order and drops the scores.
		return searchText(eDescription, fieldTextMap).stream().map(TextSearchResult::getDocId).collect(Collectors.toList());
	}

	public static String getInternalTextFieldName(EntityField eField) {
		return getInternalTextFieldName(eField.getFieldName(), eField.getEntityTypeId());
	}

	/**
	 * маппинг поля поиска: "{fieldName}_{entityType}"
	 */
	public static String getInternalTextFieldName(String fieldName, Integer entityTypeId) {
		// For example, field "name" with entity type 15 gives "name_15" before toSystemCase.
		// Indexing and searching both build names here, so they agree.
		return CommonUtils.toSystemCase(fieldName + "_" + entityTypeId);
	}

	/**
	 * убираем все спецсимволы и прочий мусор из поискового запроса (text)
	 */
	public static String prepareText(String text) {
		// A null phrase is returned unchanged, and searchTextGlobal passes it on as is.
		if (text == null) return text;
		text = CommonUtils.toLowerCase(TextUtils.html2text(text));
		text = TextUtils.replaceNonPrintableChars(text, " ");
		text = TextUtils.replaceSpecialChars(text, " ");
		// After HTML removal and character replacement, the text is trimmed and runs of spaces
		// collapse, so "a   b" becomes "a b".
		return text.trim().replaceAll(" +", " ").toLowerCase();
	}

	/**
	 * перевод внешних имен полей во внутренние имена полей индекса
	 */
	private static Map<String, String> setInternalTextFieldNames(EntityDescription eDescription, Map<String, String> externalFieldMap) {
		Map<String, String> internalFieldMap = new HashMap<>();
		for (Map.Entry<String, String> externalField : externalFieldMap.entrySet()) {
			internalFieldMap.put(getInternalTextFieldName(externalField.getKey(), eDescription.getEntityTypeId()), externalField.getValue());
		}
		return internalFieldMap;
	}

	public static List<EntityField> getTextSearchFieldList(EntityDescription eDescription) {
		List<EntityField> textFieldList = new ArrayList<>();
		Collection<EntityField> physicalFieldList = eDescription.getPhysicalFieldList().values();

		for (EntityField eField : physicalFieldList) {
			Integer fieldFormatId = eField.getFieldFormatId();
			SystemDataType fSdp = eField.getSystemDataType();
			// Keeps STRING columns whose format id is below 20, and every TEXT column. For
			// example, STRING with format 5 is kept, while STRING with format 25 is not.
			if (((fSdp == SystemDataType.STRING) && fieldFormatId < 20) || (fSdp == SystemDataType.TEXT)) {
				textFieldList.add(eField);
			}
		}
		return textFieldList;
	}
}
