package ru.ip.server.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

/**
 * HTTP-запуск обновления платформы: применяет загрузки данных новых версий из папки обновления (UpdateService).
 * Like the other node operations it sits under /cluster: it runs in the system workspace, whose loads the versions
 * hold, and needs no session, as the deployment that lays out the new version calls it. The answer is the update
 * log; a failure is also written to the error log next to it.
 */
@Path("/cluster/update")
public class UpdateController {

    private static final Log log = Log.getLogger(UpdateController.class.getName());

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response update() {
        log.info("Запуск обновления платформы из " + UpdateService.UPDATE_PATH);
        try {
            UpdateService.update();
            log.info("Обновление платформы завершено");
            // The answer is the whole update log as text, or empty when no log file exists.
            return Response.ok().entity(readUpdateLog()).build();
        } catch (Exception e) {
            log.error("Обновление платформы не выполнено", e);
            // The full stack trace is kept in UPDATE_FAILED_PATH beside the update log; the client
            // only gets the cause message.
            writeUpdateError(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }

    private static String readUpdateLog() throws IOException {
        java.nio.file.Path updateLog = Paths.get(UpdateService.UPDATE_LOG_PATH);
        return Files.exists(updateLog) ? new String(Files.readAllBytes(updateLog), StandardCharsets.UTF_8) : "";
    }

    private static void writeUpdateError(Exception e) {
        try {
            Files.write(Paths.get(UpdateService.UPDATE_FAILED_PATH), ExceptionUtils.getStackTrace(e).getBytes(StandardCharsets.UTF_8));
        } catch (Exception writeException) {
            log.error("Не удалось записать " + UpdateService.UPDATE_FAILED_PATH, writeException);
        }
    }
}
