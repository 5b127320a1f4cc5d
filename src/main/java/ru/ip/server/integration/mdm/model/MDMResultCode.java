/*
 * Fixed set of result codes for loading a batch of records or a single record, each pairing a
 * numeric code with a Russian description and a success flag. Codes fall into groups of tens: 0 to
 * 6 cover the whole batch or the request, 10 to 19 a single record or a business-process template,
 * and 31 to 33 lookups of catalogues and records. Only CODE_00, CODE_01 and CODE_10 carry a true
 * flag, so a partial load still counts as success.
 */
package ru.ip.server.integration.mdm.model;

/**
 * 
 * Возможные коды ошибок при загрузке пакета записей
 * 
 * resultCode и его Description
 *  
 */


public enum MDMResultCode {
	
	/**
	 * CODE_00 and CODE_01 hold a %s placeholder for a record count. getDescription returns the
	 * template unfilled, so whoever builds the message must substitute the count.
	 */
	CODE_00(0, "Загрузка пакета записей/создание БП осуществилось полностью. Создано/изменено записей: %s", true),
	CODE_01(1, "Загрузка пакета записей/создание БП осуществилось частично, количество ошибочных записей: %s", true),
	CODE_02(2, "Загрузка пакета записей не осуществилась.", false),
	CODE_03(3, "Неизвестный тип возвращаемого содержимого", false),
	CODE_04(4, "Ошибка чтения тела запроса", false),
	CODE_05(5, "Ошибка обработки запроса", false),
	CODE_06(6, "Ошибка сохранения ответа", false),
	CODE_10(10, "Загрузка записи осуществилась успешно", true),
	CODE_11(11, "Загрузка записи не осуществилась. Не найден внешний справочник.", false),
	CODE_12(12, "Загрузка записи не осуществилась. Найдено больше одного переходного ключа.", false),
	CODE_13(13, "Ошибка при попытке записи массива НСИ", false),
	CODE_14(14, "Создание заявки не осуществилось. Не задан шаблон БП или не заполнены обязательные реквизиты", false),
	CODE_15(15, "Загрузка записи не осуществилась. Указан неправильный реквизит", false),
	CODE_16(16, "Загрузка записи не осуществилась. Указан неправильный классификатор", false),
	CODE_17(17, "Загрузка записи не осуществилась. Указано неправильное дополнительное свойство", false),
	CODE_18(18, "Не удалось создать шаблон бизнес-процесса. В справочнике шаблонов не найден шаблон по заданному коду", false),
	CODE_19(19, "Не удалось создать шаблон бизнес-процесса", false),
	CODE_31(31, "Не найден справочник MDM с заданным именем.", false),
	CODE_32(32, "Запись справочника с заданным GID не найдена.", false),
	CODE_33(33, "Внешний справочник с заданным кодом не найден", false);
	
	Integer resultCode;
	String description;
	Boolean result;
	
	private MDMResultCode(Integer resultCode, String description, Boolean result) {
		this.resultCode = resultCode;
		this.description = description;
		this.result = result;
	}
	
	public Integer getResultCode() {
		return resultCode;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Boolean getResult() {
		return result;
	}
}
