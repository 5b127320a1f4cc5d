package ru.ip.server.office;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PrintOrientation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPrintSetup;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExcelUtils;

public class ExcelEngine {

	// Настройки информирования о работе и ошибках
    private static final Log log = Log.getLogger( ExcelEngine.class.getName() );

	// типы стилей

	public static final String RED_FONT = "redFont";
	public static final String DEFAULT = "default";
	public static final String HEADER = "header";
	/**
	 * Префикс тега заголовка для поля без отображаемого имени
	 */
	private static final String EMPTY_PREFIX = "empty_";
	private static final String TAG_SEP = ">>>";
	/**
	 * Высота строки для однострочной записи, указывается в twips (1/20 пункта).
	 */
	private static final short SINGLE_STRING_ROW_H = 300;

	/**
	 * Возвращает стандартную ширину ячейки по содержимому
	 *
	 * @param colValue - содержимое ячейки
	 * @return - ширина ячейки
	 */
	public static Integer calcColumnWidth(Object colValue) {
		String strValue = CastUtils.getStringValue(colValue);
		// Null content falls back to 14 characters; otherwise length plus 4 leaves padding.
		int charCount = 14;
		if ((strValue != null))
			charCount = strValue.length() + 4;
		// ширина ячейки указывается в 1/256 символа
		return charCount * 256;
	}

	/**
	 * Расчитывает высоту строки в зависимости от числа строк в мультистрочной
	 * записи.
	 *
	 * @param lineCount
	 *            - количество строк
	 * @return - высота строки (в twips)
	 */
	public static short calcRowHeight(int lineCount) {
		// Height is scaled by 0.7 per line; for example 3 lines give 300*3*0.7 = 630 twips. Large
		// counts overflow the short cast.
		return (short) (SINGLE_STRING_ROW_H * lineCount * 0.7);
	}

	/**
	 * Преобразует переданное значение в валидное имя вкладки в Excel<br>
	 * Запрещенные символы в имени вкладки (частично): [ ] : ? / \ Символы {
	 * дублирование пробелов } выпиливаются
	 *
	 * @param sheetName
	 *            - имя до преобразования
	 * @return - валидное имя вкладки Excel
	 */
	public static String getSheetName(String sheetName) {
		// An empty name maps to "Sheet 1", so every empty name refers to the same sheet.
		if (CommonUtils.isEmpty(sheetName))
			return "Sheet 1";
		// Spaces collapse after the forbidden characters are removed, so "a [b]  c" becomes "a b
		// c".
		sheetName = sheetName.replace("[", "").replace("]", "").replace(":", "").replace("?", "").replace("/", "")
				.replace("\\", "").replaceAll("\\s+", " ");
		// Excel ограничивает длину имени вкладки
		if (sheetName.length() > 30)
			sheetName = sheetName.substring(0, 28) + "...";
		return sheetName;
	}

	/**
	 * Применяем стандартные стили ячейкам<br>
	 * 1. Включаем автоматический перенос слов<br>
	 * 2. Добавляем границы ячейки
	 *
	 * @param style
	 *            - стиль, к которому применяем настройки
	 */
	public static void applyBasicStyleSettings(XSSFCellStyle style) {
		style.setWrapText(true);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);

	}

	/**
	 * Имя Excel файла, с которым работаем в текущий момент.
	 */
	private String workbookFileName;
	/**
	 * Рабочая книга с которой работаем в текущий момент.
	 */
	protected XSSFWorkbook workbook;
	/**
	 * Настройки для форматирования значений в таблицах.
	 */
	private DataFormatSettings dataFormatSettings = DataFormatSettings.getServerFormatSettings();
	/**
	 * Набор используемых стилей.
	 */
	private Map<String, XSSFCellStyle> styles;

	/**
	 * Создает экземпляр Excel-файла и заполняет необходимые служебные структуры.
	 *
	 */
	public ExcelEngine() {
		styles = new HashMap<String, XSSFCellStyle>();
		workbook = new XSSFWorkbook();
		setStyles();
	}

	/**
	 * Создает экземпляр Excel-файла и заполняет необходимые служебные структуры.
	 *
	 * @param file
	 *            - файл, с которым работаем
	 * @throws IOException
	 *             - если проблемы с открытием файла
	 */
	public ExcelEngine(File file) throws IOException {
		styles = new HashMap<String, XSSFCellStyle>();
		workbookFileName = file.getAbsolutePath();
		workbook = new XSSFWorkbook(Files.newInputStream(file.toPath()));
		setStyles();
	}

	/**
	 * Создает экземпляр Excel-файла и заполняет необходимые служебные структуры.
	 *
	 * @param data
	 *            - массив байт исходного Excel-файла
	 * @throws IOException
	 *             - если проблемы с открытием файла
	 */
	public ExcelEngine(byte[] data) throws IOException {
		styles = new HashMap<String, XSSFCellStyle>();
		workbookFileName = null;
		workbook = new XSSFWorkbook(new ByteArrayInputStream(data));
		setStyles();
	}

	/**
	 * Создает экземпляр Excel-файла и заполняет необходимые служебные структуры.
	 *
	 * @param excelFilePath
	 *            - полный путь к файлу, с которым работаем
	 * @throws IOException
	 *             - если проблемы с открытием файла
	 */
	public ExcelEngine(String excelFilePath) throws IOException {
		styles = new HashMap<String, XSSFCellStyle>();
		workbookFileName = excelFilePath;
		workbook = new XSSFWorkbook(Files.newInputStream(Paths.get(excelFilePath)));
		setStyles();
	}

	public ExcelEngine(XSSFWorkbook workbook) {
		styles = new HashMap<String, XSSFCellStyle>();
		this.workbook = workbook;
		setStyles();
	}

	/**
	 * Создает новый стиль, копируя шрифт, выравнивание, перенос и границы
	 * заданного стиля.
	 */

	private XSSFCellStyle cloneStyleSettings(XSSFCellStyle fromStyle) {
		XSSFCellStyle style = workbook.createCellStyle();
		style.setFont(fromStyle.getFont());
		style.setAlignment(fromStyle.getAlignmentEnum());
		style.setVerticalAlignment(fromStyle.getVerticalAlignmentEnum());
		style.setWrapText(fromStyle.getWrapText());
		style.setBorderBottom(fromStyle.getBorderBottomEnum());
		style.setBorderLeft(fromStyle.getBorderLeftEnum());
		style.setBorderRight(fromStyle.getBorderRightEnum());
		style.setBorderTop(fromStyle.getBorderTopEnum());
		return style;
	}

	public Row addColoredRow(XSSFSheet sheet, Map<String, XSSFCellStyle> fieldStyleSettings, EntityDTO entity) {
		// Rows are appended after getLastRowNum; on an empty sheet this still gives row 0 or 1
		// depending on the library's return value for no rows.
		XSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
		int currentCol = 0;
		String rowColor = entity.getAsString("color");
		// Column order follows the iteration order of the given map, so an ordered map is needed
		// for stable columns.
		for (Map.Entry<String, XSSFCellStyle> fieldStyle : fieldStyleSettings.entrySet()) {
			String fieldName = fieldStyle.getKey();
			XSSFCell cell = row.createCell(currentCol++);
			cell.setCellValue(formatCellValue(entity.get(fieldName)));
			// Colour precedence is the field's own "<field>_color", then the row "color", then
			// white. Color.decode requires a form such as "#RRGGBB" and throws on anything else.
			String cellColor = CommonUtils.emptySub(entity.getAsString(fieldName + "_color"), rowColor);
			cellColor = CommonUtils.emptySub(cellColor, "#FFFFFF"); // Если не нашли - ставим белый
			// Cells with the same base style and fill colour share one cloned style; changing
			// the base style itself would recolour every cell that uses it.
			String styleKey = fieldStyle.getValue().getIndex() + TAG_SEP + cellColor;
			XSSFCellStyle style = styles.get(styleKey);
			if (style == null) {
				style = cloneStyleSettings(fieldStyle.getValue());
				XSSFColor bgColor = new XSSFColor(Color.decode(cellColor));
				style.setFillForegroundColor(bgColor);
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				styles.put(styleKey, style);
			}
			cell.setCellStyle(style);
		}
		return row;
	}

	/**
	 * Добавляет в заданную вкладку строку-заголовок таблицы.
	 *
	 * @param sheetName
	 *            - имя вкладки
	 * @param fieldCaptions
	 *            - список заголовков поля (значения полей отображения сущности)
	 */
	public void addHeader(String sheetName, Collection<String> fieldCaptions) {
		addHeader(sheetName, fieldCaptions, null);
	}

	/**
	 * Добавляет в заданную вкладку строку-заголовок таблицы в заданную строку.
	 *
	 * @param sheetName
	 *            - имя вкладки
	 * @param fieldCaptions
	 *            - список заголовков поля (значения полей отображения сущности)
	 * @param rowNumber
	 *            - номер строки в которую добавить данные
	 */
	public void addHeader(String sheetName, Collection<String> fieldCaptions, Integer rowNumber) {
		// получаем вкладку
		XSSFSheet sheet = getSheet(sheetName);
		addHeader(sheet, fieldCaptions, rowNumber);
	}

	/**
	 * Добавляет строку-заголовок, где ключ - тег заголовка, значение - число
	 * занимаемых колонок (ячейки объединяются).
	 */
	public void addHeader(String sheetName, Map<String, Integer> captionMap, Integer rowNumber) {
		// получаем вкладку
		XSSFSheet sheet = getSheet(sheetName);
		if (rowNumber == null)
			rowNumber = sheet.getLastRowNum() + 1;
		Row row = sheet.createRow(rowNumber);
		Integer currentCol = 0;
		for (Map.Entry<String, Integer> captionMapEntry : captionMap.entrySet()) {
			// Keys are tags of the form caption>>>internalName, which keeps keys unique when
			// captions repeat; only the part before the separator is shown.
			String caption = getCaptionByTag(captionMapEntry.getKey());
			Integer width = captionMapEntry.getValue();
			// A null or zero width is treated as one column so the column pointer always advances.
			if ((width == null) || (width == 0))
				width = 1;
			Cell cell = row.createCell(currentCol);
			cell.setCellStyle(getStyleHeader());
			// Captions with the empty_ prefix come from fields without a display name; the cell
			// keeps the header style but stays blank.
			if ((caption != null) && (!caption.startsWith(EMPTY_PREFIX)))
				cell.setCellValue(CastUtils.getStringValue(caption));
			// A caption with width w spans columns currentCol..currentCol+w-1; for example width 3
			// at column 2 merges columns 2-4 and the next caption starts at 5.
			Integer nextCol = currentCol + width - 1;
			if ((nextCol - currentCol) > 0)
				mergeRegion(sheet, rowNumber, rowNumber, currentCol, nextCol);
			currentCol = nextCol + 1;
		}
	}

	/**
	 * Добавляет строку-заголовок в указанную вкладку.
	 *
	 * @param sheet
	 *            - вкладка, в которую добавляем заголовок
	 * @param fieldCaptions
	 *            - значений отображаемых полей (идут в строке-заголовке)
	 * @param rowNumber
	 *            - номер строки, в которую добавить данные (по умолчанию - в конец)
	 */
	public void addHeader(XSSFSheet sheet, Collection<String> fieldCaptions, Integer rowNumber) {
		if (rowNumber == null)
			rowNumber = sheet.getLastRowNum() + 1;
		XSSFCellStyle cellStyle = styles.get(HEADER);
		Row row = sheet.createRow(rowNumber);
		int currentCol = 0;
		for (String fieldCaption : fieldCaptions) {
			Cell cell = row.createCell(currentCol);
			cell.setCellStyle(cellStyle);
			cell.setCellValue(CastUtils.getStringValue(fieldCaption));
			sheet.setColumnWidth(currentCol, calcColumnWidth(fieldCaption));
			currentCol++;
		}
	}

	/**
	 * Добавляет заданные данные в конец указанной вкладки.
	 *
	 * @param sheet
	 *            - вкладка, в которой добавляем строки
	 * @param fieldNames
	 *            - набор полей, значения которых добавляем в строку.
	 * @param entity
	 *            - экземпляр листья, значения полей отображения которого
	 *            добавляем в строку.
	 * @return - созданная строка с добавленными данными
	 */

	public Row addRow(XSSFSheet sheet, Collection<String> fieldNames, EntityDTO entity) {
		return addRow(sheet, fieldNames, entity, null);
	}

	/**
	 * Добавляет заданные данные в конец указанной вкладки.
	 *
	 * @param sheet
	 *            - вкладка, в которой добавляем строки
	 * @param fieldNames
	 *            - набор полей, значения которых добавляем в строку.
	 * @param entity
	 *            - экземпляр листья, значения полей отображения которого
	 *            добавляем в строку.
	 * @param cellStyle
	 *            - желаемый стиль ячеек
	 * @return - созданная строка с добавленными данными
	 */
	public Row addRow(XSSFSheet sheet, Collection<String> fieldNames, EntityDTO entity, XSSFCellStyle cellStyle) {
		Row row = sheet.createRow(sheet.getLastRowNum() + 1);
		int currentCol = 0;

		if (cellStyle == null)
			cellStyle = styles.get(DEFAULT);
		for (String fieldName : fieldNames) {
			Cell cell = row.createCell(currentCol++);
			cell.setCellStyle(cellStyle);
			String cellData = dataFormatSettings.formatValue(entity.get(fieldName));
			// An Excel cell holds at most 32767 characters; longer text is replaced by a marker
			// and a warning, keeping the export from failing.
			if ((cellData != null) && (cellData.length() > 32700)) {
				ContextUtils.addMessage(
						"Объем данных поля слишком велик для экспорта. Заменено на '!truncated!'. "
								+ "(см вкладку " + sheet.getSheetName() + ",  " + "поле " + fieldName + ")",
						MessageType.WARNING);
				cellData = "!truncated!";
			}
			cell.setCellValue(cellData);
		}
		return row;
	}

	/**
	 * Добавляет данные о строке в конец указанной вкладки.
	 *
	 * @param sheet
	 *            - вкладка, в которой добавляем строку
	 * @param valueList
	 *            - значения ячеек в строке
	 * @throws NullPointerException
	 *             если sheet == null
	 */
	public void addRow(XSSFSheet sheet, List<? extends Object> valueList) {
		addRow(sheet, valueList, null);
	}

	/**
	 * Добавляет данные о строке в конец указанной вкладки.
	 *
	 * @param sheet
	 *            - вкладка, в которой добавляем строку
	 * @param valueList
	 *            - значения ячеек в строке
	 * @param cellStyle
	 *            - желаемый стиль ячеек
	 */
	public void addRow(XSSFSheet sheet, List<? extends Object> valueList, XSSFCellStyle cellStyle) {
		Row row = sheet.createRow(sheet.getLastRowNum() + 1);
		int currentCol = 0;

		if (cellStyle == null)
			cellStyle = styles.get(DEFAULT);
		for (Object value : valueList) {
			Cell cell = row.createCell(currentCol++);
			if (value == null)
				cell.setCellValue("");
			else
				cell.setCellValue(CastUtils.getStringValue(value));
			cell.setCellStyle(cellStyle);
		}
	}

	/**
	 * Добавляет заданные данные в конец указанной вкладки.
	 *
	 * @param sheetName
	 *            - имя вкладки, в которой добавляем данные
	 * @param fieldNames
	 *            - набор полей, значения которых добавляем в строку.
	 * @param entityList
	 *            - список сущностей, значения полей отображения которых
	 *            добавляем в строку.
	 */
	public void addRows(String sheetName, Collection<String> fieldNames, List<EntityDTO> entityList) {
		addRows(getSheet(sheetName), fieldNames, entityList);
	}

	/**
	 * Добавляет заданные данные в конец указанной вкладки.
	 *
	 * @param sheetName
	 *            - имя вкладки, в которой добавляем данные
	 * @param fieldNames
	 *            - набор полей, значения которых добавляем в строку.
	 * @param entityList
	 *            - список сущностей, значения полей отображения которых
	 *            добавляем в строку.
	 * @param cellStyle
	 *            - желаемый стиль ячеек
	 */
	public void addRows(String sheetName, Collection<String> fieldNames, List<EntityDTO> entityList,
			XSSFCellStyle cellStyle) {
		addRows(getSheet(sheetName), fieldNames, entityList, cellStyle);
	}

	/**
	 * Добавляет заданные данные в конец указанной вкладки.
	 *
	 * @param sheet
	 *            - вкладка, в которой добавляем строки
	 * @param fieldNames
	 *            - набор полей, значения которых добавляем в строку.
	 * @param entityList
	 *            - список сущностей, значения полей отображения которых
	 *            добавляем в строку.
	 */
	public void addRows(XSSFSheet sheet, Collection<String> fieldNames, List<EntityDTO> entityList) {
		log.trace(() -> "FIELD NAMES: " + fieldNames + " ROWS COUNT: " + entityList.size());
		for (EntityDTO entity : entityList)
			addRow(sheet, fieldNames, entity, null);
	}

	/**
	 * Добавляет заданные данные в конец указанной вкладки.
	 *
	 * @param sheet
	 *            - вкладка, в которой добавляем строки
	 * @param fieldNames
	 *            - набор полей, значения которых добавляем в строку.
	 * @param entityList
	 *            - список сущностей, значения полей отображения которых
	 *            добавляем в строку.
	 * @param cellStyle
	 *            - желаемый стиль ячеек
	 */
	public void addRows(XSSFSheet sheet, Collection<String> fieldNames, List<EntityDTO> entityList,
			XSSFCellStyle cellStyle) {
		for (EntityDTO entity : entityList)
			addRow(sheet, fieldNames, entity, cellStyle);
	}

	/**
	 * Добавление новой вкладки в таблицу.
	 *
	 * @return - true - если успешно добавили лист, false если такой лист уже был
	 *         в книге
	 */
	public Boolean addSheet(String sheetName) {
		sheetName = normalizeSheetName(sheetName);
		int sheetIndex = workbook.getSheetIndex(sheetName);
		if (sheetIndex < 0) {
			workbook.createSheet(sheetName);
			return true;
		}
		return false;
	}

	/**
	 * Добавляет в таблицу в книгу новую вкладку и записываем первым заголовки
	 * таблицы.
	 *
	 * @param sheetName
	 *            - имя вкладки
	 * @param fieldCaptions
	 *            - список заголовков полей, подлежащих вывод
	 */
	public void addSheet(String sheetName, Collection<String> fieldCaptions) {
		// The caption row is written only when the sheet is new, so an existing sheet keeps its
		// content.
		if (!addSheet(sheetName))
			return;
		if (fieldCaptions != null)
			addHeader(sheetName, fieldCaptions, 0);
	}

	protected void cleanup() {
		// Replaces the workbook with an empty one; styles taken earlier belong to the old workbook
		// and must not be reused.
		workbook = new XSSFWorkbook();
		setStyles();
	}

	/**
	 * Создает новый стиль для использования в ячейках.
	 *
	 * @return - созданный стиль
	 */
	public XSSFCellStyle createCellStyle() {
		XSSFCellStyle style = workbook.createCellStyle();
		applyBasicStyleSettings(style);
		return style;
	}

	/**
	 * Создает новый стиль с заданным цветами заданными цветами
	 *
	 * @param textColorCode
	 *            - цвет текста
	 * @param bgColorCode
	 *            - цвет заливки
	 * @return - созданный стиль
	 */
	public XSSFCellStyle createCellStyle(String textColorCode, String bgColorCode) {
		return createCellStyle(textColorCode, bgColorCode, false, false);
	}

	/**
	 * Создает новый стиль с заданным цветами заданными цветами
	 *
	 * @param textColorCode
	 *            - цвет текста
	 * @param bgColorCode
	 *            - цвет заливки
	 * @return - созданный стиль
	 */
	public XSSFCellStyle createCellStyle(String textColorCode, String bgColorCode, Boolean isBold, Boolean isCentered) {
		XSSFCellStyle style = createCellStyle();
		// Задаем цвет текста
		XSSFFont cellFont = workbook.createFont();
		cellFont.setBold(CommonUtils.nullSub(isBold, false));

		if (!CommonUtils.isEmpty(textColorCode)) {
			XSSFColor fontColor = new XSSFColor(Color.decode(textColorCode));
			cellFont.setColor(fontColor);
		}

		// Задаем цвет заливки ячейки
		if (!CommonUtils.isEmpty(bgColorCode)) {
			XSSFColor bgColor = new XSSFColor(Color.decode(bgColorCode));
			style.setFillForegroundColor(bgColor);
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		if (CommonUtils.nullSub(isCentered, false)) {
			style.setAlignment(HorizontalAlignment.CENTER);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
		}
		style.setFont(cellFont);
		return style;
	}

	/**
	 * Заполняет заданную строку данными
	 *
	 * @param row
	 *            - строка, которую надо заполнить
	 * @param rowData
	 *            - данные для заполнения строки
	 * @param cellStyle
	 *            - стиль ячеек, по умолчанию стиль по умолчанию
	 */
	public void fillRow(Row row, Collection<? extends Object> rowData, XSSFCellStyle cellStyle) {
		int currentCol = 0;

		if (cellStyle == null)
			cellStyle = styles.get(DEFAULT);
		for (Object fieldValue : rowData) {
			Cell cell = row.createCell(currentCol++);
			if (fieldValue == null)
				cell.setCellValue("");
			else
				cell.setCellValue(CastUtils.getStringValue(fieldValue));
			cell.setCellStyle(cellStyle);
		}
	}

	public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		workbook.write(os);
		// Closing a ByteArrayOutputStream has no effect; its content stays readable after this.
		os.close();
		return os;
	}

	private String getCaptionByTag(String captionTag) {
		if ((captionTag != null) && (captionTag.contains(TAG_SEP)))
			return captionTag.substring(0, captionTag.indexOf(TAG_SEP));
		return captionTag;
	}

	protected String getCaptionTag(EntityDTO captionField, String internalName) {
		String baseName = null;
		if (captionField != null) {
			String displayName = captionField.getAsString("displayName");
			// A random suffix keeps tags of unnamed fields distinct, so several of them do not
			// collide as map keys.
			if ((displayName == null) || (displayName.isEmpty()))
				baseName = EMPTY_PREFIX + CommonUtils.getRandomUUIDAsString();
			else
				baseName = displayName;
		} else
			baseName = EMPTY_PREFIX + CommonUtils.getRandomUUIDAsString();
		// The result is "caption>>>internalName"; getCaptionByTag strips everything from the
		// separator on.
		return baseName + TAG_SEP + internalName;

	}

	public DataFormatSettings getDataFormatSettings() {
		return dataFormatSettings;
	}

	/**
	 * Возвращает количество вкладок таблицы.
	 *
	 * @return - количество вкладок
	 */
	public Integer getNumberOfSheets() {
		return workbook.getNumberOfSheets();
	}

	/**
	 * Возвращает заданную вкладку Excel-файла.
	 *
	 * @param sheetIndex
	 *            - номер вкладки Excel-файла
	 * @return - указанная вкладка
	 */
	public XSSFSheet getSheet(Integer sheetIndex) {
		return workbook.getSheetAt(sheetIndex);
	}

	/**
	 * Возвращает вкладку файла с указанным именем.
	 *
	 * @param sheetName
	 *            - имя вкладки в Excel-файле
	 * @return - указанная вкладка
	 */
	public XSSFSheet getSheet(String sheetName) {
		sheetName = normalizeSheetName(sheetName);
		int sheetIndex = workbook.getSheetIndex(sheetName);
		// A missing sheet is created on lookup, so reading by name never returns null.
		if (sheetIndex < 0) {
			log.info("sheetName: " + sheetName);
			return workbook.createSheet(sheetName);
		} else
			return workbook.getSheetAt(sheetIndex);
	}

	/**
	 * Возвращает стиль ячеек по умолчанию
	 *
	 * @return - стиль по умолчанию
	 */
	public XSSFCellStyle getStyleDefault() {
		return styles.get(DEFAULT);
	}

	public XSSFCellStyle getStyleHeader() {
		return styles.get(HEADER);
	}

	public XSSFCellStyle getStyleRed() {
		return styles.get(RED_FONT);
	}

	/**
	 * Возвращает полное имя файла Excel, с которым в данный момент работаем.
	 *
	 * @return - полное имя файла
	 */
	public String getWorkbookFileName() {
		return workbookFileName;
	}

	/**
	 * Вставляет строку в указанную вкладку
	 *
	 * @param sheetName
	 *            - имя вкладки
	 * @param rowNumber
	 *            - номер строки для вставки
	 * @param rowData
	 *            - значения ячеек в строке
	 */
	public void insertRow(String sheetName, Integer rowNumber, Collection<? extends Object> rowData) {
		insertRow(getSheet(sheetName), rowNumber, rowData);
	}

	/**
	 * Вставляет строку в указанную вкладку
	 *
	 * @param sheet
	 *            - вкладка, в которой добавляем строку
	 * @param rowNumber
	 *            - номер строки для вставки
	 * @param rowData
	 *            - значения ячеек в строке
	 */
	public void insertRow(XSSFSheet sheet, Integer rowNumber, Collection<? extends Object> rowData) {
		Integer totalRowCount = sheet.getLastRowNum();
		// Rows from rowNumber to the end move down one to free the target row before it is
		// recreated.
		sheet.shiftRows(rowNumber, totalRowCount, 1);
		Row row = sheet.createRow(rowNumber);
		fillRow(row, rowData, null);
	}

	public void insertTitle(String sheetName, String title, Integer mergeCellCount) {
		XSSFSheet sheet = getSheet(sheetName);
		// The first insert pushes existing content down one row, leaving a blank spacer row under
		// the title.
		insertRow(sheet, 0, new ArrayList<>());
		List<String> titleList = new ArrayList<>();
		// The loop runs mergeCellCount + 1 times, filling columns 0..mergeCellCount, the same span
		// that is merged below.
		for (int t = 0; t <= mergeCellCount; t++) {
			titleList.add(title);
		}
		insertRow(sheet, 0, titleList);
		mergeRegion(sheet, 0, 0, 0, mergeCellCount);
		// Only the top-left cell of the merged range is shown, so only it needs the header style.
		Cell titleCell = sheet.getRow(0).getCell(0);
		titleCell.setCellStyle(getStyleHeader());
	}

	/**
	 * Объединяет ячейки таблицы в заданный регион.
	 *
	 * @param sheetName
	 *            - имя вкладки
	 * @param fromRow
	 *            - номер первой строки для объединения
	 * @param toRow
	 *            - номер последней строки для объединения
	 * @param fromCol
	 *            - номер первой колонки для объединения
	 * @param toCol
	 *            - номер последней колонки для объединения
	 */
	public void mergeRegion(String sheetName, Integer fromRow, Integer toRow, Integer fromCol, Integer toCol) {
		mergeRegion(getSheet(sheetName), fromRow, toRow, fromCol, toCol);
	}

	/**
	 * Объединяет ячейки таблицы в заданный регион.
	 *
	 * @param sheet
	 *            - вкладка
	 * @param fromRow
	 *            - номер первой строки для объединения
	 * @param toRow
	 *            - номер последней строки для объединения
	 * @param fromCol
	 *            - номер первой колонки для объединения
	 * @param toCol
	 *            - номер последней колонки для объединения
	 */
	public void mergeRegion(XSSFSheet sheet, Integer fromRow, Integer toRow, Integer fromCol, Integer toCol) {
		sheet.addMergedRegion(new CellRangeAddress(fromRow, toRow, fromCol, toCol));
	}

	/**
	 * Преобразует переданное значение в валидное имя вкладки в Excel<br>
	 * Запрещенные символы в имени вкладки (частично): [ ] : ? / \ Символы {
	 * дублирование пробелов } выпиливаются
	 *
	 * @param sheetName
	 *            - имя до преобразования
	 * @return - валидное имя вкладки Excel
	 */
	private String normalizeSheetName(String sheetName) {
		return getSheetName(sheetName);
	}

	public void printAll(XSSFSheet sheet) {
		for (int ri = 0; ri <= sheet.getLastRowNum(); ri++) {
			Row row = sheet.getRow(ri);
			if (row == null)
				continue;
			for (int ci = 0; ci < row.getLastCellNum(); ci++) {
				log.info("(" + ri + ", " + ci + ") = " + ExcelUtils.getCellValue(row.getCell(ci)));
			}
		}
	}

	/**
	 * Конвертирует строку excel таблицы в список, хранящий данные ячеек таблицы в
	 * виде строк
	 *
	 * @param row
	 * @return - список значений ячеек
	 */
	public List<String> rowToStringList(Row row) {
		List<String> cells = new ArrayList<>();
		Iterator<Cell> cellIterator = row.cellIterator();
		while (cellIterator.hasNext()) {
			cells.add(ExcelUtils.getCellValue(cellIterator.next()));
		}
		return cells;
	}

	public void setDataFormatSettings(DataFormatSettings dataFormatSettings) {
		this.dataFormatSettings = dataFormatSettings;
	}

	/**
	 * Устанавливает новый документ в Excel.
	 *
	 * @param fullFileName
	 *            - полное имя файла
	 * @throws IOException
	 *             - ошибки открытия файла
	 */
	public void setDocument(String fullFileName) throws IOException {
		workbook = new XSSFWorkbook(Files.newInputStream(Paths.get(fullFileName)));
		setStyles();
	}

	public void setDocument(InputStream inputStream) throws IOException {
		workbook = new XSSFWorkbook(inputStream);
		setStyles();
	}

	/**
	 * Устанавливает стандартный набор используемых стилей. Переписывает уже
	 * существующие стили, если они есть.
	 */

	private void setStyles() {
		// Styles belong to one workbook, so the map is rebuilt whenever the workbook is replaced;
		// older styles would not belong to the new book.
		styles = new HashMap<String, XSSFCellStyle>();
		// Задаем стиль для заголовков
		XSSFFont headerFont = workbook.createFont();
		headerFont.setBold(true);
		XSSFCellStyle headerStyle = workbook.createCellStyle();
		headerStyle.setFont(headerFont);
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
		headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		applyBasicStyleSettings(headerStyle);

		styles.put(HEADER, headerStyle);

		// Стиль для подсвечивания строк, находящихся в негативном состоянии
		XSSFFont redFont = workbook.createFont();
		redFont.setColor(IndexedColors.RED.getIndex());
		XSSFCellStyle redStyle = workbook.createCellStyle();
		redStyle.setFont(redFont);
		applyBasicStyleSettings(redStyle);

		styles.put(RED_FONT, redStyle);

		XSSFCellStyle defaultStyle = workbook.createCellStyle();
		applyBasicStyleSettings(defaultStyle);

		styles.put(DEFAULT, defaultStyle);
	}

	/**
	 * Записывает содержимое таблицы в заданный генерируемый файл.
	 *
	 * @param outFileName
	 *            - имя генерируемого файла
	 * @throws IOException
	 *             - проблемы записи файла
	 */
	public void writeToFile(String outFileName) throws IOException {
		ExcelUtils.writeToFile(workbook, outFileName);
	}

	public void setPrintArea(Integer sheetId) {
		try {
			String printArea = this.workbook.getPrintArea(sheetId);
			XSSFSheet sheet = workbook.getSheetAt(sheetId);

			int startCol = 0, endCol = 0, startRow = 0, endRow = sheet.getLastRowNum();

			// Если область печати не задана - задаем A4 и ориентацию по числу колонок
			if (!((printArea != null) && printArea.contains("!$"))) {
				// With no print area, the column count comes from row 0, or from the last row when
				// row 0 is absent; if both are absent this throws and the catch below only logs
				// it.
				endCol = CommonUtils.nullSub(sheet.getRow(0), sheet.getRow(sheet.getLastRowNum())).getLastCellNum();
				XSSFPrintSetup ps = sheet.getPrintSetup();
				// Paper size 9 is the A4 code used by the print setup API.
				ps.setPaperSize((short) 9);
				// More than eight columns switches to landscape so wide tables fit the page width.
				if (endCol > 8)
					ps.setOrientation(PrintOrientation.LANDSCAPE);
				else
					ps.setOrientation(PrintOrientation.PORTRAIT);
				sheet.setDisplayGridlines(true);
				sheet.setPrintGridlines(true);
			} else {
				// Parses an area such as "Sheet!$A$1:$F$20": the part after "!$" splits on ":$"
				// and "$" into [A, 1, F, 20], so index 0 is the start column, 1 the start row, 2
				// the end column.
				String sqDef = printArea.split("!\\$")[1];
				List<String> pAreaIndexes = Arrays.stream(sqDef.split(":\\$"))
						.flatMap(cnr -> Arrays.stream(cnr.split("\\$"))).collect(Collectors.toList());
				startCol = CellReference.convertColStringToIndex(pAreaIndexes.get(0));
				endCol = CellReference.convertColStringToIndex(pAreaIndexes.get(2));
				// Excel row numbers are 1-based and the print area API takes 0-based ones, so "1"
				// becomes 0.
				startRow = CastUtils.getIntegerValue(pAreaIndexes.get(1)) - 1;
			}

			// The end row is always the current last row, even when an area was already set, so an
			// existing area is stretched or shrunk to the data.
			this.workbook.setPrintArea(sheetId, startCol, endCol, startRow, endRow);
		} catch (Exception e) {
			log.error("Failed to setPrintArea", e);
		}
	}

	private String formatCellValue(Object cellValue) {
		String strValue = dataFormatSettings.formatValue(cellValue);
		// Angle brackets are stripped from coloured-row values only; the other row methods write
		// the formatted value unchanged.
		return strValue.replaceAll("[<>]", "");
	}

}
