package ru.ip.server.integration.mdm.model;

import java.util.List;

/**
 * Обертка MDMMessage для сообщений, прилетающих из MDM
 *
 */
public class MDMMessage {
    /**
     * Both fields stay null after the no-argument constructor.
     */
    private String messageId;

    private List<MDMItem> items;
    
    /**
     * Пустой конструктор
     */
    public MDMMessage() {
        
    }

    /**
     * Основной конструктор
     * 
     * @param messageId - идентификатор сообщения, прилетевшего из MDM
     * @param items - список полученных объектов на обработку
     */
    public MDMMessage(String messageId, List<MDMItem> items) {
        this.messageId = messageId;
        // The list is stored as passed.
        this.items = items;
    }

    public String getMessageId() {
        return messageId;
    }
    
    public List<MDMItem> getItems() {
        return items;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setItems(List<MDMItem> items) {
        this.items = items;
    }

}
