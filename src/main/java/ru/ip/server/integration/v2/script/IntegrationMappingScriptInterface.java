package ru.ip.server.integration.v2.script;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.reader.IntegrationReader;

/**
 * Интерфейс описания интеграционной настройки
 */
public interface IntegrationMappingScriptInterface {
    /**
     * Получает следующий элемент {@link Element}
     *
     * @param reader {@link IntegrationReader}
     * @return очередной Элемент {@link Element}
     */
    Element readNext(IntegrationReader reader);

    /**
     * Преобразует сущность в {@link EntityDTO}
     *
     * @param element      {@link Element}
     * @param parentRecord предыдущий требуемый шаг (значение, полученное при запросе в вышестоящем скрипте,
     *                     доступное для использования в текущем)
     * @return DTO {@link EntityDTO}
     */
    EntityDTO mapElement(Element element, EntityDTO parentRecord);

    /**
     * Преобразует сущность в {@link EntityDTO} с получением старой версии, если существует
     *
     * @param element      {@link Element}
     * @param parentRecord предыдущий требуемый шаг (значение, полученное при запросе в вышестоящем скрипте,
     *                     доступное для использования в текущем)
     * @return DTO {@link EntityDTO} и его старая версия, если она существует
     */
    Pair<EntityDTO, Optional<EntityDTO>> mapElementWithOldRecord(Element element, EntityDTO parentRecord);

    /**
     * Получает следующий список элементов {@link Element}
     *
     * @param reader {@link IntegrationReader}
     * @return список Элементов {@link Element}
     */
    List<Element> readData(IntegrationReader reader);

    /**
     * Преобразует список элементов в список {@link EntityDTO}
     *
     * @param elements     список элементов {@link Element}
     * @param parentRecord предыдущий требуемый шаг (значение, полученное при запросе в вышестоящем скрипте,
     *                     доступное для использования в текущем)
     * @return DTO {@link EntityDTO}
     */
    List<EntityDTO> mapData(List<Element> elements, EntityDTO parentRecord);

    /**
     * Преобразует список элементов в список {@link EntityDTO} с получением старой версии, если существует
     *
     * @param elements     список элементов {@link Element}
     * @param parentRecord предыдущий требуемый шаг (значение, полученное при запросе в вышестоящем скрипте,
     *                     доступное для использования в текущем)
     * @return DTO {@link EntityDTO} и его старая версия, если она существует
     */
    List<Pair<EntityDTO, Optional<EntityDTO>>> mapDataWithOldRecord(List<Element> elements, EntityDTO parentRecord);

    /**
     * Получает входящий поток данных в зависимости от способа получения
     *
     * @param contextVariables зависимые переменные (для поддержки множественных запросов)
     * @return входящий поток данных
     */
    InputStream getData(Map<String, Object> contextVariables);

    /**
     * Получает входящий поток данных в зависимости от способа получения
     *
     * @param parentRecord     предыдущий требуемый шаг
     * @param contextVariables зависимые переменные (для поддержки множественных запросов)
     * @return входящий поток данных
     */
    InputStream getData(EntityDTO parentRecord, Map<String, Object> contextVariables);

    /**
     * Возвращает объект reader.
     * Инициализация начального элемента
     *
     * @param inputStream входящий поток данных
     * @return {@link IntegrationReader}
     */
    IntegrationReader getReader(InputStream inputStream);

    /**
     * Преобразовать список в строку
     *
     * @param logs список логов
     * @return строка лог
     */
    static String buildLog(List<String> logs) {
        // Entries are joined with a newline separator and no trailing newline. An empty list gives
        // an empty string.
        return String.join("\n", logs);
    }

    /**
     * Добавить сообщение в лог
     *
     * @param message сообщение
     * @param logType тип сообщения
     * @param logs    список логов
     */
    static void addLog(String message, IntegrationLogTypes logType, List<String> logs) {
        // The timestamp comes from Date.toString at the moment of the call, in the server's
        // default time zone. The list is mutated in place, so it must be modifiable.
        logs.add("[" + logType.getName() + "] " + new Date() + " : " + message);
    }

    /**
     * Получить условие поддержки множественных запросов
     *
     * @param parentRecord     предыдущий требуемый шаг
     * @param contextVariables зависимые переменные (для поддержки множественных запросов)
     * @return условие поддержки множественных запросов
     */
    Boolean isMultipleRequestsCondition(EntityDTO parentRecord, Map<String, Object> contextVariables);
}
