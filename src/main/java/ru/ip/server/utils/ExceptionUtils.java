/*
 * Helpers for reporting exceptions: logging the innermost cause message with session info,
 * printing stack frames with server-container and reflection frames removed, walking cause chains,
 * mapping an exception to an HTTP status and wrapping it in a client message whose class depends
 * on the exception type. printStackTrace combines the logging and filtered-printing helpers.
 * getClassName pulls a class name out of source text.
 */
package ru.ip.server.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import ru.ip.server.exception.MandatoryFieldsException;
import ru.ip.server.exception.UpdatedBeforeReadException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.ErrorMessage;
import ru.ip.server.logic.message.MandatoryFieldsErrorMessage;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.UpdatedBeforeReadErrorMessage;

public class ExceptionUtils {
    
    private static final Log log = Log.getLogger(ExceptionUtils.class);
    
    private ExceptionUtils() {
    }
    
    /**
     * Takes the text between "public static class", or else "public class", and the next '{', with
     * spaces removed. For example, "public class Foo extends Bar {" gives "FooextendsBar". Null
     * input, or no '{' after the marker, gives null.
     */
    public static String getClassName(String inpStr) {
        if(inpStr == null) {
            return null;
        }
        int pscIndex = inpStr.indexOf("public static class");
        int cIdx;
        if( pscIndex == -1) {
            cIdx = inpStr.indexOf("public class") + "public class".length();
        }
        else {
            cIdx = pscIndex + "public static class".length();
        }
        int bIdx = inpStr.indexOf('{', cIdx);
        if(cIdx >= 0 && bIdx > 0) {
            return inpStr.substring(cIdx, bIdx).replace(" ", "");
        }
        else                            
            return null;
    }   
    
    public static void printStackTrace(Throwable t) {
        ContextUtils.logSessionInfo();
        log.error(getCauseMessage(t));
        printFilteredStackTrace(t);
    }
    
    public static void printFilteredStackTrace(Throwable t) {
        if(t == null)
            return;
        
        // Only the frames of t itself are printed, not those of its causes, and they go to
        // System.err rather than to the log.
        List<String> traceLines = Arrays.stream(t.getStackTrace())
                .filter(e->!skipTraceClass(e.getClassName()))
                .map(e->"\tat "+e)
                .collect(Collectors.toList());
        System.err.println(CommonUtils.join(traceLines, "\n"));
    }
    
    private static boolean skipTraceClass(String className) {
        String trimmedName = className.trim();
        // Frames are dropped when the trimmed class name starts with one of these prefixes.
        List<String> skipPackages = Arrays.asList(
                "org.jboss.",
                "io.undertow.",
                "org.wildfly.",
                "java.lang.reflect.",
                "sun.reflect.",
                "bsh.");
        for(String skipPackage: skipPackages) {
            if(trimmedName.startsWith(skipPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recurses to the innermost cause and returns its message, with e.toString() passed to nullSub
     * as the substitute. A null argument gives the fixed text "Неизвестная ошибка".
     */
    public static String getCauseMessage(Throwable e) {
        if(e != null) {
            if(e.getCause() != null) {
                return getCauseMessage(e.getCause());
            } else {
                return CommonUtils.nullSub(e.getMessage(), e.toString());
            }
        } else {
            return "Неизвестная ошибка";
        }
    }
    
    /**
     * Expects a non-null argument; the exception itself is returned when it has no cause.
     */
    public static Throwable getRootCause(Throwable e) {
        if(e.getCause() == null) {
            return e;
        } else {
            return getRootCause(e.getCause());
        }
    }
    
    public static String getStackTrace(Throwable t) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
    }
    
    public static Response.Status getHttpStatusByExceptionClass(Exception e) {
        // Subclasses of IllegalArgumentException also map to 400; every other exception gives 500.
        if(e instanceof IllegalArgumentException) {
            return Response.Status.BAD_REQUEST;
        } else {
            return Response.Status.INTERNAL_SERVER_ERROR;
        }
    }
    
    public static Message getErrorMessage(Throwable e) {
        // Checked in this order, so a subclass of either special exception also gets its dedicated
        // message class; anything else becomes a plain ErrorMessage.
        if (e instanceof MandatoryFieldsException)
            return new MandatoryFieldsErrorMessage((MandatoryFieldsException) e);
        else if (e instanceof UpdatedBeforeReadException)
            return new UpdatedBeforeReadErrorMessage((UpdatedBeforeReadException) e);
        else
            return new ErrorMessage(e);
    }
}
