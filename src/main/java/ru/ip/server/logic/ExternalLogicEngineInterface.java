package ru.ip.server.logic;

import java.io.InputStream;
import java.util.List;

import ru.ip.server.entity.EntityDTO;

/**
 * Предоставляет публичные методы для работы с сущностями.
 *
 */

public interface ExternalLogicEngineInterface {
    /**
     * Возвращает запись по ключу.
     * @param entityId id записи
     * @return запись
     */
    public EntityDTO getEntity(Integer entityId);

    /**
     * Возвращает кол-во записей для сущности, доступных для пользователя.
     * @return кол-во записей.
     */
    public Integer getCount();
    /**
     * Возвращает кол-во записей для сущности, доступных для пользователя и удовлетворяющих запросу
     * @return кол-во записей.
     */
    public Integer getCount(String whereQuery);


    /**
     * Implementations check create rights before building the entity. The result is not saved.
     */
    public EntityDTO initializeEntity(EntityInitializationType initializationType, EntityDTO sourceEntityDTO);
    public EntityDTO createEntity(EntityDTO entity);
    public EntityDTO createEntityByEntity(EntityDTO sourceEntity, Integer destinationEntityTypeId);
    public EntityDTO updateEntity(EntityDTO entity);
    public EntityDTO cloneEntity(EntityDTO entity);
    public void deleteEntity(EntityDTO entity);

    /**
     * Процесс создания документа с использованием бинарных данных
     * @param fileName Имя файла-вложения
     * @param data Данные
     * @return Ид документа
     */
    public Integer createAttachment(String fileName, byte[] data);
    /**
     * Reads the stream fully and delegates to the byte-array form.
     */
    public Integer createAttachment(String fileName, InputStream attachmentStream);
    public void deleteAttachment(Integer attachmentId);

    /**
     * Returns the processed DTO. For the clone button, a new unsaved copy is returned instead.
     */
    public EntityDTO processButton(Integer buttonId, EntityDTO entityDTO);
    //TODO не подходит для полей!!!!
    public void processButton(Integer buttonId, List<EntityDTO> entityDTO);
}
