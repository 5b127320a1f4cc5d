/*
 * Servlet at /upload that stores the multipart part named "file" as an attachment for the session
 * user. It can also link the attachment to a field of one entity record named by three MULT-*
 * headers. The headers are read first, then the session context is bound from the request, with
 * 401 if that fails. The servlet then creates the attachment, adds the link when all three headers
 * are present, and writes an AttachDTO as JSON. Failures during creation or linking give 415 with
 * the cause message, and the session context is cleared in finally.
 */
package ru.ip.server.rest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.rest.v2.response.dto.AttachDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;

@WebServlet("/upload")
@MultipartConfig
public class UploadServlet extends HttpServlet {
    /**
     * The entity type header may hold either a type id or a table name; it is kept as an Object
     * and resolved by the cache lookup.
     */
    private static final String HEADER_MULT_ENTITYTYPE_ID = "MULT-ENTITYTYPE-ID";
    private static final String HEADER_MULT_ENTITY_ID = "MULT-ENTITY-ID";
    private static final String HEADER_MULT_FIELD_NAME = "MULT-FIELD-NAME";
    private static final long serialVersionUID = 1L;
    private static final Log log = Log.getLogger(UploadServlet.class.getCanonicalName());

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        Object entityTypeIdOrTableName = request.getHeader(HEADER_MULT_ENTITYTYPE_ID);
        Integer entityId = CastUtils.getIntegerValue(request.getHeader(HEADER_MULT_ENTITY_ID));
        String fieldName = request.getHeader(HEADER_MULT_FIELD_NAME);

        try {
            SessionContextHolder.setContext(request);
        } catch (Exception exception) {
            log.error("Failed process ExportServlet.doGet: " + ExceptionUtils.getCauseMessage(exception));
            response.setStatus(Response.Status.UNAUTHORIZED.getStatusCode());
            return;
        }

        // A request without a part named "file" throws IllegalArgumentException instead of
        // returning 415.
        Part filePart = request.getPart("file");
        if (filePart == null) {
            throw new IllegalArgumentException("Part with name 'file' is null");
        }

        // The user id comes from the session context bound above.
        Integer userId = SessionContextHolder.getUserId();
        String fileName = getFileName(filePart);
        try (InputStream fileContent = filePart.getInputStream()) {
            ExternalLogicEngine eLogicEngine = new ExternalLogicEngine(EntityNameConstants.ATTACHMENT, userId);
            // The whole file is read into memory as a byte array before the attachment is created.
            Integer attachId = eLogicEngine.createAttachment(fileName, IOUtils.toByteArray(fileContent));

            // The link needs all three headers; otherwise the attachment is created but left
            // unlinked. An unknown field name throws after the attachment already exists, and that
            // ends in 415.
            if (entityTypeIdOrTableName != null && entityId != null && fieldName != null) {
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(entityTypeIdOrTableName);
                EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
                EntityAttachment.addAttachment(entityDescription.getEntityTypeId(), entityId, entityField.getEntityFieldId(), attachId);
            } else {
                log.warn("One of MULT-* HEADER fields is null, skip creating entityattachment record");
            }

            // The response reports the current user and the current time as uploader and upload
            // time.
            AttachDTO attachDTO = new AttachDTO(attachId, fileName, ContextUtils.getCurrentUser(), CommonUtils.getCurrentTimestamp());
            response.getWriter().append(JSONUtils.toJsonString(attachDTO));
        } catch (Exception e) {
            log.error("Failed to upload file", e);
            // Every failure in this block is reported as 415 with the cause message.
            response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Can't create attachment: " + ExceptionUtils.getCauseMessage(e));
        } finally {
            SessionContextHolder.cleanup();
        }
    }

    private String getFileName(final Part part) {
        if (part == null) {
            throw new IllegalArgumentException("Part with name 'file' is null");
        }
        // Servlet containers decode header bytes as ISO-8859-1, so re-encoding them that way and
        // decoding as UTF-8 restores non-ASCII file names sent as raw UTF-8.
        String partHeader = new String(part.getHeader("content-disposition").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        // For example, form-data; name="file"; filename="report.pdf" yields report.pdf. If no
        // segment starts with "filename", null is returned.
        for (String content : partHeader.split(";")) {
            if (content.trim().startsWith("filename")) {
                return content.substring(content.indexOf('=') + 1).trim().replace("\"", "");
            }
        }
        return null;
    }

}
