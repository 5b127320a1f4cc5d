/*
 * Builds in-memory Hibernate XML mapping documents from an EntityDescription. Each document has a
 * hibernate-mapping doctype, a root element and one class element per entity and batch. Both
 * public generators fill the class element with entity name, table and schema, then choose the key
 * form by batch: batch 0 gets a single id with a generator, any other batch gets a composite id
 * with a BATCH column. They then append a property element for each of the batch's fields. The
 * complete variant also filters out pool-named fields and appends generated typed pool columns.
 * Any failure is logged and turned into a null result.
 */
package ru.ip.server.database;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.common.DataTypeMap;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;

public class HibernateMappingEngine {
	/**
	 * Compared in addPrimaryKeyToMainMapping to pick the branch that adds a sequence_name
	 * parameter to the generator.
	 */
	private static final String ID_GENERATOR_CLASS = "sequence";

	private HibernateMappingEngine() {}
	
	private static final Log log = Log.getLogger(HibernateMappingEngine.class);
	
	/**
	 * Appends fieldCount properties of one type, numbered 0 to fieldCount-1; the name from
	 * genSqlFieldName serves as both property name and column name. A count of 0 adds nothing,
	 * while a null count fails on unboxing and so aborts the whole mapping.
	 */
	private static void addFieldsToMapping(Document document, Element classElement, SystemDataType sysDataType, Integer fieldCount) {
		Integer fieldNumber = 0;
		while (fieldNumber < fieldCount) {
			String sqlFieldName = EntityTypeUtils.genSqlFieldName(sysDataType, fieldNumber);
			addFieldToMapping(document, classElement, sysDataType, sqlFieldName, sqlFieldName);
			fieldNumber++;
		}
	}
	
	/**
	 * Used only for batch 0. The id type comes from DataTypeMap.getJavaType, unlike ordinary
	 * properties, which use getHibernateType. It throws IllegalArgumentException when the
	 * description has no key field or the key field has no SQL table name.
	 */
	private static void addPrimaryKeyToMainMapping(Document document, Element classElement, EntityDescription entityDescription) {
		EntityField pkField = entityDescription.getKeyEntityField();
		if (pkField == null) {
			throw new IllegalArgumentException("Ключевое поле не найдено для таблицы " + entityDescription.getSignature());
		}
		if (pkField.getSqlTableName() == null) {
			throw new IllegalArgumentException("Для ключевого поля таблицы " + entityDescription.getSignature() + " не указано sql-имя");
		}
		Element idElement = document.createElement("id");
		idElement.setAttribute("name", pkField.getFieldName());
		idElement.setAttribute("type", DataTypeMap.getJavaType(pkField.getSystemDataType()));
		idElement.setAttribute("column", pkField.getSqlFieldName());
		Element idElementGenerator = document.createElement("generator");
		// Keys of entities whose type id matches ENTITYTYPE get an "assigned" generator, so their
		// id must be set before saving. All others draw values from the database sequence named by
		// getSequenceName.
		if (CommonUtils.isSame(pkField.getEntityTypeId(), EntityNameConstants.ENTITYTYPE)) {
			idElementGenerator.setAttribute("class", "assigned");
		} else if (ID_GENERATOR_CLASS.equalsIgnoreCase("sequence")) {
			idElementGenerator.setAttribute("class", "sequence");
			Element paramSequence = document.createElement("param");
			paramSequence.setAttribute("name", "sequence_name");
			paramSequence.setTextContent(entityDescription.getSequenceName());
			idElementGenerator.appendChild(paramSequence);
		} else {
			idElementGenerator.setAttribute("class", "sequence");
		}
		idElement.appendChild(idElementGenerator);		
		classElement.appendChild(idElement);			
	}
	
	/**
	 * For batch > 0 each row is identified by the pair (key value, batch number): the entity key
	 * column plus an integer BATCH column mapped to property "batch". No generator is added, so
	 * both values must be set by the code that saves the row.
	 */
	private static void addPrimaryKeyToAttrMapping(Document document, Element classElement, EntityDescription entityDescription) {
		EntityField pkField = entityDescription.getKeyEntityField();
		Element compositeIdElement = document.createElement("composite-id");
		Element keyPropertyElement1 = document.createElement("key-property");
		keyPropertyElement1.setAttribute("name", pkField.getFieldName());
		keyPropertyElement1.setAttribute("type", DataTypeMap.getHibernateType(pkField.getSystemDataType()));
		keyPropertyElement1.setAttribute("column", pkField.getSqlFieldName());
		Element keyPropertyElement2 = document.createElement("key-property");
		keyPropertyElement2.setAttribute("name", "batch");
		keyPropertyElement2.setAttribute("type", DataTypeMap.getHibernateType(SystemDataType.INTEGER));
		keyPropertyElement2.setAttribute("column", "BATCH");
		compositeIdElement.appendChild(keyPropertyElement1);
		compositeIdElement.appendChild(keyPropertyElement2);
		classElement.appendChild(compositeIdElement);
	}
	
	/**
	 * Every property element passes through here; its type comes from
	 * DataTypeMap.getHibernateType. A null sqlFieldName is rejected before any element is created.
	 */
	private static void addFieldToMapping(Document document, Element classElement, SystemDataType sysDataType, String fieldName, String sqlFieldName) {
		if(sqlFieldName == null) {
			throw new IllegalArgumentException("sqlFieldName is NULL for fieldName="+fieldName);
		}
		Element propertyElement = document.createElement("property");
		propertyElement.setAttribute("name", fieldName);
		propertyElement.setAttribute("type", DataTypeMap.getHibernateType(sysDataType));
		propertyElement.setAttribute("column", sqlFieldName);
		classElement.appendChild(propertyElement);
	}
	
	/**
	 * Both the internal and the SQL name must be non-empty by CommonUtils.isEmpty. Failing this
	 * throws IllegalArgumentException, which aborts the whole generation and makes the public
	 * methods return null.
	 */
	private static void addFieldToMapping(Document document, Element classElement, EntityField eField) {
		if (CommonUtils.isEmpty(eField.getFieldName())) {
			throw new IllegalArgumentException("Поле " + eField.getEntityFieldId() + ". Не указано внутреннее имя поля.");
		}
		if (CommonUtils.isEmpty(eField.getSqlFieldName())) {
			throw new IllegalArgumentException("Поле " + eField.getEntityFieldId() + ". Не указано SQL имя поля.");
		}
		addFieldToMapping(document, classElement, eField.getSystemDataType(), eField.getFieldName(), eField.getSqlFieldName());
	}
	
	/**
	 * Returns the full mapping for one batch: key, configured fields and all typed pool columns.
	 * It returns null after logging if anything throws, so callers must check the result.
	 */
	public static Document generateCompleteMappingByEntity(final EntityDescription entityDescription, final Integer batch) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// root elements
			Document document = docBuilder.newDocument();	
			DOMImplementation domImpl = document.getImplementation();
		    // Uses the public and system ids of the Hibernate 3.0 mapping DTD. The doctype is
		    // appended first so it is serialized ahead of the root element.
		    DocumentType doctype = domImpl.createDocumentType("hibernate-mapping",
		                "-//Hibernate/Hibernate Configuration DTD 3.0//EN",
		                "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd");
		    document.appendChild(doctype);
			Element rootElement = document.createElement("hibernate-mapping");
			document.appendChild(rootElement);
			
			Element classElement = document.createElement("class");
			// Both the entity name and the table depend on batch, so each batch of an entity is a
			// separate Hibernate entity over its own table within the workspace schema.
			classElement.setAttribute("entity-name", entityDescription.getMapping(batch));
			classElement.setAttribute("table", entityDescription.getSqlTableName(batch));
			classElement.setAttribute("schema", entityDescription.getWorkspaceName());
			classElement.setAttribute("abstract", "false");
			rootElement.appendChild(classElement);
			
			// pk
			if (batch == 0) {
				// Batch 0 is the main table with a single generated id; every other batch number
				// uses the composite key with BATCH.
				addPrimaryKeyToMainMapping(document, classElement, entityDescription);
			}
			else {
				addPrimaryKeyToAttrMapping(document, classElement, entityDescription);
			}
			
			// fields
			List<EntityField> batchFieldList = entityDescription.getFieldByBatch().get(batch);
			// A batch with no entry in the field map gets no explicit properties, only the pools.
			// Collections.sort reorders the returned list in place by EntityField's natural order,
			// which fixes the order of the property elements.
			if (batchFieldList != null) {			
				Collections.sort(batchFieldList);
				for (EntityField eField : batchFieldList) {
					// A field is skipped if it is a pool column, because the pools are appended
					// below in any case, or if it is the key field, which is already mapped in the
					// id. The key name comparison ignores case.
					boolean isIntegerPoolField = isBatchPoolField(eField);
					boolean isKeyField = eField.getFieldName().equalsIgnoreCase(entityDescription.getKeyFieldName());
					if ( !isIntegerPoolField && !isKeyField ) {
						addFieldToMapping(document, classElement, eField);
					}
				}		
			}
			
			// Добавляем пулы полей
			addFieldsToMapping(document, classElement, SystemDataType.INTEGER, entityDescription.getTypeCountInteger());
			// Pool properties are added for every type count whichever batch is being mapped; e.g.
			// a count of 3 yields properties numbered 0, 1 and 2 for that type.
			addFieldsToMapping(document, classElement, SystemDataType.DOUBLE, entityDescription.getTypeCountDouble());
			addFieldsToMapping(document, classElement, SystemDataType.BOOLEAN, entityDescription.getTypeCountBoolean());
			addFieldsToMapping(document, classElement, SystemDataType.STRING, entityDescription.getTypeCountString());
			addFieldsToMapping(document, classElement, SystemDataType.TEXT, entityDescription.getTypeCountText());
			addFieldsToMapping(document, classElement, SystemDataType.DATETIME, entityDescription.getTypeCountDateTime());
			addFieldsToMapping(document, classElement, SystemDataType.DATE, entityDescription.getTypeCountDate());
			addFieldsToMapping(document, classElement, SystemDataType.TIME, entityDescription.getTypeCountDate());
			
			// The mapping text is printed only with trace enabled, as one line because
			// documentToString strips line breaks.
			if (log.isTraceEnabled()) {                                               
				log.info(" ----- MAPPING "+entityDescription.getTableName()+" - "+entityDescription.getMapping(batch)+" -----");
				log.info("\n" + documentToString(document) + "\n");                                     
				log.info(" ----- MAPPING -----");
			}
			return document;
		} catch (Exception e) {
			// Any exception, from parser setup to the helpers' IllegalArgumentException, is logged
			// with its cause and yields null.
			log.error("Unable to generateMapping for " + entityDescription.getTableName() + " with batch " + batch + ": " + ExceptionUtils.getCauseMessage(e), e);
			return null;
		}
	}
	
	
	/**
	 * Maps only the fields listed for the batch: no pool filtering and no pool columns. It rejects
	 * a batch whose SQL table name is null. Unlike the complete variant, the batch must have a
	 * field list; a missing one fails at the sort and ends, like any other error, in a logged
	 * null.
	 */
	@SuppressWarnings("WeakerAccess")
	public static Document generatePartialMappingByEntity(final EntityDescription entityDescription, final Integer batch) {
		try {
			if (entityDescription.getSqlTableName(batch) == null) {
				throw new IllegalArgumentException("getSqlTableName is null for " + entityDescription.getTableName() + " with batch=" + batch);
			}
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// root elements
			Document document = docBuilder.newDocument();
			DOMImplementation domImpl = document.getImplementation();
		    DocumentType doctype = domImpl.createDocumentType("hibernate-mapping",
		                "-//Hibernate/Hibernate Configuration DTD 3.0//EN",
		                "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd");
		    document.appendChild(doctype);
			Element rootElement = document.createElement("hibernate-mapping");
			document.appendChild(rootElement);
			
			Element classElement = document.createElement("class");
			classElement.setAttribute("entity-name", entityDescription.getMapping(batch));
			classElement.setAttribute("table", entityDescription.getSqlTableName(batch));
			classElement.setAttribute("schema", entityDescription.getWorkspaceName());
			classElement.setAttribute("abstract", "false");
			rootElement.appendChild(classElement);
			
			// pk
			if (batch == 0) {
				addPrimaryKeyToMainMapping(document, classElement, entityDescription);
			}
			else {
				addPrimaryKeyToAttrMapping(document, classElement, entityDescription);
			}
			
			// fields
			List<EntityField> batchFieldList = entityDescription.getFieldByBatch().get(batch);
			Collections.sort(batchFieldList);
			for (EntityField eField : batchFieldList) {
				boolean isKeyField = eField.getFieldName().equalsIgnoreCase(entityDescription.getKeyFieldName());
				if ( !isKeyField ) {
					addFieldToMapping(document, classElement, eField);
				}
			}
			
			if (log.isTraceEnabled()) {                                               
				log.info(" ----- MAPPING "+entityDescription.getTableName()+" - "+entityDescription.getMapping(batch)+" -----");
				log.info("\n" + documentToString(document) + "\n");                                     
				log.info(" ----- MAPPING -----");
			}
			return document;
		} catch (Exception e) {
			log.error("Unable to generateMapping for " + entityDescription.getTableName() + " with batch " + batch + ": " + ExceptionUtils.getCauseMessage(e), e);
			return null;
		}
	}
		
	/**
	 * True for any field whose sqlBatch is above 0. Otherwise true when the SQL name starts with
	 * one of the type prefixes plus "_" and the remainder passes CastUtils.isInteger. The first
	 * matching prefix decides. Examples: "INTEGER_7" leaves "7" and gives true, "STRING_NAME"
	 * leaves "NAME" and gives false, and "CODE" matches no prefix and gives false.
	 */
	private static Boolean isBatchPoolField(EntityField eField) {
		Integer batch = eField.getSqlBatch();
		if (batch > 0) {
			return true;
		}
		String sqlFieldName = eField.getSqlFieldName();
		List<String> batchPoolFieldNamePrefixList = new ArrayList<>();	
		batchPoolFieldNamePrefixList.add("INTEGER");
		batchPoolFieldNamePrefixList.add("DOUBLE");
		batchPoolFieldNamePrefixList.add("BOOLEAN");
		batchPoolFieldNamePrefixList.add("STRING");
		batchPoolFieldNamePrefixList.add("TEXT");
		batchPoolFieldNamePrefixList.add("DATETIME");
		batchPoolFieldNamePrefixList.add("TIMESTAMP");
		batchPoolFieldNamePrefixList.add("DATE");
		batchPoolFieldNamePrefixList.add("TIME");
		for(String prefix:batchPoolFieldNamePrefixList) {
			String prefix_ = prefix+"_";
			if( sqlFieldName.startsWith(prefix_) ) {
				// replace removes every occurrence of the prefix, not only the leading one, so
				// "INTEGER_INTEGER_2" also reduces to "2".
				String fieldCount = (sqlFieldName.replace(prefix_, ""));
				return CastUtils.isInteger(fieldCount);
			}
		}
		return false;
	}
	
	/**
	 * Serializes the DOM with an identity transformer, secure processing on and indenting on. It
	 * then removes every CR and LF, so the XML is logged as a single line.
	 */
	private static String documentToString(Document doc) throws TransformerFactoryConfigurationError, TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return (writer.getBuffer().toString().replaceAll("\n|\r", ""));
	}
	
}
