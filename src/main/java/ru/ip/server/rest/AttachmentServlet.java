/*
 * Streams a stored attachment file to the client as a download for GET /attachment/{id}/…
 * requests. doGet first binds the caller's session to the current thread; if that fails it answers
 * 401. It then resolves the attachment through ExternalLogicEngine for the current user, answering
 * 404 if that fails. Finally it copies the file bytes to the response. Once the session has been
 * bound, SessionContextHolder.cleanup runs on every exit path.
 */
package ru.ip.server.rest;

import com.google.common.io.ByteStreams;

import java.io.FileInputStream;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.Attachment;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.ExternalLogicEngineInterface;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * The request path after /attachment becomes getPathInfo(), for example "/42/report.pdf".
 */
@WebServlet("/attachment/*")
@MultipartConfig
public class AttachmentServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = Log.getLogger(AttachmentServlet.class.getCanonicalName());

	@Override
	protected void doGet (HttpServletRequest request, HttpServletResponse response) {

		// The content type is set before any other step, so error responses carry it too.
		response.setContentType("application/octet-stream");

		try {
			// If binding fails, the method returns with 401 before anything else runs, and no
			// cleanup call is made.
			SessionContextHolder.setContext(request);
		}
		catch (Exception exception) {
			log.error("Failed process ExportServlet.doGet: " + ExceptionUtils.getCauseMessage(exception));
			response.setStatus(Response.Status.UNAUTHORIZED.getStatusCode());
			return;
		}

		Attachment attach;
		try {
			// The result of getEntity is not used; any exception raised while building the engine,
			// parsing the id or loading the entity falls into the 404 branch below.
			ExternalLogicEngineInterface externalEngine = new ExternalLogicEngine(EntityNameConstants.ATTACHMENT, ContextUtils.getCurrentUserId());
			// "/42/report.pdf".split("/", 3) gives ["", "42", "report.pdf"], so index 1 is the id.
			// A path like "/abc" throws NumberFormatException, and a null path info throws
			// NullPointerException; both lead to 404.
			Integer attachmentId = Integer.parseInt(request.getPathInfo().split("/", 3)[1]);
			externalEngine.getEntity(attachmentId);
			attach = new Attachment(attachmentId);
		}
		catch (Exception e) {
			log.error("Failed get attachment by path '" + request.getPathInfo() + "': " + ExceptionUtils.getCauseMessage(e), e);
			response.setStatus(Response.Status.NOT_FOUND.getStatusCode());
			SessionContextHolder.cleanup();
			return;
		}

		// Try-with-resources closes both the file stream and the servlet output stream. The header
		// is set after the stream is obtained but before any bytes are copied.
		try (FileInputStream fileIn = new FileInputStream(attach.getFile()); ServletOutputStream out = response.getOutputStream()) {
			// URL-encoding with UTF-8 turns "my file.pdf" into "my+file.pdf" in the filename.
			response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(attach.getDisplayName(), "utf-8"));
			ByteStreams.copy(fileIn, out);
		}
		catch (Exception e) {
			// A missing file or an I/O error while copying also ends in 404.
			ExceptionUtils.printStackTrace(e);
			response.setStatus(Response.Status.NOT_FOUND.getStatusCode());
		}
		finally {
			SessionContextHolder.cleanup();
		}
	}
	
}
