package ru.ip.server.integration.mdm;

/**
 * Header names for the ESB exchange; value formats are given on each constant.
 */
public class MDMAgatConstants {
    
    /**
     * Конструктор класса
     */
    private MDMAgatConstants() {
    }
    
    /**
     * Carries "Basic " plus base64 of "user:password".
     */
    static final String AUTHORIZATION = "Authorization";
    
    /** Идентификатор запроса. Формат заполнения:
     * urn:pts:sac:{ид_запроса}
     * где: {ид_запроса}  - идентификатор запроса. В качестве ида запроса используется сгенерированный GUID.*/
    static final String X_REQUEST_ID = "X-Request-Id";
    
    /** Транспортный идентификатор ответа. Формат заполнения:
     * urn:pts:sac:{ид_ответа}*/
    static final String X_RESPONSE_ID = "X-Response-Id";
    
    /** Идентификатор источника данных. */
    static final String X_DATA_SOURCE = "X-Data-Source";
    
    /** Номер порции данных, начиная с 1. */
    static final String X_SEQ_NUM = "X-Seq-Num";
    
    /** Признак конца данных для значения параметра XRequestId. Возможные значения: "true", "false". */
    static final String X_IS_LAST = "X-Is-Last";
    
    /**
     * Always sent as "application/xml" by the multipart sender.
     */
    static final String X_MESSAGE_TYPE = "X-Message-Type";
    
    
}
