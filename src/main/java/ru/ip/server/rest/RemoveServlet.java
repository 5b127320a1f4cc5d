/*
 * Servlet at /remove that deletes an attachment on behalf of the user of the current session. It
 * first binds the session context from the request and answers 401 if that fails. It then reads
 * the attachment id from the "id" parameter, deletes the attachment through ExternalLogicEngine
 * and writes {"attachId":n} back. The context is cleared in the finally block once it has been
 * set.
 */
package ru.ip.server.rest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

@WebServlet("/remove")
@MultipartConfig
public class RemoveServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Log log = Log.getLogger(RemoveServlet.class.getCanonicalName());

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");

        try {
            // The context has to be set before ContextUtils.getCurrentUserId can resolve the user
            // below.
            SessionContextHolder.setContext(request);
        } catch (Exception exception) {
            log.error("Failed process ExportServlet.doGet: " + ExceptionUtils.getCauseMessage(exception));
            response.setStatus(Response.Status.UNAUTHORIZED.getStatusCode());
            return;
        }

        try {
            String id = request.getParameter("id");

            // The id is the part before the first "$>$>$" marker; for example, "42$>$>$doc.pdf"
            // gives 42. A value without the marker makes substring throw, which ends in 400.
            Integer attachmentId = Integer.parseInt(id.substring(0, id.indexOf("$>$>$")));

            ExternalLogicEngine eLogicEngine = new ExternalLogicEngine("Attachment", ContextUtils.getCurrentUserId());
            eLogicEngine.deleteAttachment(attachmentId);

            response.getWriter().append("{\"attachId\":").append(String.valueOf(attachmentId)).append("}");
        } catch (Exception e) {
            // Any failure, including a missing id, gives 400 with no body written.
            response.setStatus(Response.Status.BAD_REQUEST.getStatusCode());
            ExceptionUtils.getCauseMessage(e);
        } finally {
            // Reached only after the context was set, because the 401 path returns before this
            // try.
            SessionContextHolder.cleanup();
        }

    }
}
