package ru.ip.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ListElement;
import ru.ip.server.integration.v2.elements.ObjectElement;
import ru.ip.server.integration.v2.elements.ValueElement;
import ru.ip.server.integration.v2.reader.IntegrationReader;

/**
 * Класс для чтения excel
 * ! Нет проверок на корректность ввода
 *
 * ПРИМЕЧАНИЕ : чтение excel файла начинается с первой строки,
 *              рассматривается как имена полей необходимые для получения данных
 *              в дальнейшем.
 *              Пересечение ячеек с строками при вызове нужных методов получения данных
 *
 */
public class ExcelReader implements IntegrationReader {

    //*** СООБЩЕНИЯ ОБ ОШИБКАХ *******************************************************************
    private static final String CAN_NOT_CREATE_WORKBOOK_FROM_DATA_ERROR_MESSAGE =
            "Не удалось преобразовать файл сданными для загрузки в excel";

    private static final String MAIN_SHEET_NOT_FOUND_ERROR_MESSAGE =
            "Первый лист excel файла с данными для загрузки не создан";

    private static final String FIRST_ROW_IS_EMPTY_ERROR_MESSAGE =
            "Первый ряд excel файла с данными именами полей не заполнен";
    //********************************************************************************************

    private static final String ROOT_ARRAY_ELEMENT_NAME = "root_array";

    /** Индекс первого листа и первой строки (строки с именами полей) */
    private static final int FIRST_INDEX = 0;
    private static final int FIRST_ELEMENT_INDEX = 1;

    /** Класс полученный из потока данных для считывания */
    private final Workbook workbook;

    /** Имена полей из первой строки первого листа по номеру ячейки */
    private final Map<Integer,String> fields;

    /** Индекс текущего адреса считывания */
    private Integer cursorIndex;

    private int count;

    /**
     * Конструктор для класса по работе с excel (инициализация полей)
     * @param data - поток данных из которых необходимо преобразовать в класс
     */
    public ExcelReader(InputStream data){
        // The order matters: setFields reads the header from the workbook, so the workbook must be
        // built first.
        this.workbook = setWorkbook(data);
        this.fields = setFields();
        // Reading starts below the header row.
        this.cursorIndex = FIRST_ELEMENT_INDEX;
    }

    /**
     * Метод для проверки наличия следующей записи в excel сторинице
     * @return true - если есть ещё следующая запись, false - если строк для считывания больше нет
     */
    @Override
    public boolean hasNext(){
        // Row 0 holds the field names, so data rows start at 1; getLastRowNum is zero-based, so a
        // sheet with only the header row gives 0 here and hasNext is false.
        return workbook.getSheetAt(FIRST_INDEX).getLastRowNum() >= cursorIndex;
    }


    /**
     * Метод для получения следующей записи из excel страницы
     * @return {@link Element} действующая запись из excel страницы
     */
    @Override
    public Element getNext(){
        // The row is read before the cursor moves, so a failure while reading leaves the cursor on
        // the same row.
        var element = getRowDataToElement();
        cursorIndex++;
        return element;
    }

    @Override
    public List<Element> getArrayElements(int numOfElements) {
        var elements = new ArrayList<Element>();
        // Stops early when the sheet runs out, so the result can hold fewer than numOfElements
        // entries; zero or a negative count returns an empty list.
        for (int i = 0; i < numOfElements && hasNext(); i++) {
            elements.add(getRowDataToElement());
            cursorIndex++;
        }
        return elements;
    }

    @Override
    public ListElement getArrayElements() {
        // The last row index equals the number of data rows because row 0 is the header, so this
        // reads every remaining data row after the cursor.
        return new ListElement(ROOT_ARRAY_ELEMENT_NAME, null,
                getArrayElements(workbook.getSheetAt(FIRST_INDEX).getLastRowNum()));
    }

    /**
     * Метод создания класса WorkBook для работы над excel страницами
     * @param data - поток в котором лежит созданный excel файл с данными
     * @return созданный класс WorkBook
     * @throws ServerException - ошибка при невозможности создание класс WorkBook
     */
    private Workbook setWorkbook(InputStream data){

        try{
            // Only .xlsx (OOXML) input is accepted; a legacy .xls stream fails here.
            return new XSSFWorkbook(data);
        }
        catch (IOException e){
            throw new ServerException(CAN_NOT_CREATE_WORKBOOK_FROM_DATA_ERROR_MESSAGE, e);
        }
    }

    /**
     * Метод для получения данных одной записи из excel в Element
     *
     * @return <code>{@link Element} - Данные одной записи из excel
     */
    private Element getRowDataToElement() {
        // Rows never written to the sheet come back from POI as null and are read as rows with
        // every cell missing.
        var currentRow = getCurrentRow();
        var valueElements = new ArrayList<Element>();
        for (var field : fields.entrySet()) {
            var cell = Objects.isNull(currentRow) ? null : currentRow.getCell(field.getKey());
            // A missing cell still yields a field with a null value, so every element carries the
            // same set of names as the header row.
            if (Objects.isNull(cell))
                valueElements.add(new ValueElement(field.getValue(), null, null));
            else
                valueElements.add(
                        new ValueElement(field.getValue(), null, ExcelUtils.getCellValue(cell)));
        }
        // count is incremented before use, so the first element gets number 1; it goes up with
        // each row read and is never reset.
        return new ObjectElement("", valueElements, null, ++count);
    }

    /**
     * Метод для получения текущей строки excel
     *
     * @return строка из excel
     */
    private Row getCurrentRow() {
        // cursorIndex is unboxed to an int row index on the first sheet.
        return workbook.getSheetAt(FIRST_INDEX).getRow(cursorIndex);
    }


    /**
     * Метод для получения {@link String значения из ячейки excel}
     * @param cell ячейка excel с данными
     * @return значение полученное из ячейки
     */
    private String getStringValueFromCell(Cell cell) {
        switch (cell.getCellType()) {
            case STRING:
                return cell.getRichStringCellValue().getString();

            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return CastUtils.getStringValue(cell.getDateCellValue());
                }
                return CastUtils.getStringValue(cell.getNumericCellValue());

            case BOOLEAN:
                return CastUtils.getStringValue(cell.getBooleanCellValue());

            // The formula text is returned here, not its computed result.
            case FORMULA:
                return CastUtils.getStringValue(cell.getCellFormula());

            default:
                return "";
        }
    }

    /**
     * Метод для получения коллекции полей необходимой для сборки данных из excel файла
     * ! данный метод обрабатывает только первый лист excel файла
     * @return Map<Integer, String> -  Map, в котором по номеру ячейки находится значение поля
     */
    private Map<Integer, String> setFields() {

        // In POI, getSheetAt on a workbook with no sheets throws IllegalArgumentException rather
        // than returning null.
        if (Objects.isNull(workbook.getSheetAt(FIRST_INDEX))) {
            throw new ValidationException(MAIN_SHEET_NOT_FOUND_ERROR_MESSAGE);
        }

        if (Objects.isNull(workbook.getSheetAt(FIRST_INDEX).getRow(FIRST_INDEX))) {
            throw new ValidationException(FIRST_ROW_IS_EMPTY_ERROR_MESSAGE);
        }

        var firstRow = workbook.getSheetAt(FIRST_INDEX).getRow(FIRST_INDEX);

        // Only non-empty header cells are visited by the row iterator, so the key gaps follow the
        // sheet's columns; duplicate column indexes cannot occur, so toMap will not throw here.
        return StreamSupport.stream(firstRow.spliterator(), false)
                .collect(Collectors.toMap(Cell::getColumnIndex,
                        c -> CommonUtils.toSystemCase(
                                CommonUtils.toSystemCase(getStringValueFromCell(c)))));

    }
}
