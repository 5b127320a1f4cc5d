/*
 * Wraps one entity record in a single-record response for the mobile API, converting it to its
 * client form through Server2ClientConverter with the third argument set to true.
 */
package ru.ip.server.rest.m.v1.response;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.Server2ClientConverter;

public class MobileResponseFactory {

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * method.
     */
    private MobileResponseFactory() {
    }

    public static SingleRecordResponse createSingleResponse(EntityDTO entityDTO, EntityDescription entityDescription) {
        SingleRecordResponse singleRecordResponse = new SingleRecordResponse();
        singleRecordResponse.setContents(Server2ClientConverter.toClientDTO(entityDTO, entityDescription, true));
        return singleRecordResponse;
    }
}
