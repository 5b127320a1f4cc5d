/*
 * Declares the record lifecycle hooks. Display, initialization, create, update and delete each
 * take one record, while event and button handling also receive the previous state as oldRecord.
 */
package ru.ip.server.logic;

import ru.ip.server.entity.EntityDTO;

public interface InternalLogicEngineInterface {
    public void processDisplay(EntityDTO entityDTO);
    public void processInitialization(EntityDTO entityDTO);
    public void processCreate(EntityDTO entityDTO);
    public void processUpdate(EntityDTO entityDTO);
    public void processDelete(EntityDTO entityDTO);
    public void processEvent(Integer eventId, EntityDTO entityDTO, EntityDTO oldRecord);
    public void processButton(Integer buttonId, EntityDTO entityDTO, EntityDTO oldRecord);
}
