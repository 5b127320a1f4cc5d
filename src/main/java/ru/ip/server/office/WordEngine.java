package ru.ip.server.office;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTable.XWPFBorderType;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.presentation.DataFormatUtils;

/**
 * Word (docx) document of an export, with the table helpers its fillers share. The neighbour of
 * ExcelEngine for Word.
 * <p>
 * Merged cells are marked, not removed: a horizontal merge sets hMerge and a vertical merge sets
 * vMerge (restart on the first cell, continue on the others), so cell indexes stay the same
 * after any merge and merges may be applied in any order.
 */
public class WordEngine {

	/**
	 * Color of table borders.
	 */
	private static final String BORDER_COLOR = "000000";

	/**
	 * Документ, с которым работаем в текущий момент.
	 */
	protected XWPFDocument xwpfDocument;

	/**
	 * Создает пустой документ.
	 */
	public WordEngine() {
		// Starts empty, so a table or a template is added before writing.
		xwpfDocument = new XWPFDocument();
	}

	/**
	 * Replaces the document with an empty one.
	 */
	protected void cleanup() {
		xwpfDocument = new XWPFDocument();
	}

	/**
	 * Устанавливает новый документ (например, шаблон выгрузки).
	 *
	 * @param inputStream - содержимое docx-файла
	 * @throws IOException - ошибки чтения документа
	 */
	public void setDocument(InputStream inputStream) throws IOException {
		xwpfDocument = new XWPFDocument(inputStream);
	}

	/**
	 * Writes the whole document into memory. Closing a ByteArrayOutputStream has no effect, so the
	 * returned stream stays usable.
	 */
	public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		xwpfDocument.write(os);
		os.close();
		return os;
	}

	/**
	 * Добавляет в конец документа таблицу заданного размера с границами.
	 *
	 * @param rowCount   - число строк
	 * @param colCount   - число колонок
	 * @param borderSize - толщина границ (в восьмых долях пункта)
	 * @return - созданная таблица
	 */
	public XWPFTable createTable(int rowCount, int colCount, int borderSize) {
		// The table is appended at the end of the document with rowCount rows of colCount cells.
		XWPFTable table = xwpfDocument.createTable(rowCount, colCount);
		setTableBorder(table, borderSize);
		return table;
	}

	/**
	 * Заполняет таблицу: заголовок в первой строке, далее строки данных. Missing rows and cells
	 * are added.
	 *
	 * @param table  - таблица
	 * @param header - заголовки колонок
	 * @param data   - строки данных
	 */
	public static void fillTable(XWPFTable table, List<String> header, List<List<String>> data) {
		// The header goes in row 0, centred and unfilled. Data row r goes to table row r + 1, so 3
		// data rows fill rows 1 to 3.
		fillTableHeader(table, header, null, ParagraphAlignment.CENTER);
		for (int r = 0; r < data.size(); r++) {
			XWPFTableRow row = getOrCreateRow(table, r + 1);
			List<String> rowData = data.get(r);
			// Each row is filled only as far as its own list, so rows may differ in length.
			// setCellText appends a run, so text already in a cell stays in front of the new text.
			for (int c = 0; c < rowData.size(); c++) {
				setCellText(getOrCreateCell(row, c), rowData.get(c), null);
			}
		}
	}

	/**
	 * Adds one row per record at the end of the table. Each value is formatted by the data type of
	 * its column: booleans as Да/Нет, dates, date-times and times by the default user patterns,
	 * doubles with the column's decimal places and thousands separator; other values as they are.
	 *
	 * @param table      - таблица
	 * @param records    - записи
	 * @param columns    - колонки: поле записи и его тип
	 * @param styleCells - ячейки, оформление которых (ячейки, абзаца и текста) переносится на
	 *                   ячейки соответствующих колонок; может быть null
	 */
	public static void fillTableDataWithDataTypeFormat(XWPFTable table, List<EntityDTO> records,
			List<TableColumnProperties> columns, List<XWPFTableCell> styleCells) {
		for (EntityDTO record : records) {
			// Always appends, so the records follow any rows already in the table, template rows
			// included.
			XWPFTableRow row = table.createRow();
			for (int c = 0; c < columns.size(); c++) {
				TableColumnProperties column = columns.get(c);
				// Style cells match columns by index. A null list, or a column past its end, gets
				// no style.
				XWPFTableCell styleCell = (styleCells == null || c >= styleCells.size()) ? null : styleCells.get(c);
				// The value comes from the record by the column's field name.
				setCellText(getOrCreateCell(row, c), formatValue(record.get(column.getFieldName()), column), styleCell);
			}
		}
	}

	/**
	 * Заполняет первую строку таблицы заголовками колонок.
	 *
	 * @see #fillTableHeader(XWPFTable, int, List, String, ParagraphAlignment)
	 */
	public static void fillTableHeader(XWPFTable table, List<String> header, String fillColor,
			ParagraphAlignment alignment) {
		fillTableHeader(table, 0, header, fillColor, alignment);
	}

	/**
	 * Заполняет строку таблицы заголовками колонок: текст жирный, с заданным выравниванием; the
	 * text already in a cell is replaced. A row past the end of the table is added at the end;
	 * cells are added as needed.
	 *
	 * @param table     - таблица
	 * @param rowIndex  - номер строки заголовка
	 * @param header    - заголовки колонок
	 * @param fillColor - цвет заливки ячеек в виде RRGGBB, null - без заливки
	 * @param alignment - выравнивание заголовков
	 */
	public static void fillTableHeader(XWPFTable table, int rowIndex, List<String> header, String fillColor,
			ParagraphAlignment alignment) {
		XWPFTableRow row = getOrCreateRow(table, rowIndex);
		for (int c = 0; c < header.size(); c++) {
			XWPFTableCell cell = getOrCreateCell(row, c);
			// Only the first paragraph is used; a cell with no paragraph throws
			// IndexOutOfBoundsException.
			XWPFParagraph paragraph = cell.getParagraphs().get(0);
			// Removed from the last index down, so each removal leaves the indexes still to remove
			// unchanged.
			for (int r = paragraph.getRuns().size() - 1; r >= 0; r--) {
				paragraph.removeRun(r);
			}
			paragraph.setAlignment(alignment);
			XWPFRun run = paragraph.createRun();
			run.setBold(true);
			run.setText(header.get(c));
			// A null fill leaves any colour the cell already has.
			if (fillColor != null) {
				cell.setColor(fillColor);
			}
		}
	}

	/**
	 * Объединяет ячейки строки таблицы с fromCol по toCol включительно.
	 */
	public static void mergeCellHorizontally(XWPFTable table, int rowIndex, int fromCol, int toCol) {
		mergeCellHorizontally(table.getRow(rowIndex), fromCol, toCol);
	}

	/**
	 * Объединяет ячейки строки с fromCol по toCol включительно.
	 */
	public static void mergeCellHorizontally(XWPFTableRow row, int fromCol, int toCol) {
		// fromCol gets RESTART and the later cells CONTINUE. For 1..3, cell 1 restarts and cells 2
		// and 3 continue. An existing hMerge is reused, so a cell never holds two. Text in the
		// continued cells stays. When fromCol > toCol nothing changes.
		for (int c = fromCol; c <= toCol; c++) {
			CTTcPr tcPr = getTcPr(row.getCell(c));
			CTHMerge hMerge = tcPr.isSetHMerge() ? tcPr.getHMerge() : tcPr.addNewHMerge();
			hMerge.setVal(c == fromCol ? STMerge.RESTART : STMerge.CONTINUE);
		}
	}

	/**
	 * Объединяет ячейки колонки col со строки fromRow по toRow включительно.
	 */
	public static void mergeCellVertically(XWPFTable table, int col, int fromRow, int toRow) {
		// Same marking down one column. For rows 2..4, row 2 restarts and rows 3 and 4 continue.
		// Every row in the range needs a cell at col.
		for (int r = fromRow; r <= toRow; r++) {
			CTTcPr tcPr = getTcPr(table.getRow(r).getCell(col));
			CTVMerge vMerge = tcPr.isSetVMerge() ? tcPr.getVMerge() : tcPr.addNewVMerge();
			vMerge.setVal(r == fromRow ? STMerge.RESTART : STMerge.CONTINUE);
		}
	}

	/**
	 * Задает ширину таблицы равной ширине страницы заданного формата.
	 */
	public static void setTableWidthByPageLayout(XWPFTable table, PageLayout pageLayout) {
		// DXA is twentieths of a point, so the width is given in that unit.
		table.setWidthType(TableWidthType.DXA);
		table.setWidth(pageLayout.getWidthDXA());
	}

	/**
	 * Задает одинарные внешние и внутренние границы таблицы.
	 *
	 * @param size - толщина границ (в восьмых долях пункта)
	 */
	public static void setTableBorder(XWPFTable table, int size) {
		// The size is in eighths of a point, so 8 gives a 1 pt line. Spacing is 0 and every border
		// is black.
		table.setTopBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
		table.setBottomBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
		table.setLeftBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
		table.setRightBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
		table.setInsideHBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
		table.setInsideVBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
	}

	/**
	 * A missing row is appended at the end, whatever rowIndex is. Asking for rows in increasing
	 * order keeps the appended row the one wanted.
	 */
	private static XWPFTableRow getOrCreateRow(XWPFTable table, int rowIndex) {
		XWPFTableRow row = table.getRow(rowIndex);
		return row != null ? row : table.createRow();
	}

	/**
	 * As with rows, a missing cell is appended at the end of the row, not at colIndex.
	 */
	private static XWPFTableCell getOrCreateCell(XWPFTableRow row, int colIndex) {
		XWPFTableCell cell = row.getCell(colIndex);
		return cell != null ? cell : row.createCell();
	}

	private static CTTcPr getTcPr(XWPFTableCell cell) {
		// The properties are created on demand, so a merge can be set on a cell that had none.
		return cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
	}

	/**
	 * Appends the text as a new run of the cell's first paragraph. With a style cell, its cell
	 * properties, the properties of its first paragraph and of that paragraph's first run are
	 * copied first.
	 */
	private static void setCellText(XWPFTableCell cell, String text, XWPFTableCell styleCell) {
		XWPFParagraph paragraph = cell.getParagraphs().get(0);
		// The run is made before the style is applied, and its properties are then replaced. The
		// text is set last, on the styled run.
		XWPFRun run = paragraph.createRun();
		if (styleCell != null) {
			if (styleCell.getCTTc().isSetTcPr()) {
				// Replaces the cell's whole property set, widths and borders included, rather than
				// merging it.
				cell.getCTTc().setTcPr(styleCell.getCTTc().getTcPr());
			}
			XWPFParagraph styleParagraph = styleCell.getParagraphs().get(0);
			if (styleParagraph.getCTP().isSetPPr()) {
				paragraph.getCTP().setPPr(styleParagraph.getCTP().getPPr());
			}
			// Only the first run's properties carry over. A style paragraph without runs gives
			// none.
			if (!styleParagraph.getRuns().isEmpty() && styleParagraph.getRuns().get(0).getCTR().isSetRPr()) {
				run.getCTR().setRPr(styleParagraph.getRuns().get(0).getCTR().getRPr());
			}
		}
		run.setText(text);
	}

	private static String formatValue(Object value, TableColumnProperties column) {
		if (value == null) {
			// A null value becomes an empty cell, not the text "null".
			return "";
		}
		if (column.getFieldType() == SystemDataType.DOUBLE) {
			// Doubles use the column's own decimals and thousands setting, not the user's
			// defaults.
			DataFormatSettings formatSettings = DataFormatSettings.getCustomFormatSettings(
					column.getSeparateThousands(), column.getDecimalPlaces());
			return DataFormatUtils.formatDouble(value, formatSettings.getDoubleFormat(),
					formatSettings.getSeparateThousands());
		}
		return DataFormatUtils.formatValue(value, column.getFieldType());
	}
}
