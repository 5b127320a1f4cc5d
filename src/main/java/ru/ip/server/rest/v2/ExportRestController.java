/*
 * Exports a display, found by id or name, using the filter and search fields from the request. If
 * the display has Excel data-holder code, that code runs in JavaInterpreter with the filters and
 * display data bound as variables, and must return an ExcelDataHolder. That holder is then passed
 * to ExportUtils with the display's default template. Displays without such code go through
 * ExportUtils' document-template export instead. Failures are logged and converted by
 * toErrorResponse.
 */
package ru.ip.server.rest.v2;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.office.DisplayExcelExportEngine;
import ru.ip.server.office.loop.ExcelDataHolder;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExportUtils;

@Path("/v2/export")
public class ExportRestController implements ApiV2RestController {
    private static final Log log = Log.getLogger(ExportRestController.class);

    @POST
    @GZIP
    @NoCache
    @Path("/view/{displaySettingsIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportDisplay(
            @PathParam("displaySettingsIdOrName") String displayIdOrName,
            DisplayDataRequest request) {
        try {
            DisplayDescription dDescription =
                    CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            // The request's search fields are passed on as the query fields.
            return exportDisplay(dDescription, request.getFilter(), request.getSearchFields());
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag, which catching InterruptedException clears, so
            // code further up the thread can still see the interruption.
            Thread.currentThread().interrupt();
            log.error("Failed to export display", e);
            return toErrorResponse(e);
        } catch (Exception e) {
            log.error("Failed to export display", e);
            return toErrorResponse(e);
        }
    }

    private Response exportDisplay(DisplayDescription dDescription, Map<String, Object> filterFields,
            Map<String, Object> queryFields) throws IOException, InterruptedException {
        BaseServerResponse baseServerResponse = new BaseServerResponse();
        if (dDescription.getExcelDataHolderCode().isPresent()) {
            String defaultTemplateName = DisplayExcelExportEngine.getDefaultTemplateName(dDescription.getViewName());
            // Uses the display name unless it is empty, else the view name; for example, view
            // "orders" with an empty display name gives "orders.xlsx".
            String outputFileName = Boolean.TRUE.equals(CommonUtils.isEmpty(dDescription.getDisplayName()))
                    ? dDescription.getViewName() : dDescription.getDisplayName();
            outputFileName = outputFileName + ".xlsx";

            ServerDTO serverDTO = new ServerDTO();
            // These bindings are the variables the data-holder code can read: the filter fields,
            // the query fields and the display's data.
            serverDTO.set(CodeExecutorConstants.EXCEL_EXPORT_VAR.FILTER_FIELDS.getVarName(), filterFields);
            serverDTO.set(CodeExecutorConstants.EXCEL_EXPORT_VAR.QUERY_FIELDS.getVarName(), queryFields);
            serverDTO.set(CodeExecutorConstants.EXCEL_EXPORT_VAR.TABLE_DATA.getVarName(),
                    DisplayExcelExportEngine.getDisplayData(dDescription, filterFields, queryFields));

            // The code's result is read from the DATA variable; a null result and a result that is
            // not an ExcelDataHolder both leave the Optional empty.
            Optional<ExcelDataHolder> optionalExcelDataHolder = Optional.ofNullable(
                    JavaInterpreter.evalBase(dDescription.getExcelDataHolderCode().get(), serverDTO,
                            CodeExecutorConstants.EXCEL_EXPORT_VAR.DATA.getVarName()))
                    .filter(ExcelDataHolder.class::isInstance)
                    .map(ExcelDataHolder.class::cast);

            if (!optionalExcelDataHolder.isPresent()) {
                // Either empty case is rejected with a ValidationException, which the caller turns
                // into an error response.
                throw new ValidationException("Код поля 'Данные для экспорта в excel' должен возвращать объект ExcelDataHolder");
            }

            ExportUtils.downloadExcelFileByTemplate(defaultTemplateName, outputFileName,
                    optionalExcelDataHolder.get());
        } else {
            ExportUtils.exportRecordListByDocTemplate(dDescription, filterFields, queryFields);
        }

        // baseServerResponse is returned exactly as it was created, since nothing is set on it in
        // this method.
        return toSuccessResponse(baseServerResponse);
    }
}
