package ru.ip.server.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Each export call adds tables to the output, and the result is then taken through writeToFile or
 * getByteArrayOutputStream.
 */
public interface DataExportEngineInterface {	
	
	//выгружает таблицу
	void exportTableData(Integer entityTypeId);	
	
	//позволяет выгрузить таблицу с фильтрацией и только указанными полями
	void exportTableData(Integer entityTypeId, String filter, List<String> fieldNames);
		
	//выгружает таблицы
	void exportTablesData(Integer[] tableIds);
		
	//выгружает таблицы	
	void exportTablesData(List<Integer> tableIds);
	
	//выгружает все данные
	void exportAllData();
	
	//записывает в выходной файл
	void writeToFile(String fileName) throws IOException;
	
	/**
	 * Gives the exported content as an in-memory byte stream, as an alternative to writing it to a
	 * file.
	 */
	ByteArrayOutputStream getByteArrayOutputStream() throws IOException;
	
}
