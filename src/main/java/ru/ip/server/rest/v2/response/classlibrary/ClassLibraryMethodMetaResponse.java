package ru.ip.server.rest.v2.response.classlibrary;

/**
 * One public method of a library class: its short signature and its return type name.
 */
public class ClassLibraryMethodMetaResponse {

    /**
     * Both values are set once in the constructor and have no setters, so the object never
     * changes.
     */
    private final String name;
    private final String returnType;

    public ClassLibraryMethodMetaResponse(String name, String returnType) {
        this.name = name;
        this.returnType = returnType;
    }

    public String getName() {
        return name;
    }

    public String getReturnType() {
        return returnType;
    }
}
