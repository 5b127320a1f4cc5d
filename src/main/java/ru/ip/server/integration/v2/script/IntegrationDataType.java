/*
 * Maps each supported data format to its file extension and to the reader that walks a stream of
 * that format. Callers pick a constant by its name or by a file name's extension. They then call
 * getDataReader to get an IntegrationReader over the input stream.
 */
package ru.ip.server.integration.v2.script;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.utils.ExcelReader;
import ru.ip.server.utils.JsonReader;
import ru.ip.server.utils.XmlReaderV2;

public enum IntegrationDataType {
    XML("xml", ".xml") {
        @Override
        public IntegrationReader getDataReader(String root, InputStream data) {
            // Only the XML reader takes the root argument; the JSON and Excel readers ignore it.
            return new XmlReaderV2(root, data);
        }
    },
    JSON("json", ".json") {
        @Override
        public IntegrationReader getDataReader(String root, InputStream data) {
            return new JsonReader(data);
        }
    },
    CSV("csv", ".csv") {
        @Override
        public IntegrationReader getDataReader(String root, InputStream data) {
            throw new ServerException(NOT_IMPLEMENTED);
        }
    },
    EXCEL("excel", ".xlsx") {
        @Override
        public IntegrationReader getDataReader(String root, InputStream data) {
            return new ExcelReader(data);
        }
    };

    private static final String NOT_IMPLEMENTED = "NOT IMPLEMENTED";
    private final String name;
    private final String fileEnding;

    IntegrationDataType(String name, String fileEnding) {
        this.name = name;
        this.fileEnding = fileEnding;
    }

    /**
     * Matches the format name ignoring case; no match gives an empty Optional.
     */
    public static Optional<IntegrationDataType> fromString(String inputType) {
        return Arrays.stream(IntegrationDataType.values())
                .filter(i -> i.getName().equalsIgnoreCase(inputType))
                .findAny();
    }

    /**
     * Lowercases the file name first, so "Report.XLSX" ends with ".xlsx" and resolves to EXCEL; no
     * ending is a suffix of another, so at most one constant matches.
     */
    public static Optional<IntegrationDataType> fromFileEnding(String fullFileName) {
        return Arrays.stream(IntegrationDataType.values())
                .filter(i -> fullFileName.toLowerCase().endsWith(i.getFileEnding()))
                .findAny();
    }

    public abstract IntegrationReader getDataReader(String root, java.io.InputStream data);

    public String getName() {
        return name;
    }

    public String getFileEnding() {
        return fileEnding;
    }
}
