/*
 * Converts a BeanShell EvalError into a ServerException with a readable message.
 * normalizeEvalErrorException combines the root cause's class and message, the failing expression
 * text and the script line at the reported line number. The line number comes from the EvalError
 * or, when that call throws, is parsed from the error message. Validation and access exceptions,
 * and a cause whose class is plain Exception, are thrown instead of returned.
 */
package ru.ip.server.javainterpreter;

import bsh.EvalError;
import bsh.ParseException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class JavaInterpreterExceptionUtils {
    private static final Log log = Log.getLogger(JavaInterpreterExceptionUtils.class);

    private JavaInterpreterExceptionUtils() {}

    /**
     * Выделение из EvalError ошибку нормального текста, с указанием строки текста,
     * в которой произошла ошибка
     * @param evalError  ошибка
     * @param toEvaluate текст, в котором произошла ошибка
     * @return исключение
     */
    static ServerException normalizeEvalErrorException(EvalError evalError, String toEvaluate) {
        // Parse errors keep BeanShell's own message, with no cause or line lookup.
        if (evalError instanceof ParseException)
            return new ServerException(evalError.getMessage());

        // Falls back to the EvalError itself when no root cause is found.
        Throwable originalException = CommonUtils.nullSub(ExceptionUtils.getRootCause(evalError), evalError);

        String errorMessage = originalException.getClass().getName() + ": " + originalException.getMessage();
        String evalErrorText = getEvalErrorText(evalError);
        if (evalErrorText != null) {
            errorMessage += ". См выражение '" + evalErrorText + "'";
        }
        // E.g. errorLineNumber 3 selects evaluatedLines.get(2), the third line of the enriched
        // script; 0, -1 and numbers past the last line add no line text.
        List<String> evaluatedLines = Arrays.asList(toEvaluate.split("\n"));
        int errorLineNumber = getErrorLineNumber(evalError);
        if (errorLineNumber > 0 && errorLineNumber <= evaluatedLines.size()) {
            errorMessage += " в строке '" + evaluatedLines.get(errorLineNumber-1) + "'";
        }

        log.error(errorMessage);

        // These are rethrown unchanged so callers see their original type and message.
        if (originalException instanceof ValidationException || originalException instanceof AccessException) {
            throw (ServerException)originalException;
        } else if (originalException.getClass().isAssignableFrom(Exception.class)) {
            throw new ServerException(originalException);
        } else {
            return new ServerException(errorMessage);
        }
    }

    /**
     * Получение текста ошибки из EvalError
     * @param evalError ошибка
     * @return текст ошибки
     */
    private static String getEvalErrorText(EvalError evalError) {
        // getErrorText can throw when the error carries no node information, in which case null is
        // returned and the message gets no expression part.
        try {
            return evalError.getErrorText();
        } catch (Exception e) {
            // ignored
        }
        return null;
    }

    /**
     * Получение номер строки с ошибкой из EvalError
     * @param evalError ошибка
     * @return номер строки
     */
    private static int getErrorLineNumber(EvalError evalError) {
        // When the EvalError cannot give a line number, the number is parsed from its message
        // instead.
        try  {
            return evalError.getErrorLineNumber();
        } catch (Exception e) {
            return getErrorLineNumberFromErrorMessage(evalError.getMessage());
        }
    }

    /**
     * Получение номер строки с ошибкой из текста ошибки
     * @param errorMessage текст ошибки
     * @return номер строки
     */
    public static int getErrorLineNumberFromErrorMessage(String errorMessage) {
        List<Pair<String, String>> separators = Arrays.asList(
                Pair.of(" at line ", ", column "),
                Pair.of(" : at Line: ", " : in file: ")
        );
        try {
            for (Pair<String, String> separator : separators) {
                int lineNumberPrefix = errorMessage.indexOf(separator.getLeft());
                if (lineNumberPrefix > -1) {
                    // The suffix search starts at the prefix position, so a suffix occurring
                    // earlier in the message is ignored; a prefix without a suffix moves on to the
                    // next pair.
                    int lineNumberSuffix = errorMessage.indexOf(separator.getRight(), lineNumberPrefix);
                    if (lineNumberSuffix > 0) {
                        String lineNoStr = errorMessage.substring(lineNumberPrefix + separator.getLeft().length(), lineNumberSuffix).trim();
                        return CastUtils.getIntegerValue(lineNoStr);
                    }
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return -1;
    }
}
