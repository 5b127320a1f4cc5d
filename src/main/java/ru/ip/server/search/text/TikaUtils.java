/*
 * Pulls the plain body text out of a file of any type that Tika's auto-detect parser recognises.
 */
package ru.ip.server.search.text;

import java.io.File;
import java.io.FileInputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class TikaUtils {
    private static final Log log = Log.getLogger(TikaUtils.class);

    private TikaUtils() {
    }

    public static String extractText(File f) {
        try(FileInputStream inputStream = new FileInputStream(f)) {
            // A limit of -1 turns off the handler's character cap, so the whole body is kept.
            BodyContentHandler handler = new BodyContentHandler(-1);
            Metadata metadata = new Metadata();
            AutoDetectParser parser = new AutoDetectParser();
            ParseContext context = new ParseContext();
            parser.parse(inputStream, handler, metadata, context);

            return handler.toString();
        } catch(Exception e) {
            log.error("Failed to extract text from file", e);
            throw new ServerException("Failed to extract text from file", e);
        }
    }
}
