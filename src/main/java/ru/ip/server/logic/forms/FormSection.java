/*
 * Lays out the fields of one form section on a grid two columns wide, storing for each field name
 * an order map with row, col1 and col2. Column bounds are kept in half-column units: column c of
 * width w spans col1 = 2c-1 to col2 = 2(c+w)-2, so a full-width field spans 1 to 4. A new field
 * goes after the last placed field and moves to a new row when it does not fit. Removal, renaming
 * and pruning change only the map, never the positions of the remaining fields. Jackson reads and
 * writes sectionName, sectionOrder and fieldList.
 */
package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;

public class FormSection
{
	private static Log log =  Log.getLogger(FormSection.class.getName()); 

	@JsonProperty("sectionName")
	private String sectionName;

	@JsonProperty("sectionOrder")
	private Integer sectionOrder;

	/**
	 * Insertion-ordered when created by the two-argument constructor; each entry must hold
	 * order.row and order.col2, because addField, countRows and countCols read them directly.
	 */
	@JsonProperty("fieldList")
	private Map<String, Map<String, Map<String,Integer>>> fieldList;

	public FormSection() {
		
	}

	public FormSection(String sectionName, Integer sectionOrder) {
		super();
		this.sectionName = sectionName;
		this.sectionOrder = sectionOrder;
		this.fieldList = new LinkedHashMap<String, Map<String, Map<String, Integer>>>();
	}

	public String getSectionName() {
		return sectionName;
	}

	public Integer getSectionOrder() {
		return sectionOrder;
	}

	public Map<String, Map<String, Map<String, Integer>>> getFieldList() {
		return fieldList;
	}

	@Override
	public String toString() {
		return "Section [sectionName=" + sectionName + ", sectionOrder="
				+ sectionOrder + ", fieldList=" + fieldList + "]";
	}

	/**
	 * добавление к секции поле, по возможности - в свободное место
     * @param eField для быстроты не проверяю существование поля
     */
	public void addField(EntityDTO eField) {
		if (eField == null) {
			throw new IllegalArgumentException("eField is NULL");
		}
		// The width comes from the field's format and name, so callers do not pass it.
		addField(eField.getAsString("fieldName"), getFieldWidth(eField));
	}

	/**
	 * добавление к секции поле, по возможности - в свободное место
	 */
	public void addField(String fieldName, Integer fieldWidth) {
		if (fieldName == null) {
			log.info("FieldName is NULL.");
			return;
		}
		if (hasField(fieldName)) {
			log.info("Field '" + fieldName + "' already registered in section '" + sectionName + "'");
			return;//Поле уже существует
		}
		// A missing width counts as a single column.
		fieldWidth = CommonUtils.nullSub(fieldWidth, 1);

		Integer currentRow = 1;//с какойстроки начинаем считать и поэтому возвращаем
		Integer currentCol = 0;//+1 последняя колонка по ширине, теоретически максимум она должна быть 2
		// The scan finds the highest row number and, from the last field iterated in that row, its
		// last occupied column col2/2; in an empty section the starting values row 1 and column 0
		// stay.
		Iterator<Entry<String, Map<String, Map<String,Integer>>>> fieldListIterator = fieldList.entrySet().iterator();
		while (fieldListIterator.hasNext()) {
			Entry<String, Map<String, Map<String,Integer>>> fieldDef = fieldListIterator.next();
			Integer fieldRow = fieldDef.getValue().get("order").get("row");
			if (currentRow <= fieldRow) {//Если поле в той же или в более поздней строке
				currentRow = fieldRow;
				currentCol = fieldDef.getValue().get("order").get("col2")/2;
			}
		}

		// Worked example: in an empty section a width-1 field gives 0+1 < 3, so column 1, spanning
		// 1 to 2. The next width-1 field reads col2 2 as column 1; 1+1 < 3 gives column 2,
		// spanning 3 to 4. A third field gives 2+1 = 3, so it goes to row 2, column 1. A width-2
		// field after one single field also wraps, since 1+2 = 3.
		if (currentCol + fieldWidth >= 3) {//ширина не помещается либо в эту строку, либо подходящая строка не найдена
			currentRow++;
			currentCol = 1;
		}
		else {
			currentCol++;
		}
		//пока границы просто считаю по ширине и +1
		Integer lPos = 2 * currentCol - 1;
		// Width 2 at column 1 gives rPos 2*3-2 = 4, the full row.
		Integer rPos = 2 * (currentCol + fieldWidth) - 2;

		Map <String, Integer> orderProperties = new LinkedHashMap<String, Integer>();
		orderProperties.put("row", currentRow);
		orderProperties.put("col1", lPos);
		orderProperties.put("col2", rPos);
		Map <String, Map<String, Integer>> fieldProperties = new LinkedHashMap<String, Map<String, Integer>>();
		fieldProperties.put("order", orderProperties);
		fieldList.put(fieldName, fieldProperties);
	}

	public void removeField(EntityDTO eField) {
		if (eField != null) {
			removeField(eField.getAsString("fieldName"));
		}
		else {
			log.warn("eField is NULL");
		}
	}

	public void removeField(String fieldName) {
		fieldList.remove(fieldName);
	}

	/**
	 * Заменяет в форме поле fromFieldName на toFieldName, параметры оставляет
	 */
	public void replaceField(String fromFieldName, String toFieldName) {
		// Null names change nothing.
		if (fromFieldName == null || toFieldName == null) {//если null - делать ничего не нужно
			return;
		}
		// The entry is put under the new name before the old one is removed, so the position
		// values carry over.
		if (fieldList.containsKey(fromFieldName)) {
			//Задаю параметры новому полю
			Map<String, Map<String, Integer>> fieldProperties = fieldList.get(fromFieldName);
			//Добавляю колонку
			fieldList.put(toFieldName, fieldProperties);
			//Удаляю из столбцов
			removeField(fromFieldName);
		}
	}

	/**
	 * Returns 2 for the textarea, subgrid and calendar styles of the cached FieldFormat and for
	 * the DISPLAYNAME field, otherwise 1; on any exception it logs and returns the width reached
	 * so far.
	 */
	private static Integer getFieldWidth(EntityDTO eField) {
		Integer width = 1;
		try {
			Integer fieldFormatId = eField.getAsInteger("fieldFormatId");
			if (fieldFormatId != null) {
				FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
				if ("textarea".equals(fFormat.getFieldStyle())
						|| "subgrid".equals(fFormat.getFieldStyle())
						|| "calendar".equals(fFormat.getFieldStyle())) {
					width = 2;
				}
			}
			if ("DISPLAYNAME".equalsIgnoreCase(eField.getAsString("fieldName"))) {
				//Для имени тоже делаю широкое поле
				width = 2;
			}
		}
		catch (Exception e) {
			log.error("Failed to getFieldWidth for fieldName=" + eField.getAsString("fieldName") + " with fieldFormatId=" + eField.getAsInteger("fieldFormatId"));
		}
		return width;
	}

	public Boolean hasField(String fieldName) {
		return fieldList.containsKey(fieldName);
	}

	public void removeBrokenFields(List<String> normalFieldNames) {
		Map<String, Map<String, Map<String, Integer>>> newFieldList = new LinkedHashMap<String, Map<String,Map<String,Integer>>>();
		Iterator<Entry<String, Map<String, Map<String, Integer>>>> fieldListIterator = fieldList.entrySet().iterator();
		while (fieldListIterator.hasNext()) {
			Entry<String, Map<String, Map<String, Integer>>> fieldDefinition = fieldListIterator.next();
			String fieldName = fieldDefinition.getKey();
			// Names must match exactly, with case; kept fields keep their order and positions, so
			// gaps can remain in rows.
			if (!normalFieldNames.contains(fieldName)) {
				log.trace("Removing field '" + fieldName + "'. Cause: not found in normalFieldNames: " + normalFieldNames + ".");
				continue;//В нормальных полях не нашли
			}
			newFieldList.put(fieldDefinition.getKey(), fieldDefinition.getValue());
		}
		this.fieldList = newFieldList;
	}

	/**
	 * Количество строк в секции (не равно последней строчке)
	 */
	public Integer countRows() {
		Integer rCount = 0;
		for (Map.Entry<String, Map<String, Map<String,Integer>>> fieldDef : fieldList.entrySet()) {
			// The result is the highest row number, and an empty section gives 0.
			Integer fieldRow = fieldDef.getValue().get("order").get("row");
			rCount = Math.max(rCount, fieldRow);
		}
		return rCount;
	}

	/**
	 * Список полей, расположенных в строке
	 * @param rowNumber - номер строки
	 */
	public List<String> getRowFields(Integer rowNumber) {
		// The local list shadows the field, hence this.fieldList in the loop; Objects.equals also
		// lets a null rowNumber match entries that have no row.
		List<String> fieldList = new ArrayList<String>();
		for (Map.Entry<String, Map<String, Map<String,Integer>>> fieldDef : this.fieldList.entrySet()) {
			Integer fieldRow = fieldDef.getValue().get("order").get("row");
			if (Objects.equals(fieldRow, rowNumber)) {
				fieldList.add(fieldDef.getKey());
			}
		}
		return fieldList;
	}

	/**
	 * Количество колонок в секции (не полей в строке)
	 */
	public Integer countCols() {
		Integer cCount = 0;
		for (Map.Entry<String, Map<String, Map<String,Integer>>> fieldDef : fieldList.entrySet()) {
			// Reads col2 in half-column units, so a section with any full-width or second-column
			// field returns 4.
			Integer fieldRow = fieldDef.getValue().get("order").get("col2");
			cCount = Math.max(cCount, fieldRow);
		}
		return cCount;
	}
	
	
	public void convertFieldNamesToLowerCase() {
		Map<String, Map<String, Map<String, Integer>>> lowerFieldList =  new LinkedHashMap<String, Map<String, Map<String,Integer>>>();
		for (Entry<String, Map<String, Map<String, Integer>>> fieldEntry : fieldList.entrySet()) {
			// Names that differ only in case merge into one; the later entry's positions win.
			lowerFieldList.put(fieldEntry.getKey().toLowerCase(), fieldEntry.getValue());
		}
		fieldList = lowerFieldList;
	}
		
}
