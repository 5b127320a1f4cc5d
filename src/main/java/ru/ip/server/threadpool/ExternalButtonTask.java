/*
 * Executes a button's logic locally on behalf of another application instance and records the
 * outcome on an execution-log entity that names the source node. validate is empty, so the base
 * run() goes straight to context setup and runTask.
 */
package ru.ip.server.threadpool;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ViewRestController;
import ru.ip.server.rest.v2.request.SingleRecordRequest;

public class ExternalButtonTask extends RunnableTask{
    private static final Log log = Log.getLogger(ExternalButtonTask.class.getName());

    private final ViewRestController viewRestController;
    private final String displayIdOrName;
    private final int buttonId;
    private final SingleRecordRequest singleRecordRequest;
    private final EntityDTO externalExecLog;

    public ExternalButtonTask(
            ViewRestController viewRestController,
            String displayIdOrName,
            int buttonId,
            SingleRecordRequest singleRecordRequest,
            EntityDTO externalExecLog
    ){
        this.viewRestController = viewRestController;
        this.displayIdOrName = displayIdOrName;
        this.buttonId = buttonId;
        this.singleRecordRequest = singleRecordRequest;
        this.externalExecLog = externalExecLog;
    }

    @Override
    void runTask() {
        log.INFO(externalExecLog.getShortName() + " Запущена логика кнопки '" + buttonId + "' из другого экземпляра приложения " + externalExecLog.getAsString("sourceNode"));
        viewRestController.processButtonLocal(displayIdOrName, buttonId, singleRecordRequest);
        // The status is written only if processButtonLocal returns normally. On an exception, the
        // base run() logs the error and the log entity keeps its previous status.
        externalExecLog.set("status", "SUCCESS");
        externalExecLog.doUpdate();
        log.INFO(externalExecLog.getShortName() + " Успешно выполнена логика кнопки '" + buttonId + "' из другого экземпляра приложения " + externalExecLog.getAsString("sourceNode"));
    }

    @Override
    void validate() {

    }
}
