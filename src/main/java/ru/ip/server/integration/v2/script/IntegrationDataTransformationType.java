/*
 * Defines how raw integration data text is reshaped before reading: left as is, narrowed to a
 * named node, or run through user-supplied interpreter code. Each constant overrides transform.
 * CODE reuses PARAM's node extraction before handing the result to the interpreter, so the node is
 * applied first and the code sees only that part.
 */
package ru.ip.server.integration.v2.script;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import lombok.val;
import ru.ip.server.ServerDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.XmlReader;

public enum IntegrationDataTransformationType {
    DEFAULT("default") {
        @Override
        public String transform(String data, String transformationNode, String transformationCode, IntegrationDataType dataType) throws IOException {
            return data;
        }
    },
    /**
     * Only JSON and XML are narrowed, through their utils classes; when the node lookup finds
     * nothing, the original text comes back, and transformationCode plays no part here.
     */
    PARAM("param"){
        @Override
        public String transform(String data, String transformationNode, String transformationCode, IntegrationDataType dataType) throws IOException{
            switch (dataType) {
                case JSON: return JSONUtils.getNodeElementsFromString(data, transformationNode).orElse(data);
                case XML : return XmlReader.getNodeElementsFromString(data, transformationNode).orElse(data);
                default: return data;
            }
        }
    },
    CODE("code") {
        @Override
        @SuppressWarnings("squid:S1192")
        public String transform(String data, String transformationNode, String transformationCode, IntegrationDataType dataType) throws IOException {
            // A blank transformationNode skips the PARAM step, so the code receives the full
            // input.
            if (Boolean.FALSE.equals(CommonUtils.isEmpty(transformationNode))) {
                data = PARAM.transform(data, transformationNode, transformationCode, dataType);
            }
            return transformDataByCode(data, transformationCode);
        }
    };

    private final String name;

    IntegrationDataTransformationType(String name) {
        this.name = name;
    }

    public static Optional<IntegrationDataTransformationType> fromString(String inputType) {
        return Arrays.stream(IntegrationDataTransformationType.values())
                .filter(i -> i.getName().equalsIgnoreCase(inputType))
                .findAny();
    }

    /**
     * Empty code returns the data untouched; otherwise JavaInterpreter evaluates the code with a
     * ServerDTO whose "data" entry holds the input, and CastUtils turns whatever evalBase returns
     * into a String.
     */
    private static String transformDataByCode(String data, String transformationCode) {
        if (CommonUtils.isEmpty(transformationCode)) {
            return data;
        }
        val serverDTO = new ServerDTO();
        serverDTO.set("data", data);
        return CastUtils.getStringValue(JavaInterpreter.evalBase(transformationCode, serverDTO, "data"));
    }

    public abstract String transform(String data, String transformationNode, String transformationCode, IntegrationDataType dataType) throws IOException;

    public String getName() {
        return name;
    }
}
