/*
 * Request body carrying a base form definition string. It has a getter and a toString that prints
 * the definition.
 */
package ru.ip.server.rest.v2.request;

public class FormDesignerUpdateRequest {
    private String baseFormDefinition;

    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    @Override
    public String toString() {
        return "FormDesignerUpdateRequest{" +
                "baseFormDefinition='" + baseFormDefinition + '\'' +
                '}';
    }
}
