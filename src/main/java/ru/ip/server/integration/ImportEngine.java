package ru.ip.server.integration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.reconciliation.ReconciliationEngine;
import ru.ip.server.integration.reconciliation.ReconciliationResult;
import ru.ip.server.integration.reconciliation.ReconciliationResultCode;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExcelUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Import of data from a file to a table
 *
 */

public class ImportEngine {
	private static final String FAILED_STATUS = "FAILED";
	private static final String COL_SEP = ";";
	private static final Log log = Log.getLogger(ImportEngine.class.getName());
	private Integer entityTypeId;
	private EntityDescription eDescription;
	private ReconciliationEngine recEngine;
	private Integer lineNo;
	private List<String> fieldNames = new ArrayList<>();
	private Integer insCnt;
	private Integer updCnt;
	private Integer skpCnt;
	private final List<String> importLog = new ArrayList<>();
	private String importStatus = "SUCCESS";


	public ImportEngine(Integer entityTypeId) {
		setContents(entityTypeId);
	}

	public ImportEngine(String tableName) {
		setContents(CacheManager.getInstance().getEntityDescription(tableName).getEntityTypeId());
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	/**
	 * Create and the fill an EntityDTO with data from the valueList
	 * @param valueList The data to be written to the entity as a list of values
	 * @return Filled with input data EntityDTO
	 */
	public EntityDTO lineToEntityDTO(List<String> valueList) {
		EntityDTO entity = new EntityDTO(eDescription);

		if(fieldNames == null) {
			throw new IllegalArgumentException(
					String.format("Line: %s: fieldNames is NULL", lineNo));
		}
		if(valueList == null) {
			throw new IllegalArgumentException(
					String.format("Line: %s: valueList is NULL", lineNo));
		}
		if(fieldNames.size() != valueList.size()) {
			throw new IllegalArgumentException(
					"Line: " + lineNo +
							": fieldNames.size() != valueList.size()" +
							", fieldNames.size()=" + fieldNames.size() +
							", valueList.size()=" + valueList.size());
		}

		// If the first line contains column names, ignore that line
		if(fieldNames.equals(valueList)) { // Do nothing
			return entity;
		}

		// Fill a temporary input record to perform further reconciliation
		Map<String, Object> inputFieldMap = new HashMap<>();
		// Duplicate header names collapse into one map key, and the value of the last such column
		// wins.
		for (int i = 0; i < fieldNames.size(); i++) {
			inputFieldMap.put(fieldNames.get(i), valueList.get(i));
		}
		EntityDTO inputLineDTO = new EntityDTO(inputFieldMap);

		// Look through the input record; check, reconcile and set fields
		for (String fieldName : fieldNames) {
			setFieldValue(entity, inputLineDTO, fieldName);
		}

		return entity;
	}

	/**
	 * Load data to the database table from #attachmentId
	 */
	public void loadDataFromAttachment(Integer attachmentId) {
		try {
			Attachment attachment = new Attachment(attachmentId);
			loadDataFromFile(attachment);
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			setStatus(FAILED_STATUS);
			logMessage(e.getMessage(), MessageType.ERROR.name());
		}
	}

	/**
	 * Load data to the database table from #attachment of CSV file
	 */
	public void loadDataFromCSVFile(Attachment attachment) {
		reset();

		InputStream fis = new ByteArrayInputStream(attachment.getData());
		try (BufferedReader fbr = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))
		) {
			logLoadStart();
			String currentLine = null;
			while ((currentLine = fbr.readLine()) != null) {
				currentLine = normalizeLine(currentLine);

				if (lineNo == 1) {
					// The first line only sets the header names and is never saved. Each later
					// line, but for a blank one, which is passed over, must then split into exactly
					// as many values as there are headers, or lineToEntityDTO throws and the load stops.
					fieldNames = Arrays.asList(currentLine.split(COL_SEP));
				} else if (!currentLine.isEmpty()) {
					saveRowToEntity(Arrays.asList(currentLine.split(COL_SEP)));
				}
				lineNo++;
			}
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			setStatus(FAILED_STATUS);
			logMessage(e.getMessage(), MessageType.ERROR.name());
		} finally {
			logLoadFinish();
		}
	}

	/**
	 * Load data to the database table from #attachment of Excel file
	 */
	public void loadDataFromExcelFile(Attachment attachment) {
		reset();
		log.info("Start loading data from file " + attachment.getDisplayName());

		try (InputStream inputStream = new ByteArrayInputStream(attachment.getData())) {
			logLoadStart();
			XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
			XSSFSheet sheet = workbook.getSheetAt(0);

			// The workbook is never closed, and only the first sheet is read.
			for (Row row : sheet) {
				if (lineNo == 1) {
					fieldNames = rowToHeaderList(row);
					log.info("fieldNames: " + fieldNames);
				} else {
					saveRowToEntity(rowToDataList(row));
				}
				// Progress is logged every 100 lines, counting the header line, e.g. once lineNo
				// reaches 100, 200, and so on.
				if (lineNo % 100 == 0) {
					log.info(lineNo + " records has been loaded.");
				}
				lineNo++;
			}
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			setStatus(FAILED_STATUS);
			logMessage(e.getMessage(), MessageType.ERROR.name());
		} finally {
			log.info("Finish loading data from file " + attachment.getDisplayName());
			logLoadFinish();
		}
	}

	/**
	 * Load data to the database table from #attachment to .csv or .xlsx file
	 */
	public void loadDataFromFile(Attachment attachment) {
		// Any extension other than xlsx, including a missing one, is read as semicolon-separated
		// UTF-8 text.
		String extension = FilenameUtils.getExtension(attachment.getDisplayName());
		if ("XLSX".equalsIgnoreCase(extension)) {
			loadDataFromExcelFile(attachment);
		} else {
			loadDataFromCSVFile(attachment);
		}
	}

	private void logLoadFinish() {
		StringBuilder sb = new StringBuilder("Загрузка завершена в ").append(CommonUtils.getCurrentTimestampAsString("yyyy/MM/dd hh:mm:ss")).append(":");
		sb.append("\nДобавлено записей: ").append(insCnt);
		sb.append("\nОбновлено записей: ").append(updCnt);
		sb.append("\nПропущено записей: ").append(skpCnt);
		importLog.add(sb.toString());
	}

	private void logLoadStart() {
		String message = "Загрузка начата в " + CommonUtils.getCurrentTimestampAsString("yyyy/MM/dd hh:mm:ss");
		importLog.add(message);
	}

	private String normalizeLine(String inpStr) {
		// An empty line is returned as it is, with no "NULL" element added.
		if (!StringUtils.isEmpty(inpStr)) {
			if (inpStr.charAt(0) == '\uFEFF') { // UTF-8 BOM
				inpStr = inpStr.substring(1); // remove BOM to avoid errors when reading the first element in first row
			}
			// If the line ends with a separator, create an empty element at the end by adding "NULL"
			if (inpStr.lastIndexOf(COL_SEP) == inpStr.length() - 1) {
				inpStr = inpStr + "NULL";
			}
		}
		return inpStr;
	}

	/**
	 * The per-file counters and headers are cleared before every load. The message log and the
	 * status are kept, so a reused engine accumulates messages, and a FAILED status stays set.
	 */
	private void reset() {
		lineNo = 1;
		fieldNames = new ArrayList<>();
		insCnt = 0;
		updCnt = 0;
		skpCnt = 0;
	}

	private List<String> rowToDataList(Row row) {
		List<String> dataList = new ArrayList<>();
		// Data rows are read by position up to the header width, so cells beyond the header are
		// ignored and missing cells are looked up by index.
		for (int cellNumber = 0; cellNumber < fieldNames.size(); cellNumber++) {
			dataList.add(ExcelUtils.getCellValue(row, cellNumber));
		}
		return dataList;
	}

	private List<String> rowToHeaderList(Row row) {
		List<String> cells = new ArrayList<>();
		// The cell iterator skips undefined cells, so a gap in the header row shifts later names
		// left and they no longer line up with the data columns.
		Iterator<Cell> cellIterator = row.cellIterator();
		while (cellIterator.hasNext()) {
			cells.add(ExcelUtils.getCellValue(cellIterator.next()));
		}
		return cells;
	}

	/**
	 * Save input data row to the entity
	 */
	private void saveRowToEntity(List<String> valueList) {
		EntityDTO entityToLoad = lineToEntityDTO(valueList);
		ReconciliationResult rResult = recEngine.reconcileEntity(entityToLoad);
		// The row is updated only on a single match and inserted only when no match is found.
		// Every other result code skips the row and counts it, and the load goes on.
		if (rResult.getResultCode() == ReconciliationResultCode.RECORD_FOUND) {
			EntityDTO mergedDTO = recEngine.mergeResult(rResult, entityToLoad);
			mergedDTO.doUpdate();
			updCnt++;
		} else if (rResult.getResultCode() == ReconciliationResultCode.RECORD_NOT_FOUND) {
			entityToLoad.doInsert();
			insCnt++;
		} else {
			String logMessage = String.format(
					"Строка %s пропущена. Причина: %s",
					lineNo, getResultCodeWithHint(rResult.getResultCode()));
			log.warn(logMessage);
			logMessage(logMessage, "WARN");
			skpCnt++;
		}
	}

	public String getResultCodeWithHint(ReconciliationResultCode resultCode) {
		if (resultCode == ReconciliationResultCode.MULTIPLE_RECORDS_FOUND)
			return String.format("%s. Check reconciliation rules for entityTypeId=%s (see table entityreconciliation)",
					resultCode, entityTypeId);
		if (resultCode == ReconciliationResultCode.RECONCILIATION_RULE_NOT_FOUND)
			return String.format("%s. Create reconciliation rule for entityTypeId=%s (see table entityreconciliation)",
					resultCode, entityTypeId);

		return resultCode.name();
	}

	/**
	 * Save reference to the target entity #entityTypeId to the import engine
	 */
	private void setContents(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
		eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		recEngine = new ReconciliationEngine(entityTypeId);
		reset();
	}

	/**
	 * Fill an entity field #fieldName with #fieldValue: check types, perform reconciliation, throw exceptions in case of problems
	 * @param entity Entity to fill with a field #fieldName
	 * @param fieldName Name of a field to fill
	 */
	private void setFieldValue(EntityDTO entity, EntityDTO inputLineDTO, String fieldName) {
		Object fieldValue = inputLineDTO.get(fieldName);
		// Empty values are left unset on the entity rather than being written as empty.
		if (!CommonUtils.isEmpty(fieldValue)) {
			EntityField eField = eDescription.getEntityField(fieldName);
			if (eField != null) {
				if (recEngine.hasFieldReconciliation(fieldName)) {
					Object reconciledValue = null;
					try {
						reconciledValue = recEngine.reconcileFieldValue(fieldName, fieldValue, inputLineDTO);
						Object normalizedReconciledValue = CastUtils.toType(reconciledValue, eField.getSystemDataType());
						entity.set(fieldName, normalizedReconciledValue);
					} catch (Exception e) {
						ExceptionUtils.printStackTrace(e);
						throw new ServerException("Ошибка при реконсиляции значения поля. Поле '"
								+ fieldName
								+ "', значение: '"
								+ fieldValue
								+ "', reconciledValue: " + reconciledValue + " (строка "+ lineNo + ")");
					}
				} else {
					// A null result from the cast is treated as a failed conversion and aborts the
					// load with the line number. Fields with reconciliation rules do not get this
					// check.
					Object normalizedValue = CastUtils.toType(fieldValue, eField.getSystemDataType());
					if (normalizedValue != null) {
						entity.set(fieldName, normalizedValue);
					} else {
						throw new ServerException("Невозможно привести значение поля '"
								+ fieldName
								+ "'='"
								+ fieldValue
								+ "' к типу данных "
								+ eField.getFieldType()
								+ " (строка "+ lineNo + ")");
					}
				}
			} else {
				logMessage("Описание поля  '"
						+ fieldName
						+ "' не найдено.");
			}
		}
	}

	/**
	 * Add #message to the import log with the default level
	 */
	public void logMessage(String message) {
		logMessage(message, null);
	}

	/**
	 * Add #message to the import log with #level
	 */
	public void logMessage(String message, String level) {
		// A null level is written as INFO, so entries always read "LEVEL - message".
		if (level == null) level = "INFO";
		importLog.add(level + " - " + message);
	}

	public String getMessagesAsString() {
		// Entries are separated by a blank line in the joined text.
		return StringUtils.join(importLog, "\n\n");
	}

	public List<String> getMessages() {
		// The live list is returned, so changes made by the caller show up in later output.
		return importLog;
	}

	public void setStatus(String status) {
		this.importStatus = status;
	}

	public String getStatus() {
		return importStatus;
	}

}
